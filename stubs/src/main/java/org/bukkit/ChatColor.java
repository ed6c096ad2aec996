// Stand-in for the Bukkit API's ChatColor: each colour is its § code as text.
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), AQUA('b'), YELLOW('e'), GRAY('7'), WHITE('f'), GOLD('6'), LIGHT_PURPLE('d'), BOLD('l');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
