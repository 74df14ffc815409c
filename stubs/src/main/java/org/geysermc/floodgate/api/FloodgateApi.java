// Stand-in for the Floodgate API: an online player whose name starts with "." is a Bedrock player,
// whose username is that name without the dot.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public FloodgatePlayer getPlayer(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        return player != null && player.getName().startsWith(".") ? () -> player.getName().substring(1) : null;
    }
}
