// Stand-in for Floodgate's FloodgatePlayer (org.geysermc.floodgate:api is not served here).
package org.geysermc.floodgate.api.player;

public record FloodgatePlayer(String getXuid, boolean isLinked) {
}
