package org.bukkit;

import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's static entry point: hands each call on to the one Server. */
public final class Bukkit {

    static Server server;

    public static Server getServer() {
        return server;
    }

    public static String getBukkitVersion() {
        return server.version;
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    /**
     * Bukkit returns a PluginManager here; this stub returns the Server itself.
     */
    public static Server getPluginManager() {
        return server;
    }

    public static Server getScheduler() {
        return server;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}
