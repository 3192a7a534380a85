// Stand-in for Floodgate's API (org.geysermc.floodgate:api is not served here): the stand-in server
// adds Bedrock players as they join and removes them as they leave, as Floodgate does.
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();
    public final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return players.containsKey(uuid);
    }

    public FloodgatePlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }
}
