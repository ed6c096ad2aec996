// Stand-in for a Minecraft server (Paper, Spigot, Purpur), not a game server: it loads one plug-in as a server does,
// then hands console lines to the commands that its plugin.yml declares.
// Usage: java -jar bukkit-stub-1.0.jar <plugin jar> [server name] [Bukkit version]
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private final ExecutorService tasks = Executors.newCachedThreadPool();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console;

    public StandInServer(String name, String bukkitVersion, PrintStream out) {
        Bukkit.name = name;
        Bukkit.bukkitVersion = bukkitVersion;
        Bukkit.scheduler = (plugin, task) -> tasks.execute(task);
        console = message -> out.println(message.replaceAll("§.", ""));
    }

    /** Loads the plug-in at source (a jar, or a classes folder) with its data folder in pluginsFolder, and enables it. */
    public void load(URL source, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        for (Object name : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(name.toString(), new PluginCommand());
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(pluginsFolder, (String) description.get("name")), commands);
        plugin.onEnable();
    }

    public void dispatch(String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            console.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(console, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** Lets the running tasks finish. */
    public void stop() throws InterruptedException {
        tasks.shutdown();
        tasks.awaitTermination(5, TimeUnit.MINUTES);
    }

    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]).getAbsoluteFile();
        StandInServer server = new StandInServer(args.length > 1 ? args[1] : "Paper",
                args.length > 2 ? args[2] : "1.21.4-R0.1-SNAPSHOT", System.out);
        server.load(jar.toURI().toURL(), jar.getParentFile());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) server.dispatch(line);
        }
        server.stop();
    }
}
