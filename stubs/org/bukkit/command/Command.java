// Stand-in for Bukkit's Command (paper-api is not served here).
package org.bukkit.command;

public class Command {
}
