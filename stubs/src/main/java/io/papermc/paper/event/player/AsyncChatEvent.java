// Stand-in for the Paper API: a player's chat line.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * Lacks Paper's message(), viewers() and renderer.
 */
public class AsyncChatEvent extends PlayerEvent {

    private final Component originalMessage;

    public AsyncChatEvent(Player player, Component originalMessage) {
        super(player);
        this.originalMessage = originalMessage;
    }

    public Component originalMessage() {
        return originalMessage;
    }
}
