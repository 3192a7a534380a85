package space.pelvolia.bedrockskinfixer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in on the stand-in server in stubs/, as a server owner would. */
class BedrockSkinFixerTest {

    @TempDir
    Path folder;
    final List<String> log = new CopyOnWriteArrayList<>();
    final Handler logHandler = new Handler() {
        public void publish(LogRecord record) {
            log.add(record.getLevel() + " " + record.getMessage());
        }
        public void flush() {
        }
        public void close() {
        }
    };

    @BeforeEach
    void captureLog() {
        Logger.getLogger("").addHandler(logHandler);
    }

    @AfterEach
    void releaseLog() {
        Logger.getLogger("").removeHandler(logHandler);
    }

    Server server(String config) throws Exception {
        Path file = folder.resolve("plugins/BedrockSkinFixer/config.yml");
        if (config != null) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        Server server = new Server(folder.toFile());
        server.enable();
        return server;
    }

    @Test
    void enableWritesMissingConfigKeysAndFallsBackToEnglish() throws Exception {
        Path config = folder.resolve("plugins/BedrockSkinFixer/config.yml");
        server(null).disable();
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(config));
        assertTrue(log.contains("INFO The Plugin Has Been Disabled!"), log::toString);

        Server server = server("language: xx\nretry-count: 7\n");
        String text = Files.readString(config);
        assertTrue(text.startsWith("language: xx\nretry-count: 7\n") && text.contains("join-delay-ticks: 40")
                && text.contains("    op-only: Only operators"), text);
        assertTrue(log.contains("WARNING Unknown language 'xx' in config.yml. Using 'en'."), log::toString);
        CommandSender steve = server.join("Steve", null, false);
        server.dispatch(steve, "skinfix");
        assertEquals(List.of("Only operators can use this command."), steve.messages);
    }
}
