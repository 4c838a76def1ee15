// Stand-in for the Paper server API: the base of a plug-in, set up by the server that loads it.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Server server;
    private URLClassLoader loader;
    private Path dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server that created the plug-in, before onEnable. */
    public void init(Server server, String name, URLClassLoader loader, Path dataFolder) {
        this.server = server;
        this.loader = loader;
        this.dataFolder = dataFolder;
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                System.out.println("[" + name + "] " + record.getMessage());
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public Command getCommand(String name) {
        return server.getCommand(name);
    }

    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.notExists(file)) {
            try (InputStream in = loader.findResource("config.yml").openStream()) {
                Files.createDirectories(dataFolder);
                Files.copy(in, file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void reloadConfig() {
        // Keys absent from the file get only the caller's defaults here. Bukkit also falls back to
        // the jar's config.yml.
        try (InputStream in = Files.newInputStream(dataFolder.resolve("config.yml"))) {
            config = new FileConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * This is null until reloadConfig has run, whereas Bukkit loads the file on first call.
     */
    public FileConfiguration getConfig() {
        return config;
    }
}
