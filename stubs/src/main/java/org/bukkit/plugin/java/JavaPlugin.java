/*
 * Imitates JavaPlugin's config: plugins/NAME/config.yml is read on first use, with the jar's
 * config.yml as defaults.
 */
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bspfsystems.yamlconfiguration.file.FileConfiguration;
import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Bukkit's JavaPlugin: plugins/NAME/config.yml over the defaults of the jar's config.yml. */
public abstract class JavaPlugin implements Plugin {

    public PluginDescriptionFile description;
    private FileConfiguration config;

    public abstract void onEnable();

    public abstract void onDisable();

    public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
        return type.cast(Bukkit.getServer().plugins.stream().filter(type::isInstance).findFirst().get());
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Command getCommand(String name) {
        return getServer().commands.get(name);
    }

    public Logger getLogger() {
        return Logger.getLogger(description.getName());
    }

    private File configFile() {
        return new File("plugins/" + description.getName() + "/config.yml");
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = configFile().exists() ? YamlConfiguration.loadConfiguration(configFile()) : new YamlConfiguration();
        config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getResourceAsStream("/config.yml"))));
    }

    @Override
    public void saveConfig() {
        configFile().getParentFile().mkdirs();
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveDefaultConfig() {
        try {
            if (!configFile().exists()) {
                Files.copy(getClass().getResourceAsStream("/config.yml"), configFile().toPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
