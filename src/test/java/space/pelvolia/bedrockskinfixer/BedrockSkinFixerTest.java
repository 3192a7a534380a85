/*
 * Runs the plug-in end to end: each test starts the local skin API on a free loopback port, writes
 * a config.yml that points at it, enables the plug-in on a fresh Server, then joins players,
 * dispatches commands and ticks until a message or log line shows the outcome. Log records from
 * the plug-in's logger and the API's logger are gathered into one shared list, so tests can count
 * GET requests and match warnings. Results may arrive after an unknown number of ticks, so tests
 * wait with tickUntil instead of a fixed count.
 */
package space.pelvolia.bedrockskinfixer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.profile.ProfileProperty;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Start;

/** Runs the plug-in on the stand-in server in stubs/ against the skin API replacement. */
class BedrockSkinFixerTest {

    /**
     * Held in static fields because java.util.logging keeps loggers only weakly; without a strong
     * reference the logger, and the filter set on it, could be collected and recreated bare.
     */
    static final Logger PLUGIN_LOG = Logger.getLogger("BedrockSkinFixer");
    static final Logger API_LOG = Logger.getLogger("SkinApi");

    @TempDir
    Path folder;
    /**
     * The API handler logs from the HTTP server's own thread while the test thread reads, hence a
     * concurrent list.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    HttpServer api;
    Server server;

    @BeforeEach
    void start() throws Exception {
        // log.add always returns true, so the filter records the line and still lets the record be
        // published; plug-in lines carry their level first so they never start with "GET ".
        PLUGIN_LOG.setFilter(record -> log.add(record.getLevel() + " " + record.getMessage()));
        API_LOG.setFilter(record -> log.add(record.getMessage()));
        // The temp folder doubles as the skin store: xuid 1 has a skin, xuid 2 has no file and
        // gets {}, and "abc" gets HTTP 400.
        Files.writeString(folder.resolve("1.json"), "{\"value\": \"v\", \"signature\": \"s\"}");
        api = Start.skinApi(folder);
    }

    @AfterEach
    void stop() {
        api.stop(0);
    }

    /**
     * With null no file is written, so the plug-in must create its own; otherwise the given keys
     * come first and skin-api-url is appended with the API's port.
     */
    void enable(String config) throws Exception {
        Path file = folder.resolve("plugins/BedrockSkinFixer/config.yml");
        if (config != null) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, config + "\nskin-api-url: http://127.0.0.1:" + api.getAddress().getPort() + "/v2/skin/\n");
        }
        server = new Server(folder.toFile());
        server.enable();
    }

    void tick(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            server.tick();
            // The pause gives responses from the API thread time to land, so 5000 ticks wait at
            // least about five seconds.
            Thread.sleep(1);
        }
    }

    void tickUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            tick(1);
        }
        // On timeout the failure message is the captured log.
        assertTrue(done.getAsBoolean(), log::toString);
    }

    /**
     * Null when the profile has no "textures" property.
     */
    static ProfileProperty textures(Player player) {
        return player.getPlayerProfile().getProperties().stream().filter(p -> p.getName().equals("textures")).findFirst().orElse(null);
    }

    /**
     * Only the API logger writes lines that start with "GET ", one per request it answers.
     */
    long requests() {
        return log.stream().filter(line -> line.startsWith("GET ")).count();
    }

    @Test
    void enableWritesMissingConfigKeysAndFallsBackToEnglish() throws Exception {
        Path config = folder.resolve("plugins/BedrockSkinFixer/config.yml");
        enable(null);
        server.disable();
        // With no config present the written file must equal the bundled default byte for byte.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(config));
        assertTrue(log.contains("INFO The Plugin Has Been Disabled!"), log::toString);

        // A new Server reuses the file from the first run, so missing defaults must be added after
        // the user's own keys.
        enable("language: xx\nretry-count: 7");
        String text = Files.readString(config);
        assertTrue(text.startsWith("language: xx\nretry-count: 7\n") && text.contains("join-delay-ticks: 40")
                && text.contains("    op-only: Only operators"), text);
        assertTrue(log.contains("WARNING Unknown language 'xx' in config.yml. Using 'en'."), log::toString);
        // No xuid, so a Java player who is not op.
        CommandSender steve = server.join("Steve", null, false);
        server.dispatch(steve, "skinfix");
        assertEquals(List.of("Only operators can use this command."), steve.messages);
    }

    @Test
    void joinAppliesTheStoredSkinToUnlinkedBedrockPlayersOnly() throws Exception {
        // Alex (xuid 1, unlinked) gets the skin after 3 ticks; one request in total shows none was
        // made for the linked or the Java player.
        enable("join-delay-ticks: 3");
        Player alex = server.join("Alex", "1", false);
        Player linked = server.join("Linked", "1", true);
        Player steve = server.join("Steve", null, false);
        tickUntil(() -> textures(alex) != null);
        assertEquals(new ProfileProperty("textures", "v", "s"), textures(alex));
        tick(100);
        assertNull(textures(linked));
        assertNull(textures(steve));
        assertEquals(1, requests());
    }

    @Test
    void joinRetriesAnUnregisteredSkinThenWarns() throws Exception {
        // retry-count 2 means one first try plus two retries: 3 GETs, then the warning.
        enable("join-delay-ticks: 0\nretry-count: 2\nretry-interval-seconds: 1");
        server.join("Bob", "2", false);
        tickUntil(() -> log.contains("WARNING Could not fetch the skin of Bob: no skin is registered for this player yet"));
        assertEquals(3, requests());
    }

    @Test
    void quitStopsPendingRetries() throws Exception {
        // Quitting after the first request must cancel the five retries: still one GET 100 ticks
        // later and no warning.
        enable("join-delay-ticks: 0\nretry-count: 5\nretry-interval-seconds: 1");
        server.join("Bob", "2", false);
        tickUntil(() -> requests() == 1);
        server.quit("Bob");
        tick(100);
        assertEquals(1, requests());
        assertTrue(log.stream().noneMatch(line -> line.startsWith("WARNING")), log::toString);
    }

    @Test
    void commandFixesTheNamedPlayerOrTheOpWhoRunsIt() throws Exception {
        // A join delay this long keeps the join fix from running, so every request comes from the
        // command.
        enable("join-delay-ticks: 100000");
        Player alex = server.join("Alex", "1", false);
        server.dispatch(server.console, "skinfix Alex");
        tickUntil(() -> server.console.messages.size() == 2);
        assertEquals(List.of("Fetching the skin of Alex...", "Applied the skin of Alex."), server.console.messages);
        alex.setOp(true);
        // The leading slash is stripped by dispatch; Alex already holds the skin from the first
        // run.
        server.dispatch(alex, "/skinfix");
        tickUntil(() -> alex.messages.size() == 2);
        assertEquals("The skin of Alex is already applied.", alex.messages.get(1));
    }

    @Test
    void commandRefusesWithoutABedrockTargetAndReportsApiErrors() throws Exception {
        enable("join-delay-ticks: 100000");
        server.join("Steve", null, false);
        server.join("Bad", "abc", false);
        server.join("Alex", "1", false);
        List<String> messages = server.console.messages;
        server.dispatch(server.console, "skinfix");
        server.dispatch(server.console, "skinfix Nobody");
        server.dispatch(server.console, "skinfix Steve");
        server.dispatch(server.console, "skinfix Bad");
        // Five replies: usage, not online, not Bedrock, then fetching and the 400 for "abc".
        tickUntil(() -> messages.size() == 5);
        assertEquals(List.of("Usage from the console: /skinfix <player>", "Nobody is not online.",
                "Steve is not a Bedrock player.", "Fetching the skin of Bad...", "Could not fetch the skin of Bad: HTTP 400"), messages);
        // With the API down the request fails, and only the prefix of the error is fixed.
        api.stop(0);
        server.dispatch(server.console, "skinfix Alex");
        tickUntil(() -> messages.size() == 7);
        assertTrue(messages.get(6).startsWith("Could not fetch the skin of Alex: "), log::toString);
    }

    @Test
    void disableDropsARequestInFlight() throws Exception {
        enable("join-delay-ticks: 0");
        Player alex = server.join("Alex", "1", false);
        // Disabling once the request is sent must leave Alex without textures and raise no error.
        tickUntil(() -> requests() == 1);
        server.disable();
        tick(100);
        assertNull(textures(alex));
        assertTrue(log.contains("INFO The Plugin Has Been Disabled!"), log::toString);
    }
}
