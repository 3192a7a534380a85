/*
 * Fetches a signed skin texture for Floodgate (Bedrock) players from an HTTP endpoint keyed by the
 * player's XUID and writes it into the player's profile. Both the join handler and the op-only
 * command take a request id from startRequest, then call fetchSkin, which sends an asynchronous
 * GET and passes the result back to the main thread in handleResponse. handleResponse either
 * applies the textures, schedules another attempt, or reports failure. The activeRequests map of
 * sequence ids lets a quit or a newer request cancel an older chain. onEnable must run first,
 * since it loads the config values, the messages and the HTTP client that the fetch path uses.
 */
package space.pelvolia.bedrockskinfixer;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * Applies the skin texture registered at api.geysermc.org to Bedrock players
 * connected through Floodgate by overwriting their "textures" profile property.
 */
public class BedrockSkinFixer extends JavaPlugin implements Listener {

    /**
     * Base URL read from config; the XUID is appended directly to it, so the configured value must
     * end where the id begins.
     */
    private String skinApiUrl;
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Created in onEnable and set back to null in onDisable; fetchSkin relies on it being
     * non-null.
     */
    private HttpClient httpClient = null;
    private String userAgent;
    private int joinDelayTicks;
    private int retryCount;
    private int retryIntervalSeconds;

    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Fixed set of message keys that loadMessages resolves; message() falls back to the key text
     * for anything missing.
     */
    private static final String[] MESSAGE_KEYS = {
        "op-only", "player-not-online", "console-needs-player", "not-bedrock",
        "fetching", "applied", "already-applied", "fetch-failed", "not-registered"
    };
    /**
     * Key to resolved text for the active language, rebuilt by loadMessages.
     */
    private final Map<String, String> messages = new HashMap<>();

    // Track an ongoing fix per player so scheduled retries stop when the
    // player logs out or a manual command starts a newer request.
    private final Map<UUID, Long> activeRequests = new HashMap<>();
    /**
     * Increasing counter that gives every request a unique id, so a stale callback can tell it has
     * been superseded.
     */
    private long requestSequence = 0;

    @Override
    public void onEnable() {
        try {
            getLogger().info("The Plugin Has Been Enabled!");

            // Generate files in case they don't exist
            if (!getDataFolder().exists()) {
                getDataFolder().mkdir();
            }
            File configFile = new File(this.getDataFolder(), "config.yml");
            if (!configFile.exists()) {
                this.saveDefaultConfig();
            }

            // Add missing default keys without discarding the user's
            // existing config.yml.
            if (!getConfig().getKeys(true).containsAll(getConfig().getDefaults().getKeys(true))) {
                getConfig().options().copyDefaults(true);
                this.saveConfig();
            }

            // Clamps the values to sane ranges: a negative delay or retry count becomes 0, and the
            // retry interval is at least 1 second.
            joinDelayTicks = Math.max(0, getConfig().getInt("join-delay-ticks"));
            retryCount = Math.max(0, getConfig().getInt("retry-count"));
            retryIntervalSeconds = Math.max(1, getConfig().getInt("retry-interval-seconds"));
            skinApiUrl = getConfig().getString("skin-api-url");

            loadMessages();

            userAgent = getPluginMeta().getName() + "/" + getPluginMeta().getVersion()
                    + " (+https://project.example/skinfixer)";
            httpClient = HttpClient.newBuilder().connectTimeout(HTTP_TIMEOUT).build();

            getServer().getPluginManager().registerEvents(this, this);
        } catch (Exception ex) {
            logStackTrace(ex);
        }
    }

    /**
     * Resolves each key first in the configured language, then in the English defaults, and
     * finally uses the key itself. For example, a missing "fetching" in a partial translation uses
     * the English text, and the literal "fetching" appears only if the defaults also lack it.
     */
    private void loadMessages() {
        String language = getConfig().getString("language");
        // Fall back to English if the configured language is unknown.
        if (language == null || !getConfig().isConfigurationSection("messages." + language)) {
            getLogger().warning("Unknown language '" + language + "' in config.yml. Using '" + DEFAULT_LANGUAGE + "'.");
            language = DEFAULT_LANGUAGE;
        }
        messages.clear();
        for (String key : MESSAGE_KEYS) {
            String value = getConfig().getString("messages." + language + "." + key);
            // Keep English as a safety net so a key left out of a
            // translation does not come out empty.
            if (value == null && getConfig().getDefaults() != null) {
                value = getConfig().getDefaults().getString("messages." + DEFAULT_LANGUAGE + "." + key);
            }
            messages.put(key, value != null ? value : key);
        }
    }

