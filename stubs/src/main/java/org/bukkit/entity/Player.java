package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;

/** Stand-in for a player who joined at the console, with an offline-mode UUID. */
public class Player {

    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    public boolean isOp() {
        return Bukkit.getServer().ops.contains(name);
    }
}
