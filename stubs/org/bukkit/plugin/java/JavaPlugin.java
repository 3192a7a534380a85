// Stand-in for Bukkit's JavaPlugin (paper-api is not served here): the plug-in's side of the stand-in
// server, with its plugin.yml, its data folder and its config.yml on SnakeYAML.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private Server server;
    private Meta meta;
    private Config config;
    private boolean enabled;

    /** The server that loads the plug-in hands it itself and its plugin.yml. */
    public final void init(Server server, Map<String, Object> yml) {
        this.server = server;
        meta = new Meta((String) yml.get("name"), String.valueOf(yml.get("version")));
    }

    public final void setEnabled(boolean enabled) {
        // Calls onEnable or onDisable even when the state is unchanged, unlike Bukkit, which does
        // nothing then.
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Server getServer() {
        return server;
    }

    public Meta getPluginMeta() {
        return meta;
    }

    public Logger getLogger() {
        return Logger.getLogger(meta.getName());
    }

    public File getDataFolder() {
        return new File(server.folder, "plugins/" + meta.getName());
    }

    /** The data folder's config.yml, with the plug-in's config.yml as its defaults. */
    public Config getConfig() {
        if (config == null) {
            try (InputStream in = Files.exists(configFile()) ? Files.newInputStream(configFile()) : InputStream.nullInputStream()) {
                config = new Config(new Yaml().load(in), new Config(new Yaml().load(defaultConfig()), null));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void saveDefaultConfig() {
        try (InputStream in = defaultConfig()) {
            if (Files.notExists(configFile())) {
                // Fails when the data folder does not exist yet, unlike Bukkit, whose
                // saveDefaultConfig creates the folder first.
                Files.copy(in, configFile());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.writeString(configFile(), new Yaml(options).dump(getConfig().values));
        } catch (IOException e) {
            // Throws here, unlike Bukkit, which logs a severe message when the config cannot be
            // saved.
            throw new UncheckedIOException(e);
        }
    }

    private Path configFile() {
        return getDataFolder().toPath().resolve("config.yml");
    }

    private InputStream defaultConfig() {
        return getClass().getResourceAsStream("/config.yml");
    }

    public record Meta(String getName, String getVersion) {
    }

    /** Nested sections as maps, read by dotted path; a path it lacks is read from its defaults. */
    public static class Config {

        private final Map<String, Object> values;
        private final Config defaults;

        Config(Map<String, Object> values, Config defaults) {
            this.values = values != null ? values : new LinkedHashMap<>();
            this.defaults = defaults;
        }

        public Config getDefaults() {
            return defaults;
        }

        public Config options() {
            return this;
        }

        /** Makes the missing default keys part of this config, keeping its own values. */
        public void copyDefaults(boolean copy) {
            if (copy) {
                merge(values, defaults.values);
            }
        }

        private static void merge(Map<String, Object> into, Map<String, Object> from) {
            from.forEach((key, value) -> {
                Object own = into.putIfAbsent(key, value);
                if (own instanceof Map && value instanceof Map) {
                    merge((Map<String, Object>) own, (Map<String, Object>) value);
                }
            });
        }

        /** The dotted path of every section and value, with deep those inside sections too. */
        public Set<String> getKeys(boolean deep) {
            Set<String> keys = new LinkedHashSet<>();
            addKeys(keys, "", values, deep);
            return keys;
        }

        private static void addKeys(Set<String> keys, String prefix, Map<?, ?> section, boolean deep) {
            section.forEach((key, value) -> {
                keys.add(prefix + key);
                if (deep && value instanceof Map) {
                    addKeys(keys, prefix + key + ".", (Map<?, ?>) value, true);
                }
            });
        }

        private Object get(String path) {
            Object value = values;
            for (String key : path.split("\\.")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
            }
            return value == null && defaults != null ? defaults.get(path) : value;
        }

        public int getInt(String path) {
            Object value = get(path);
            return value instanceof Number ? ((Number) value).intValue() : defaults != null ? defaults.getInt(path) : 0;
        }

        public String getString(String path) {
            Object value = get(path);
            return value == null || value instanceof Map ? null : value.toString();
        }

        public boolean isConfigurationSection(String path) {
            return get(path) instanceof Map;
        }
    }
}
