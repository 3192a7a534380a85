// Stand-in for Bukkit's Player (paper-api is not served here).
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final Server server;
    /**
     * A new random UUID for each Player object, unlike a real server, where a returning player
     * keeps the same UUID.
     */
    private final UUID uuid = UUID.randomUUID();
    private PlayerProfile profile = new PlayerProfile(List.of());

    public Player(Server server, String name) {
        super(name, false);
        this.server = server;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return server.getPlayerExact(getName()) == this;
    }

    public PlayerProfile getPlayerProfile() {
        return new PlayerProfile(profile.getProperties());
    }

    /** Logs the properties, which a real server would show as the new skin. */
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
        for (ProfileProperty property : profile.getProperties()) {
            Logger.getLogger("Server").info(getName() + "'s profile is set: " + property.getName() + " = " + property.getValue());
        }
    }
}
