// Stand-in for Bukkit's CommandSender (paper-api is not served here); the console is one that is op.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.entity.Player;

public class CommandSender {

    /** What the sender was sent, oldest first. */
    public final List<String> messages = new ArrayList<>();
    private final String name;
    private boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Shows the text on the console, a player's marked with their name, and keeps it. */
    public void sendMessage(Component message) {
        // Other Component kinds throw here; Paper accepts any Component.
        String text = ((TextComponent) message).content();
        messages.add(text);
        System.out.println(this instanceof Player ? "[to " + name + "] " + text : text);
    }
}
