// Stand-in for the Paper server API: an online player.
package org.bukkit.entity;

import static net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends CommandSender {
    private final boolean op;
    private final UUID uuid;
    /** (plug-in, UUID) pairs: each plug-in's hides are undone only by its own showPlayer. */
    private final Set<List<Object>> hidden = new HashSet<>();

    /** The UUID comes from the name, as on a server in offline mode, so a rejoin keeps it. */
    public Player(String name, boolean op) {
        super(name);
        this.op = op;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uuid) == this;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Any permission name yields the op flag. Bukkit also weighs declared defaults and granted
        // permissions.
        return op;
    }

    @Override
    public void sendActionBar(Component message) {
        print("gets action bar: " + plainText().serialize(message));
    }

    public void hidePlayer(JavaPlugin plugin, Player other) {
        hidden.add(List.of(plugin, other.uuid));
        print("can not see " + other.getName());
    }

    public void showPlayer(JavaPlugin plugin, Player other) {
        hidden.remove(List.of(plugin, other.uuid));
        print((canSee(other) ? "can see " : "still can not see ") + other.getName());
    }

    public boolean canSee(Player other) {
        return hidden.stream().noneMatch(pair -> pair.get(1).equals(other.uuid));
    }

    public void setPlayerListName(String listName) {
        print("has tab-list name \"" + (listName == null ? getName() : listName) + "\"");
    }

    public void addPotionEffect(PotionEffect effect) {
        print("gets " + effect);
    }

    /**
     * Effects are never stored, so this prints even when none was added, unlike a real player.
     */
    public void removePotionEffect(PotionEffectType type) {
        print("has no " + type + " effect");
    }
}
