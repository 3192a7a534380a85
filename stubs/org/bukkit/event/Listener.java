// Stand-in for Bukkit's Listener (paper-api is not served here).
package org.bukkit.event;

public interface Listener {
}
