/*
 * Imitates a Bukkit server on one scheduled thread: loading plugin jars, console lines read from
 * standard input and sync calls all run as tasks on that thread.
 */
package org.bukkit;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for a Bukkit server, its scheduler and plugin manager: loads plugins/*.jar, runs console lines from standard input. */
public class Server {

    static {
        System.setProperty("org.apache.logging.log4j.level", "INFO");
    }
    private static final Logger LOG = LogManager.getRootLogger();

    final String version = System.getProperty("bukkit.version", "1.16.5-R0.1-SNAPSHOT");
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
    public final List<JavaPlugin> plugins = new ArrayList<>();
    public final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    public final Set<String> ops = new HashSet<>();
    private final Set<String> banned = new HashSet<>();
    // servers before 1.13 print colour codes as ANSI sequences
    private final CommandSender console = message -> LOG.info(version.matches("1\\.([89]|1[012])\\D.*") ? ansi(message) : message);

    public static void main(String[] args) throws Exception {
        Server server = Bukkit.server = new Server();
        LOG.info("Starting the stand-in Bukkit server " + server.version);
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.sync(() -> server.load(jar));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String commandLine = line;
            server.sync(() -> server.dispatchCommand(server.console, commandLine));
        }
    }

    private void sync(Callable<?> task) {
        mainThread.execute(() -> {
            try {
                task.call();
            } catch (Throwable e) {
                LOG.error(e.toString(), e);
            }
        });
    }

    private Object load(File jar) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(loader.getResourceAsStream("plugin.yml")));
        yml.getConfigurationSection("commands").getKeys(false).forEach(name -> commands.put(name, new Command()));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getDeclaredConstructor().newInstance();
        plugin.description = new PluginDescriptionFile(yml.getString("name"), yml.getString("version"));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = (commandLine + " ").split(" ");
        switch (words[0]) {
            case "join":
                if (!banned.contains(words[1])) {
                    players.put(words[1], new Player(words[1]));
                    LOG.info(words[1] + " joined the game");
                }
                return true;
            case "ban":
                banned.add(words[1]);
            case "kick":
                players.remove(words[1]);
                sender.sendMessage(words[0] + ": " + words[1]);
                return true;
            case "op":
                ops.add(words[1]);
                sender.sendMessage("Made " + words[1] + " a server operator");
                return true;
            case "stop":
                plugins.forEach(JavaPlugin::onDisable);
                System.exit(0);
        }
        Command command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private static String ansi(String message) {
        for (int i = 0; i < 16; i++) {
            message = message.replace("§" + Integer.toHexString(i), "\u001b[0;3" + "04261537".charAt(i % 8) + (i < 8 ? ";22m" : ";1m"));
        }
        return message + "\u001b[m";
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /**
     * Registers nothing, so no event ever reaches the listener, unlike Bukkit, which calls the
     * listener's handler methods when events fire.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        mainThread.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        new Thread(task).start();
    }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        return mainThread.submit(task);
    }
}
