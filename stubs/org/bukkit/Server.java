// Stand-in for the Paper server, the host (paper-api is not served here), and its plug-in manager and
// scheduler: it loads the plug-in that plugin.yml names and runs it on the thread that calls tick().
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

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
import org.yaml.snakeyaml.Yaml;

public class Server {

    public final File folder;
    public final CommandSender console = new CommandSender("CONSOLE", true);
    private final Map<String, Player> players = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;
    private Map<String, Object> commands;

    private record Task(long due, Runnable run) {
    }

    public Server(File folder) {
        this.folder = folder;
    }

    /** Loads the plug-in that plugin.yml on the class path names, and enables it. */
    public void enable() throws ReflectiveOperationException {
        Map<String, Object> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        commands = (Map<String, Object>) yml.get("commands");
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
        plugin.init(this, yml);
        new File(folder, "plugins").mkdirs();
        plugin.setEnabled(true);
    }

    /** Disables the plug-in and drops its tasks and listeners. */
    public void disable() {
        plugin.setEnabled(false);
        synchronized (tasks) {
            tasks.clear();
        }
        listeners.clear();
    }

    public Server getPluginManager() {
        return this;
    }

    public Server getScheduler() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin owner) {
        listeners.add(listener);
    }

    /** Callable from any thread; the task runs on the server's thread after delay ticks. */
    public void runTaskLater(JavaPlugin owner, Runnable task, long delay) {
        synchronized (tasks) {
            tasks.add(new Task(currentTick + Math.max(1, delay), task));
        }
    }

    public void runTask(JavaPlugin owner, Runnable task) {
        runTaskLater(owner, task, 1);
    }

    /** One server tick: runs the tasks that are due. */
    public void tick() {
        List<Runnable> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            tasks.removeIf(task -> task.due() <= currentTick && due.add(task.run()));
        }
        due.forEach(Runnable::run);
    }

    public Player getPlayerExact(String name) {
        // Case-sensitive here, unlike Bukkit, whose getPlayerExact ignores case.
        return players.get(name);
    }

    /** A player joins; one with a XUID comes through Floodgate, which registers them first. */
    public Player join(String name, String xuid, boolean linked) {
        Player player = new Player(this, name);
        if (xuid != null) {
            FloodgateApi.getInstance().players.put(player.getUniqueId(), new FloodgatePlayer(xuid, linked));
        }
        players.put(name, player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player leaves and is offline from then on. */
    public void quit(String name) {
        Player player = players.remove(name);
        callEvent(new PlayerQuitEvent(player));
        FloodgateApi.getInstance().players.remove(player.getUniqueId());
    }

    /** Runs a typed command line for the sender when plugin.yml declares that command. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        if (commands.containsKey(words[0])) {
            // The result of onCommand is ignored here; Bukkit sends the plugin.yml usage when it
            // is false.
            plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        }
    }

    /** Hands the event to each @EventHandler method of a listener that takes its type. */
    private void callEvent(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A handler's exception stops dispatch here; Bukkit logs it and goes on
                        // with the other handlers.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
