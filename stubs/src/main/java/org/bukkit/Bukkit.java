// Stand-in for the Paper server API: the running server's players.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    public static Player getPlayer(UUID uuid) {
        return server.players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }
}
