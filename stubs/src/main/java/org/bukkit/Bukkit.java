// Stand-in for the Bukkit API's Bukkit: answers what the stand-in server (StandInServer) set.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static String name;
    static String bukkitVersion;
    static BukkitScheduler scheduler;

    public static String getName() {
        return name;
    }

    public static String getBukkitVersion() {
        return bukkitVersion;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }
}
