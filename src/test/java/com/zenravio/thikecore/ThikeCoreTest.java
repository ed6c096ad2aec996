/*
 * Runs the plug-in in StandInServer against a local RepositoryStandIn and checks what it prints
 * and which jars land in the temporary plugins folder. serve writes index.json, the asset files
 * and a config.yml that points both APIs at the repository; run loads the plug-in, types the lines
 * and returns the output. serve must come before run, since saveDefaultConfig keeps a config that
 * already exists.
 */
package com.zenravio.thikecore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThikeCoreTest {

    /**
     * Checked as the last output; run returns only after stop(), which waits for scheduled tasks,
     * so asynchronous work has finished printing by then.
     */
    private static final String BATCH_COMPLETE = "✨ ThikeCore matrix installation batch processing complete!\n";

    @TempDir
    Path plugins;
    @TempDir
    Path data;
    private HttpServer repository;

    @AfterEach
    void stopRepository() {
        // The first test never calls serve, so repository can be null.
        if (repository != null) repository.stop(0);
    }

    /** Serves index.json (' for ") and the named files, each holding its name, and points the config at it. */
    private void serve(String index, String noEconomy, String... files) throws Exception {
        Files.writeString(data.resolve("index.json"), index.replace('\'', '"'));
        // Each file holds its own name, so byte comparisons show the source: a saved Vault.jar
        // must hold the text vault-src.jar.
        for (String file : files) Files.writeString(data.resolve(file), file);
        repository = stubs.RepositoryStandIn.start(0, data);
        String api = "http://127.0.0.1:" + repository.getAddress().getPort() + "/v2";
        Files.createDirectories(plugins.resolve("ThikeCore"));
        // noEconomy goes inside a YAML flow list: "luckperms, worldedit" becomes [luckperms,
        // worldedit].
        Files.writeString(plugins.resolve("ThikeCore/config.yml"), "settings: {modrinth-api: '" + api + "', spiget-api: '" + api
                + "'}\nplugins: {no-economy: [" + noEconomy + "], economy: [vaultunlocked, economyshopgui]}\n");
    }

    private static String project(String slug, String loaders, String file) {
        return "{'slug': '" + slug + "', 'versions': [{'loaders': ['" + loaders + "'], 'game_versions': ['1.21.4'], 'files': ['" + file + "']}]}";
    }

    private void serveAll() throws Exception {
        serve("{'projects': [" + project("luckperms", "paper", "LuckPerms.jar") + ", " + project("worldedit", "paper", "WorldEdit.jar")
                + "], 'resources': [{'id': 34315, 'name': 'Vault', 'file': 'vault-src.jar'},"
                + "{'id': 69927, 'name': 'EconomyShopGUI', 'testedVersions': ['1.20', '1.21'], 'file': 'shop-src.jar'}]}",
                "luckperms, worldedit", "LuckPerms.jar", "WorldEdit.jar", "vault-src.jar", "shop-src.jar");
    }

    private List<String> savedJars() throws Exception {
        try (var files = Files.list(plugins)) {
            // Only sorted .jar names directly in plugins, so the ThikeCore data folder is skipped
            // and listing order does not matter.
            return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".jar")).sorted().toList();
        }
    }

    /** Starts a stand-in server with the plug-in from target/classes, types the lines and returns what it printed. */
    private String run(String serverName, String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The Bukkit version is fixed at 1.21.4, the one game version the served projects offer.
        StandInServer server = new StandInServer(serverName, "1.21.4-R0.1-SNAPSHOT", new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(ThikeCore.class.getProtectionDomain().getCodeSource().getLocation(), plugins.toFile());
        for (String line : lines) server.dispatch(line);
        server.stop();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void startsAndAnswersGenerateWithoutAValidProfile() throws Exception {
        // Without serve, config.yml comes from the jar.
        String output = run("Paper", "/generate", "generate foo");
        assertTrue(Files.exists(plugins.resolve("ThikeCore/config.yml")));
        assertEquals("❌ Usage: /generate <economy|no-economy>\n"
                + "❌ Invalid generation profile. Choose 'economy' or 'no-economy'.\n", output);
    }

    @Test
    void noEconomySavesOnlyItsSet() throws Exception {
        serveAll();
        String output = run("Paper", "generate no-economy");
        assertEquals(List.of("LuckPerms.jar", "WorldEdit.jar"), savedJars());
        assertArrayEquals(Files.readAllBytes(data.resolve("LuckPerms.jar")), Files.readAllBytes(plugins.resolve("LuckPerms.jar")));
        assertTrue(output.endsWith(BATCH_COMPLETE), output);
    }

    @Test
    void economyAddsVaultAndEconomyShopGui() throws Exception {
        serveAll();
        String output = run("Paper", "generate economy");
        // Spiget resources are saved under their names, not under their source file names.
        assertEquals(List.of("EconomyShopGUI.jar", "LuckPerms.jar", "Vault.jar", "WorldEdit.jar"), savedJars());
        assertArrayEquals(Files.readAllBytes(data.resolve("vault-src.jar")), Files.readAllBytes(plugins.resolve("Vault.jar")));
        assertTrue(output.endsWith(BATCH_COMPLETE), output);
    }

    @Test
    void reportsWhatItCannotSaveAndSavesNothing() throws Exception {
        // Each entry fails one way: nosuch is not indexed, paperonly has only a paper version,
        // escape names ../evil.jar, Missing.jar is never written, absent.jar is not served, and
        // EconomyShopGUI is tested only on 1.8.
        serve("{'projects': [" + project("paperonly", "paper", "P.jar") + ", " + project("escape", "purpur", "../evil.jar") + ", "
                + project("missing", "purpur", "Missing.jar") + "],"
                + "'resources': [{'id': 34315, 'name': 'Vault', 'file': 'absent.jar'},"
                + "{'id': 69927, 'name': 'EconomyShopGUI', 'testedVersions': ['1.8'], 'file': 'shop-src.jar'}]}",
                "nosuch, paperonly, escape, missing", "P.jar", "shop-src.jar");
        // On Purpur only purpur versions match, which paperonly lacks.
        String output = run("Purpur", "generate economy");
        for (String line : List.of("⚠️ Could not resolve versioning for: nosuch (API Code: 404)",
                "⚠️ Warning: No compatible version found on Modrinth for paperonly running purpur (1.21.4).",
                "❌ Invalid asset file name for target artifact slug: escape",
                "❌ Stream connection dropped during transfer of: Missing.jar",
                "❌ Transfer failed for SpigotMC resource: Vault (HTTP 404)",
                "⚠️ Warning: No compatible version found on SpigotMC for EconomyShopGUI running 1.21.4.")) {
            // The newline makes each message match up to its line end.
            assertTrue(output.contains(line + "\n"), output);
        }
        assertEquals(List.of(), savedJars());
        // Nothing may appear beside the plugins folder either.
        assertFalse(Files.exists(plugins.resolveSibling("evil.jar")));
        assertTrue(output.endsWith(BATCH_COMPLETE), output);
    }
}