    /** Fill the {player}/{reason} placeholders in a message. */
    private String message(String key, String player, String reason) {
        // Unknown keys return the key itself, so a missing message is still visible rather than
        // empty.
        String text = messages.getOrDefault(key, key);
        if (player != null) {
            text = text.replace("{player}", player);
        }
        if (reason != null) {
            text = text.replace("{reason}", reason);
        }
        return text;
    }

    // ------------------------------------------------------------------ //
    // Automatic fix on join
    // ------------------------------------------------------------------ //

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Only Bedrock-connected players get a custom skin applied.
        if (!FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId())) {
            return;
        }

        // Registers the id before the delay so that a quit during the wait cancels the scheduled
        // task.
        long requestId = startRequest(player.getUniqueId());

        // Wait the configured number of ticks before fetching the skin.
        getServer().getScheduler().runTaskLater(this, () -> {
            if (!isActive(player, requestId)) {
                return;
            }
            FloodgatePlayer floodgatePlayer = FloodgateApi.getInstance().getPlayer(player.getUniqueId());
            // Linked accounts and players Floodgate no longer knows clear their entry without
            // fetching.
            if (floodgatePlayer == null || floodgatePlayer.isLinked()) {
                // Linked Java accounts keep their own skin; nothing to fix.
                activeRequests.remove(player.getUniqueId());
                return;
            }
            // The automatic path gets the full configured retry count, so up to retryCount + 1
            // attempts are made in total.
            fetchSkin(player, floodgatePlayer.getXuid(), null, retryCount, requestId);
        }, joinDelayTicks);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removing the entry makes isActive fail for any pending callback or retry of this player.
        activeRequests.remove(event.getPlayer().getUniqueId());
    }

    // ------------------------------------------------------------------ //
    // Manual command
    // ------------------------------------------------------------------ //

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Op status is checked before anything else, including argument parsing.
        if (!sender.isOp()) {
            sender.sendMessage(Component.text(message("op-only", null, null), NamedTextColor.RED));
            return true;
        }

        Player target;
        // An explicit name must match an online player exactly; without a name, a player sender
        // targets itself and the console is refused.
        if (args.length >= 1) {
            target = getServer().getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(Component.text(message("player-not-online", args[0], null), NamedTextColor.RED));
                return true;
            }
        } else if (sender instanceof Player) {
            target = (Player) sender;
        } else {
            sender.sendMessage(Component.text(message("console-needs-player", null, null), NamedTextColor.RED));
            return true;
        }

        // Unlike the join path, the linked-account check is not made here.
        FloodgatePlayer floodgatePlayer = FloodgateApi.getInstance().getPlayer(target.getUniqueId());
        if (floodgatePlayer == null) {
            sender.sendMessage(Component.text(message("not-bedrock", target.getName(), null), NamedTextColor.RED));
            return true;
        }

        sender.sendMessage(Component.text(message("fetching", target.getName(), null), NamedTextColor.GRAY));
        // A manual request gets zero retries and replaces any running automatic chain, because
        // startRequest overwrites the map entry.
        fetchSkin(target, floodgatePlayer.getXuid(), sender, 0, startRequest(target.getUniqueId()));
        return true;
    }

    // ------------------------------------------------------------------ //
    // Skin fetching
    // ------------------------------------------------------------------ //

    private long startRequest(UUID uuid) {
        // For example, if a join took id 3 and the command then takes id 4, the pending id-3
        // callback sees 4 in the map and stops.
        long requestId = ++requestSequence;
        activeRequests.put(uuid, requestId);
        return requestId;
    }

    private boolean isActive(Player player, long requestId) {
        Long active = activeRequests.get(player.getUniqueId());
        // The Long is unboxed for the comparison; the check fails if the entry was removed,
        // replaced by a newer id, or the player is offline.
        return active != null && active == requestId && player.isOnline();
    }

    private void fetchSkin(Player player, String xuid, CommandSender requester, int retriesLeft, long requestId) {
        // The same request shape is rebuilt for every retry, each attempt with its own timeout of
        // 10 seconds.
        HttpRequest request = HttpRequest.newBuilder(URI.create(skinApiUrl + xuid))
                .timeout(HTTP_TIMEOUT)
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .GET()
                .build();

        // Runs on an HTTP client thread, so nothing here touches Bukkit state directly.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            // Avoids scheduling a task for a plugin that was disabled while the request was in
            // flight.
            if (!isEnabled()) {
                return;
            }
            // Hop back to the main thread; Bukkit is not thread-safe.
            getServer().getScheduler().runTask(this,
                    () -> handleResponse(player, xuid, requester, retriesLeft, requestId, response, error));
        });
    }

    private void handleResponse(Player player, String xuid, CommandSender requester,
                                int retriesLeft, long requestId,
                                HttpResponse<String> response, Throwable error) {
        // Checked again on the main thread because the player may have quit or been re-requested
        // while the request was in flight.
        if (!isActive(player, requestId)) {
            // The player logged out or a newer request replaced this one.
            return;
        }

        String errorMessage;
        // A transport error is checked first because the response is null in that case.
        if (error != null) {
            errorMessage = error.getClass().getSimpleName() + ": " + error.getMessage();
        } else if (response.statusCode() != 200) {
            errorMessage = "HTTP " + response.statusCode();
        } else {
            // A 200 response without a usable value and signature is treated as an unregistered
            // skin and is retried like any other failure.
            String[] textures = parseTextures(response.body());
            if (textures != null) {
                // The entry is cleared before applying, which ends the chain so no later retry can
                // run for this id.
                activeRequests.remove(player.getUniqueId());
                boolean changed = applyTextures(player, textures[0], textures[1]);
                if (requester != null && isOnlineOrConsole(requester)) {
                    requester.sendMessage(Component.text(
                            message(changed ? "applied" : "already-applied", player.getName(), null),
                            NamedTextColor.GREEN));
                }
                return;
            }
            errorMessage = message("not-registered", null, null);
        }

        // Retry after the configured interval while retries remain.
        if (retriesLeft > 0) {
            // The interval is converted to ticks at 20 per second, so 5 seconds becomes 100 ticks.
            // retriesLeft drops by one per attempt, and the id is rechecked before sending again.
            getServer().getScheduler().runTaskLater(this,
                    () -> {
                        if (isActive(player, requestId)) {
                            fetchSkin(player, xuid, requester, retriesLeft - 1, requestId);
                        }
                    }, retryIntervalSeconds * 20L);
            return;
        }

        // With no retries left, the failure is logged and the requester is told if it is still
        // reachable; the automatic path has no requester and only logs.
        activeRequests.remove(player.getUniqueId());
        String text = message("fetch-failed", player.getName(), errorMessage);
        getLogger().warning(text);
        if (requester != null && isOnlineOrConsole(requester)) {
            requester.sendMessage(Component.text(text, NamedTextColor.RED));
        }
    }

    /** Extract the "value" and "signature" of the textures property. */
    private String[] parseTextures(String body) {
        try {
            // Malformed JSON throws a runtime exception, which the catch below turns into null.
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject json = root.getAsJsonObject();
            String value = getString(json, "value");
            String signature = getString(json, "signature");
            // Both fields must be present and non-empty; a partial result would not give a usable
            // signed property.
            if (value == null || value.isEmpty() || signature == null || signature.isEmpty()) {
                return null;
            }
            return new String[] {value, signature};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String getString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Objects, arrays and JSON null all yield null, so they are rejected like missing keys.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * Overwrite the player's textures profile property with API data.
     *
     * @return true if the texture actually changed
     */
    private boolean applyTextures(Player player, String value, String signature) {
        // Only the value is compared, so an identical value with a different signature counts as
        // already applied.
        PlayerProfile profile = player.getPlayerProfile();
        for (ProfileProperty property : profile.getProperties()) {
            if ("textures".equals(property.getName()) && value.equals(property.getValue())) {
                // Already up to date.
                return false;
            }
        }
        // The profile is pushed back with setPlayerProfile; changing the returned copy alone would
        // not update the player.
        profile.setProperty(new ProfileProperty("textures", value, signature));
        player.setPlayerProfile(profile);
        return true;
    }

    private boolean isOnlineOrConsole(CommandSender sender) {
        // The console and other non-player senders always count as reachable.
        return !(sender instanceof Player) || ((Player) sender).isOnline();
    }

    // ------------------------------------------------------------------ //
    // Lifecycle
    // ------------------------------------------------------------------ //

    /**
     * Logs a stack trace as a warning.
     * @param e the exception
     */
    public void logStackTrace(Exception e) {
        // Sends the full trace through the plugin logger instead of standard error.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        getLogger().warning(sw.toString());
    }

    @Override
    public void onDisable() {
        try {
            // Clearing the map makes any callback that still runs fail isActive.
            activeRequests.clear();
            if (httpClient != null) {
                // Stops in-flight requests; whenComplete callbacks then return early because the
                // plugin is no longer enabled.
                httpClient.shutdownNow();
                httpClient = null;
            }
            getLogger().info("The Plugin Has Been Disabled!");
        } catch (Exception ex) {
            logStackTrace(ex);
        }
    }
}
