// Stand-in for the Paper server API; getPlayer() is the record's accessor.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerJoinEvent(Player getPlayer) {
}
