/*
 * On enable, writes the bundled config.yml if absent and gives the generate command to
 * GenerateCommand.
 */
package com.zenravio.thikecore;

import com.zenravio.thikecore.commands.GenerateCommand;

import org.bukkit.plugin.java.JavaPlugin;

public class ThikeCore extends JavaPlugin {

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getCommand("generate").setExecutor(new GenerateCommand(this));
    }
}
