/*
 * Tracks which players are vanished and hides them from everyone online without the
 * frostvanish.admin permission, using per-plugin hidePlayer calls, a blank tab-list name, an
 * optional invisibility effect and a repeating action-bar reminder. The vanish and frostvanish
 * commands both run on the shared plugin instance: one toggles vanish for the sender, the other
 * reloads the config. Join and quit listeners keep the hides in step as viewers arrive and
 * vanished players leave. All state lives in the set of vanished UUIDs and the map of running
 * reminder tasks.
 */
package dev.galralin.frostvanish;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registers itself as the listener, and its nested command classes reach its private serializers
 * directly.
 */
public final class FrostVanish extends JavaPlugin implements Listener {
    
    /**
     * Set in onEnable and not cleared on disable, so it is null until the plugin has first been
     * enabled.
     */
    private static FrostVanish instance;
    /**
     * Keyed by UUID, so membership checks work for any Player object of the same person.
     */
    private final Set<UUID> vanishedPlayers = new HashSet<>();
    /**
     * Holds the action-bar timer for each vanished player; put replaces any earlier entry for the
     * same UUID.
     */
    private final Map<UUID, BukkitTask> actionbarTasks = new HashMap<>();
    
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacyAmpersand();
    
    /**
     * Parsed once per config load; running timers read this field on each run, so a reload changes
     * their text without restarting them.
     */
    private Component vanishActionbar;
    private String msgVanishEnabled;
    private String msgVanishDisabled;
    private String msgNoPermission;
    private String msgOnlyPlayers;
    private String msgReloaded;
    private String consoleStartup;
    private String consoleShutdown;
    private boolean actionbarEnabled;
    private boolean invisibilityEnabled;
    private int invisibilityAmplifier;
    private boolean invisibilityParticles;
    private boolean tablistHide;

    @Override
    public void onEnable() {
        instance = this;
        
        // Writes the bundled config.yml only when no file exists yet, so loadConfig below always
        // has a file to read.
        saveDefaultConfig();
        loadConfig();
        
        getServer().getPluginManager().registerEvents(this, this);
        // Both commands must be declared in plugin.yml, or getCommand returns null here.
        getCommand("vanish").setExecutor(new VanishCommand(this));
        getCommand("frostvanish").setExecutor(new FrostVanishCommand(this));
        
        // Round-trips the text through a Component with the same ampersand serializer before
        // logging it.
        getLogger().info(legacySerializer.serialize(legacySerializer.deserialize(consoleStartup)));
        // The MiniMessage gradients are turned into the legacy colour codes this serializer can
        // express.
        getLogger().info(legacySerializer.serialize(miniMessage.deserialize("<gradient:blue:aqua>Autor: SampleAuthor</gradient>")));
        getLogger().info(legacySerializer.serialize(miniMessage.deserialize("<gradient:blue:aqua>Strona: plugin-site.example</gradient>")));
    }

    @Override
    public void onDisable() {
        // showPlayer removes from vanishedPlayers, so iterate over a copy
        for (UUID uuid : new HashSet<>(vanishedPlayers)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                showPlayer(player);
            }
        }
        
        for (BukkitTask task : actionbarTasks.values()) {
            task.cancel();
        }
        actionbarTasks.clear();
        vanishedPlayers.clear();
        
