/*
 * Handles the plugin's command: exactly one argument "restart", in any letter case, restarts the
 * web server and confirms it to the sender, and anything else gets the usage line.
 */
package de.selbero.minecraftserverremote;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CommandRegister implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("restart")) {
            MinecraftServerRemote.restartWebserver();
            sender.sendMessage("§6[Minecraft Server Remote] §aWebserver restarted");
        } else {
            sender.sendMessage("§6[Minecraft Server Remote] §4Usage: /msr restart");
        }
        // Returning true even after bad input keeps Bukkit from also sending the usage text of
        // plugin.yml.
        return true;
    }
}
