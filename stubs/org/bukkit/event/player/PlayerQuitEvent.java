// Stand-in for Bukkit's PlayerQuitEvent (paper-api is not served here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerQuitEvent(Player getPlayer) {
}