        getLogger().info(legacySerializer.serialize(legacySerializer.deserialize(consoleShutdown)));
    }

    private void loadConfig() {
        // Rereads the file from disk, so the reload command picks up edits; each getter below
        // falls back to its built-in default when the key is absent.
        reloadConfig();
        
        msgVanishEnabled = getConfig().getString("messages.vanish-enabled", "&7Włączyłeś tryb &b&lVANISH&7!");
        msgVanishDisabled = getConfig().getString("messages.vanish-disabled", "&7Wyłączyłeś tryb &b&lVANISH&7!");
        msgNoPermission = getConfig().getString("messages.no-permission", "&cNie masz uprawnień do używania tej komendy!");
        msgOnlyPlayers = getConfig().getString("messages.only-players", "&cTa komenda może być używana tylko przez graczy!");
        msgReloaded = getConfig().getString("messages.reloaded", "&b&lFrostVanish > &aPomyślnie zreloadowano config!");
        
        consoleStartup = getConfig().getString("console.startup", "&b&lFrostVanish > &7Startowanie pluginu...");
        consoleShutdown = getConfig().getString("console.shutdown", "&b&lFrostVanish > &7Wyłączanie pluginu");
        
        actionbarEnabled = getConfig().getBoolean("actionbar.enabled", true);
        String actionbarText = getConfig().getString("actionbar.text", "&bJesteś na &b&lVANISH");
        vanishActionbar = legacySerializer.deserialize(actionbarText);
        
        invisibilityEnabled = getConfig().getBoolean("invisibility.enabled", true);
        invisibilityAmplifier = getConfig().getInt("invisibility.amplifier", 0);
        invisibilityParticles = getConfig().getBoolean("invisibility.particles", false);
        
        tablistHide = getConfig().getBoolean("tablist.hide", true);
    }

    public void reloadPluginConfig() {
        loadConfig();
    }

    public static FrostVanish getInstance() {
        return instance;
    }

    public boolean isVanished(Player player) {
        return vanishedPlayers.contains(player.getUniqueId());
    }

    /**
     * Unlike toggleVanish, this does not check the current state, so the chosen branch runs even
     * if the player is already in it.
     */
    public void setVanished(Player player, boolean vanished) {
        if (vanished) {
            vanishPlayer(player);
        } else {
            showPlayer(player);
        }
    }

    public void toggleVanish(Player player) {
        if (isVanished(player)) {
            showPlayer(player);
        } else {
            vanishPlayer(player);
        }
    }

    private void vanishPlayer(Player player) {
        vanishedPlayers.add(player.getUniqueId());
        
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Hides are tracked per plugin, and admins keep seeing the player.
            if (!online.equals(player) && !online.hasPermission("frostvanish.admin")) {
                // Hides are tracked per plugin, so only showPlayer with this same plugin undoes
                // them. The player is never hidden from itself or from admins.
                online.hidePlayer(this, player);
            }
        }
        
        if (tablistHide) {
            // An empty list name blanks the tab-list entry while the hides are in place.
            player.setPlayerListName("");
        }
        
        if (invisibilityEnabled) {
            // Integer.MAX_VALUE ticks keeps the effect until it is removed.
            player.addPotionEffect(new PotionEffect(
                PotionEffectType.INVISIBILITY,
                Integer.MAX_VALUE,
                invisibilityAmplifier,
                false,
                invisibilityParticles
            ));
        }
        
        // The confirmation is sent even when the caller is onQuit or onDisable rather than the
        // command.
        player.sendMessage(legacySerializer.deserialize(msgVanishEnabled));
        
        if (actionbarEnabled) {
            startActionbar(player);
        }
    }

    private void showPlayer(Player player) {
        vanishedPlayers.remove(player.getUniqueId());
        
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.equals(player)) {
                online.showPlayer(this, player);
            }
        }
        
        if (tablistHide) {
            // null restores the player's default list name, undoing the empty name set in
            // vanishPlayer.
            player.setPlayerListName(null);
        }
        
        // Removed regardless of invisibilityEnabled, so toggling that option off between vanish
        // and unvanish still clears the effect.
        player.removePotionEffect(PotionEffectType.INVISIBILITY);
        
        stopActionbar(player);
        
        player.sendMessage(legacySerializer.deserialize(msgVanishDisabled));
    }

    private void startActionbar(Player player) {
        // Runs at once and then every 20 ticks, about once a second at the normal 20 ticks per
        // second, since an action bar fades quickly.
        BukkitTask task = getServer().getScheduler().runTaskTimer(this, () -> {
            if (player.isOnline() && isVanished(player)) {
                player.sendActionBar(vanishActionbar);
            } else {
                // The timer stops itself once the player is offline or no longer in the set,
                // removing its own map entry.
                stopActionbar(player);
            }
        }, 0L, 20L);
        
        actionbarTasks.put(player.getUniqueId(), task);
    }

    private void stopActionbar(Player player) {
        // remove returns null when no timer is running, so calling this twice is harmless.
        BukkitTask task = actionbarTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * A joining viewer starts with no hides from this plugin, so vanished players must be hidden
     * from non-admins here, or they would be visible to newcomers.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        if (player.hasPermission("frostvanish.admin")) {
            for (UUID vanishedUuid : vanishedPlayers) {
                Player vanishedPlayer = Bukkit.getPlayer(vanishedUuid);
                if (vanishedPlayer != null && vanishedPlayer.isOnline() && !vanishedPlayer.equals(player)) {
                    // Clears any hide this plugin still holds on the admin toward a vanished
                    // player, skipping the admin's own entry.
                    player.showPlayer(this, vanishedPlayer);
                }
            }
        } else {
            for (UUID vanishedUuid : vanishedPlayers) {
                Player vanishedPlayer = Bukkit.getPlayer(vanishedUuid);
                if (vanishedPlayer != null && vanishedPlayer.isOnline()) {
                    player.hidePlayer(this, vanishedPlayer);
                }
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Vanish ends on quit, so that no hide or effect outlasts it into a rejoin.
        if (isVanished(event.getPlayer())) {
            // showPlayer also removes the UUID and stops the timer; the two lines after it cover a
            // player who was never vanished.
            showPlayer(event.getPlayer());
        }
        vanishedPlayers.remove(uuid);
        stopActionbar(event.getPlayer());
    }

    public Component getVanishActionbar() {
        return vanishActionbar;
    }

    public String getMsgNoPermission() {
        return msgNoPermission;
    }

    public String getMsgOnlyPlayers() {
        return msgOnlyPlayers;
    }

    public String getMsgReloaded() {
        return msgReloaded;
    }

    public MiniMessage getMiniMessage() {
        return miniMessage;
    }

    public LegacyComponentSerializer getLegacySerializer() {
        return legacySerializer;
    }

    public static class VanishCommand implements CommandExecutor {
        
        private final FrostVanish plugin;

        public VanishCommand(FrostVanish plugin) {
            this.plugin = plugin;
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // The pattern variable binds the cast Player directly.
            if (sender instanceof Player player) {
                if (!player.hasPermission("frostvanish.admin")) {
                    player.sendMessage(plugin.legacySerializer.deserialize(plugin.getMsgNoPermission()));
                    return true;
                }
                // toggleVanish picks vanish or show from the current set membership.
                plugin.toggleVanish(player);
            } else {
                sender.sendMessage(plugin.legacySerializer.deserialize(plugin.getMsgOnlyPlayers()));
            }
            // Returns true on every path, so Bukkit never prints the plugin.yml usage text.
            return true;
        }
    }

    public static class FrostVanishCommand implements CommandExecutor {
        
        private final FrostVanish plugin;

        public FrostVanishCommand(FrostVanish plugin) {
            this.plugin = plugin;
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // With no argument the help line is sent; it needs no permission.
            if (args.length == 0) {
                sender.sendMessage(plugin.miniMessage.deserialize("<gradient:blue:aqua>/frostvanish reload</gradient> - Przeładuj konfigurację"));
                return true;
            }

            // The subcommand match ignores case, so RELOAD also works; the permission is checked
            // only here.
            if (args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("frostvanish.admin")) {
                    sender.sendMessage(plugin.legacySerializer.deserialize(plugin.getMsgNoPermission()));
                    return true;
                }
                
                plugin.reloadPluginConfig();
                sender.sendMessage(plugin.legacySerializer.deserialize(plugin.getMsgReloaded()));
                return true;
            }

            // Any unknown subcommand falls back to the same help line as no argument.
            sender.sendMessage(plugin.miniMessage.deserialize("<gradient:blue:aqua>/frostvanish reload</gradient> - Przeładuj konfigurację"));
            return true;
        }
    }
}
