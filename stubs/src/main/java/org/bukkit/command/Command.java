package org.bukkit.command;

/** Stand-in for a command of a plug-in's plugin.yml. */
public class Command {

    public CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
}
