// Stand-in for Bukkit's PlayerJoinEvent (paper-api is not served here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerJoinEvent(Player getPlayer) {
}
