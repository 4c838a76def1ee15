// Stand-in for the Paper server API: a small console server that loads the plug-in jars in plugins/,
// ticks 20 times a second and runs each console line on its tick thread.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    private final Path folder;
    final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long ticks;
    private boolean running = true;
    private final CommandSender console = new CommandSender("Console") {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(Path folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of(""));
        new File("plugins").mkdirs();
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.enable(jar.toPath());
        }
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        new Thread(() -> {
            for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
                lines.add(in.nextLine());
            }
            lines.add("stop");
        }).start();
        while (server.running) {
            for (String line; server.running && (line = lines.poll()) != null; ) {
                try {
                    server.execute(line);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            server.tick();
            Thread.sleep(50);
        }
        System.exit(0);
    }

    /** Loads a plug-in jar, or a folder laid out like one, and enables it. */
    public void enable(Path source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put(command.toString(), new Command());
        }
        String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getConstructor().newInstance();
        plugin.init(this, name, loader, folder.resolve("plugins").resolve(name));
        plugins.add(plugin);
        plugin.onEnable();
    }

    /** One console line: join NAME [op], quit NAME, NAME /command args, stop, or a console command. */
    public void execute(String line) {
        String text = line.trim();
        String[] words = text.split(" +");
        Player player = players.get(words[0]);
        switch (words[0]) {
            case "join" -> join(words[1], text.endsWith(" op"));
            case "quit" -> {
                call(new PlayerQuitEvent(players.get(words[1])));
                players.remove(words[1]);
            }
            case "stop" -> stop();
            default -> dispatch(player == null ? console : player, player == null ? text : text.substring(words[0].length()));
        }
    }

    public Player join(String name, boolean op) {
        Player player = new Player(name, op);
        players.put(name, player);
        call(new PlayerJoinEvent(player));
        return player;
    }

    private void dispatch(CommandSender sender, String text) {
        // No permission declared for the command in plugin.yml is checked here. Bukkit refuses the
        // sender before the executor runs.
        String[] words = text.trim().replaceFirst("^/", "").split(" +");
        Command command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        } else {
            // The boolean from onCommand is dropped, so false prints nothing, whereas Bukkit then
            // sends the usage text from plugin.yml. With no executor set this throws, where Bukkit
            // falls back to the plug-in's own onCommand.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public void stop() {
        running = false;
        // Only onDisable runs, and the plug-in's timers stay in tasks and keep running on later
        // ticks, whereas Bukkit cancels a disabled plug-in's tasks.
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
    }

    public void tick() {
        ticks++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            task.tick(ticks);
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    /** The server is its own plug-in manager and scheduler. */
    public Server getPluginManager() {
        return this;
    }

    public Server getScheduler() {
        return this;
    }

    /** Each @EventHandler method gets the events of its parameter's type, in priority order. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) {
                handlers.add(new Handler(handler.priority(), listener, method));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    private void call(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    // A failing handler aborts the whole event here, while Bukkit logs the error
                    // and goes on to the remaining handlers.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The task runs after delay ticks (at least one), then every period ticks. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, ticks + Math.max(delay, 1), period);
        tasks.add(scheduled);
        return scheduled;
    }
}
