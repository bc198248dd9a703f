package org.bukkit.plugin;

import org.bspfsystems.yamlconfiguration.file.FileConfiguration;

/** Stand-in for Bukkit's Plugin. */
public interface Plugin {

    FileConfiguration getConfig();

    void saveConfig();
}
