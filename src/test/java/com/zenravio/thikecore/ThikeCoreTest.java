package com.zenravio.thikecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThikeCoreTest {

    @TempDir
    Path plugins;

    /** Starts a stand-in server with the plug-in from target/classes, types the lines and returns what it printed. */
    private String run(String serverName, String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(serverName, "1.21.4-R0.1-SNAPSHOT", new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(ThikeCore.class.getProtectionDomain().getCodeSource().getLocation(), plugins.toFile());
        for (String line : lines) server.dispatch(line);
        server.stop();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void startsAndAnswersGenerateWithoutAValidProfile() throws Exception {
        String output = run("Paper", "/generate", "generate foo");
        assertTrue(Files.exists(plugins.resolve("ThikeCore/config.yml")));
        assertEquals("❌ Usage: /generate <economy|no-economy>\n"
                + "❌ Invalid generation profile. Choose 'economy' or 'no-economy'.\n", output);
    }
}
