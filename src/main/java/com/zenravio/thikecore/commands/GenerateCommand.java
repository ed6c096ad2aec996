/*
 * Handles the /generate command by turning a profile name into a list of plugin slugs read from
 * the plugin config, then handing that list to PluginDownloader.processDownloads, which does all
 * network and file work.
 */
package com.zenravio.thikecore.commands;

import com.zenravio.thikecore.ThikeCore;
import com.zenravio.thikecore.utils.PluginDownloader;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class GenerateCommand implements CommandExecutor {

    private final ThikeCore plugin;

    public GenerateCommand(ThikeCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even on bad input tells Bukkit the command was handled, so only this
        // message is sent and not the registered usage text.
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "❌ Usage: /generate <economy|no-economy>");
            return true;
        }

        // Lowercasing lets input such as ECONOMY or No-Economy match the two profile names below.
        String targetMode = args[0].toLowerCase();
        List<String> targetPlugins = new ArrayList<>();
        List<String> noEconomyList = plugin.getConfig().getStringList("plugins.no-economy");

        if (targetMode.equals("no-economy")) {
            targetPlugins.addAll(noEconomyList);
        } else if (targetMode.equals("economy")) {
            // The economy profile also includes every no-economy plugin
            targetPlugins.addAll(noEconomyList);
            // No-economy slugs come first and duplicates are not removed, so a slug listed under
            // both config keys is processed twice.
            targetPlugins.addAll(plugin.getConfig().getStringList("plugins.economy"));
        } else {
            sender.sendMessage(ChatColor.RED + "❌ Invalid generation profile. Choose 'economy' or 'no-economy'.");
            return true;
        }

        sender.sendMessage(ChatColor.GREEN + "🚀 Initiating cross-platform environment discovery...");
        
        // Run our unified downloader core engine
        PluginDownloader.processDownloads(plugin, sender, targetPlugins);
        return true;
    }
}
