/*
 * Bukkit plugin entry point that migrates and reads its config on enable, unpacks the bundled web
 * files from the plugin jar into the plugin folder, hashes stored passwords and syncs FTP accounts
 * with per-user permissions. It then optionally starts the FTP server and starts the web server.
 * Only when the web server starts does it hook console capture into the root Log4j logger and
 * schedule a repeating task. That task writes captured console lines to console.log and the online
 * players to data.json under the html folder. Static fields hold the plugin and web server so
 * static helpers can reach them, and onDisable stops both servers and closes the jar file system.
 */
package de.selbero.minecraftserverremote;

import de.selbero.minecraftserverremote.FTPServer.Server;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bouncycastle.operator.OperatorCreationException;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MinecraftServerRemote extends JavaPlugin implements Listener {

    /**
     * Static so restartWebserver can reach it; it stays null until onEnable creates it, which
     * onDisable checks.
     */
    private static WebServer webServer;
    /**
     * Bukkit version string; every version check below is a plain substring match on it.
     */
    private String VERSION;

    /**
     * Set at the start of onEnable and read through getPlugin; null before enable.
     */
    private static Plugin plugin;

    /**
     * Prefix for player head images; the timer task appends the UUID without dashes and
     * "?overlay".
     */
    private static String API_HEAD_LINK = "https://crafatar.com/avatars/";

    /**
     * Web server port, replaced by the config key "Port" when that key is present.
     */
    private int PORT = 5718;

    private static ArrayList<String> allPermissions = new ArrayList<String>(Arrays.asList("kick", "ban", "op", "console", "log"));

    /**
     * Created only on the older-version branch, and the timer reads its messages list on the same
     * branch, so the two version checks must match.
     */
    private Log4JAppender appender;

    /**
     * Created on the newer-version branch, paired with the timer's read the same way as appender.
     */
    private ConsoleFilter filter;

    /**
     * Zip file system over the plugin jar, opened to copy the html resources and closed in
     * onDisable.
     */
    private FileSystem fileSystem;

    @Override
    public void onEnable() {

        VERSION = Bukkit.getBukkitVersion();

        plugin = this;

        // Copies default keys into the loaded config and writes them back, so new keys appear in
        // existing files.
        getConfig().options().copyDefaults(true);
        saveConfig();

        // A config holding "Webserver.username" is treated as an older layout: the file is deleted
        // and replaced by the bundled default, dropping all of its values.
        if (getConfig().contains("Webserver.username")) {
            File configFile = new File("plugins/MinecraftServerRemote/config.yml");
            configFile.delete();
            saveDefaultConfig();
            reloadConfig();
        }

        // Removed with all its contents on every enable where it exists.
        File doNoteDeleteFile = new File("plugins/MinecraftServerRemote/DO_NOT_DELETE");
        if (doNoteDeleteFile.exists()) {
            try {
                FileUtils.deleteDirectory(doNoteDeleteFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File file = new File("plugins/MinecraftServerRemote/cert");
        if(!file.exists()) {
            file.mkdir();
        }

        file = new File("plugins/MinecraftServerRemote/html/cert");
        if(!file.exists()) {
            file.mkdir();
        }

        // An already open file system for the resource URI is reused; otherwise a new one is
        // opened and kept in fileSystem for onDisable to close.
        try {
            URI resource = MinecraftServerRemote.class.getResource("/html").toURI();
            try{
                fileSystem = FileSystems.getFileSystem(resource);
            } catch(FileSystemNotFoundException e) {
                fileSystem = FileSystems.newFileSystem(resource, Collections.<String, String>emptyMap());
            }

            Path jarPath = fileSystem.getPath("/html");

            Path target = (new File("plugins/MinecraftServerRemote/html")).toPath();
            // Mirrors every directory and file under /html into plugins/MinecraftServerRemote/html
            // and overwrites existing files, so local edits to extracted files are lost on each
            // enable.
            Files.walkFileTree(jarPath, new SimpleFileVisitor<Path>() {

                private Path currentTarget;
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Relative paths are turned into strings before resolving because target lives
                    // on the default file system and jarPath on the zip one, and resolving a Path
                    // from another provider throws. Example: /html/css relativizes to "css" and
                    // maps to plugins/MinecraftServerRemote/html/css.
                    currentTarget = target.resolve(jarPath.relativize(dir).toString());
                    Files.createDirectories(currentTarget);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.copy(file, target.resolve(jarPath.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }

            });
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }

        // Finds every class in the FTP server packages and turns off the logger named after each
        // one, which quiets that library in the server console.
        try (ScanResult scanResult = new ClassGraph().whitelistPackages("org.apache.ftpserver").enableClassInfo().scan()) {
            List<String> classNames = scanResult.getAllClasses().getNames();
            for (String className : classNames) {
                Logger log = (Logger) LogManager.getLogger(className);
                log.setLevel(Level.OFF);
            }
        }

        if (getPlugin().getConfig().contains("Webserver.users")) {
            for (String user : getPlugin().getConfig().getConfigurationSection("Webserver.users").getKeys(false)) {
                String pass = getPlugin().getConfig().getString("Webserver.users." + user);
                // Values that are 32 characters long or start with "$6$" are taken as already
                // hashed and left alone; any other value is treated as plain text and replaced by
                // its hash. Crypt.crypt with no salt uses SHA-512 with a random salt, so its
                // result starts with "$6$" and is skipped on later enables.
                if (pass.length() != 32 && !pass.startsWith("$6$")) {
                    getPlugin().getConfig().set("Webserver.users." + user, Crypt.crypt(pass));
                }
                getPlugin().saveConfig();
            }
        }

        if (getPlugin().getConfig().contains("Webserver.permissions")) {
            for (String user : getPlugin().getConfig().getConfigurationSection("Webserver.permissions").getKeys(false)) {
                List<String> permissions = getPlugin().getConfig().getStringList("Webserver.permissions." + user);
                // Users whose permission list lacks "ftp" are removed from the FTP user store and
                // the rest are created there, so FTP access follows the config on every enable.
                if(!permissions.contains("ftp")) {
                    try {
                        Server.removeUser(user);
                    } catch (FtpException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Server.createUser(user, null);
                    } catch (FtpException | IOException e) {
                        e.printStackTrace();
                    }
                }
                getPlugin().saveConfig();
            }
        }

        // logins.log is only created when this call creates the log directory; if the directory
        // already exists without the file, nothing is made here.
        File logFile = new File("plugins/MinecraftServerRemote/log/");
        if(!logFile.exists()) {
            try {
                if(logFile.mkdirs()) {
                    logFile = new File("plugins/MinecraftServerRemote/log/logins.log");
                    logFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(getConfig().contains("Port")) {
            PORT = getConfig().getInt("Port");
        }

        Bukkit.getConsoleSender().sendMessage("§6[Minecraft Server Remote] §aVersion: §f" + this.getDescription().getVersion());
        Bukkit.getConsoleSender().sendMessage("§6[Minecraft Server Remote] §arunning on port: §f" + PORT);

        boolean enableFTP = getPlugin().getConfig().getBoolean("FTP-Server.enabled");
        int ftpport = getPlugin().getConfig().getInt("FTP-Server.Port");

        // FTP startup failures are only printed, so the web server still starts below.
        if(enableFTP) {
            try {
                Server.createServer(ftpport);
                Server.start();
                Bukkit.getConsoleSender().sendMessage("§6[Minecraft Server Remote] §aFTP-Server running on port: §f" + ftpport);
            } catch (IOException | FtpException | GeneralSecurityException | OperatorCreationException e) {
                e.printStackTrace();
            }
        }

        Bukkit.getConsoleSender().sendMessage("§6[Minecraft Server Remote] §awas coded by plugindev");

        // The update check runs asynchronously, so enable continues without waiting on the
        // network.
        getVersion();

        Bukkit.getPluginManager().registerEvents(this, this);

        getCommand("msr").setExecutor(new CommandRegister());

        webServer = new WebServer(PORT);
        // When start reports failure, enable returns here: no console capture is attached and no
        // timer is scheduled, so console.log and data.json are never refreshed.
        if(!webServer.start()) {
            return;
        }

        Logger logger = (Logger)LogManager.getRootLogger();

        // Older versions get an appender on the root logger and newer ones a filter; each collects
        // lines into its own messages list.
        if (VERSION.contains("1.8") || VERSION.contains("1.9") ||
                VERSION.contains("1.10") || VERSION.contains("1.11")) {
            appender = new Log4JAppender();
            logger.addAppender(appender);
        } else {
            filter = new ConsoleFilter();
            logger.addFilter(filter);
        }

        // Runs on the server thread after 20 ticks and then every 20 ticks, which is once a second
        // at the normal tick rate.
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = new JSONArray();

                OutputStreamWriter outputStreamWriter = null;
                PrintWriter pw = null;

                StringBuilder log = new StringBuilder();
                try {
                    new File("plugins/MinecraftServerRemote/log/").mkdirs();
                    // FileOutputStream truncates the file, so each run rewrites console.log with
                    // the whole messages list rather than only the new lines.
                    OutputStream outputStream = new FileOutputStream("plugins/MinecraftServerRemote/log/console.log");
                    outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    ArrayList<String> messages;
                    if(VERSION.contains("1.8") || VERSION.contains("1.9") || VERSION.contains("1.10") || VERSION.contains("1.11")) {
                        messages = appender.messages;
                    } else {
                        messages = filter.messages;
                    }
                    for (int i = 0; i < messages.size(); i++) {
                        String message = messages.get(i);
                        // Older servers emit ANSI colour sequences, newer ones section-sign codes; both become "!/" markers
                        if(VERSION.contains("1.8") || VERSION.contains("1.9") || VERSION.contains("1.10") || VERSION.contains("1.11") || VERSION.contains("1.12")) {
                            // This branch also matches "1.12", one version more than the capture
                            // choice above, so on 1.12 the filter's lines are handled here; the
                            // last replacement drops the reset sequence entirely.
                            message = message.replaceAll("\\u001b\\[0;30;22m","!/0");
                            message = message.replaceAll("\\u001b\\[0;34;22m","!/1");
                            message = message.replaceAll("\\u001b\\[0;32;22m","!/2");
                            message = message.replaceAll("\\u001b\\[0;36;22m","!/3");
                            message = message.replaceAll("\\u001b\\[0;31;22m","!/4");
                            message = message.replaceAll("\\u001b\\[0;35;22m","!/5");
                            message = message.replaceAll("\\u001b\\[0;33;22m","!/6");
                            message = message.replaceAll("\\u001b\\[0;37;22m","!/7");
                            message = message.replaceAll("\\u001b\\[0;30;1m","!/8");
                            message = message.replaceAll("\\u001b\\[0;34;1m","!/9");
                            message = message.replaceAll("\\u001b\\[0;32;1m","!/a");
                            message = message.replaceAll("\\u001b\\[0;36;1m","!/b");
                            message = message.replaceAll("\\u001b\\[0;31;1m","!/c");
                            message = message.replaceAll("\\u001b\\[0;35;1m","!/d");
                            message = message.replaceAll("\\u001b\\[0;33;1m","!/e");
                            message = message.replaceAll("\\u001b\\[0;37;1m","!/f");
                            message = message.replaceAll("\\u001b\\[m","");
                        } else {
                            // Every section sign becomes the marker, so "§a" turns into "!/a".
                            message = message.replaceAll("§","!/");
                        }

                        // Each message ends with "\n", including the last one.
                        log.append(message).append("\n");
                    }
                    outputStreamWriter.write(log.toString());
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Covers the failure path; after the normal close above, a second close has no
                    // effect.
                    IOUtils.closeQuietly(outputStreamWriter);
                }

                for (Player player : getServer().getOnlinePlayers()) {
                    // A 36-character UUID becomes 32 characters once its four dashes are removed.
                    String textureUrl = API_HEAD_LINK + player.getUniqueId().toString().replaceAll("-", "") + "?overlay";
                    Map<String,String> m = new LinkedHashMap<String, String>(3);
                    m.put("uuid", player.getUniqueId().toString());
                    m.put("name", player.getName());
                    m.put("texturelink", textureUrl);
                    m.put("isOp", String.valueOf(player.isOp()));
                    jsonArray.put(m);
                }
                JSONObject jsonObject = new JSONObject();
                // With no players online this writes {"Player":[]}.
                jsonObject.put("Player", jsonArray);

                try {
                    new File("plugins/MinecraftServerRemote/html/json/").mkdirs();
                    // The file is truncated on each run, so it lists only the players online at
                    // that tick.
                    pw = new PrintWriter("plugins/MinecraftServerRemote/html/json/data.json");
                    pw.write(jsonObject.toString());
                    pw.flush();
                    pw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 20, 20);

    }

    @Override
    public void onDisable() {
        // Waits one second after closing the FTP server, and ignores failures and interrupts so
        // shutdown still reaches the web server.
        if(Server.isRunning()) {
            try {
                Server.closeAndDestroy();
                Thread.sleep(1000);
            } catch (IOException | InterruptedException ignore) {

            }
        }

        if (webServer != null) {
            webServer.stop();
        }

        if(fileSystem.isOpen()) {
            try {
                fileSystem.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Bukkit.getConsoleSender().sendMessage("§6[Minecraft Server Remote] §4deactivated!");
    }

    /**
     * Hands the command to the server thread through callSyncMethod and blocks on get until it has
     * run as the console. Calling it from the server thread would wait on a task that thread has
     * not yet run. Exceptions thrown by the command come back as ExecutionException.
     */
    static void sendCommand(String command) throws InterruptedException, ExecutionException {
        Bukkit.getScheduler().callSyncMethod(getPlugin(MinecraftServerRemote.class), () ->
                Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), command)
        ).get();
    }

    /**
     * Returns the instance stored by onEnable, or null before it.
     */
    public static Plugin getPlugin() {
        return plugin;
    }

    /**
     * Fetches the latest published version asynchronously as the first line of the response and
     * compares it with plugin.yml's version, ignoring case. Any mismatch is reported as an update,
     * including an empty response where readLine returns null. Network errors are only logged, and
     * the caching headers keep a stale copy from being returned.
     */
    private void getVersion() {
        Bukkit.getScheduler().runTaskAsynchronously(getPlugin(), () -> {
            try {
                URLConnection urlConnection = new URL("https://api.spigotmc.org/legacy/update.php?resource=72231").openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("cache-control", "no-cache");
                urlConnection.setRequestProperty("pragma", "no-cache");
                String version;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    version = reader.readLine();
                }
                if (this.getDescription().getVersion().equalsIgnoreCase(version)) {

                    Bukkit.getConsoleSender().sendMessage("§6[Minecraft Server Remote] §aNo Update available");
                } else {
                    Bukkit.getConsoleSender().sendMessage("§6[Minecraft Server Remote] §4Update available");
                }
            } catch (final IOException exception) {
                this.getLogger().info("Cannot look for updates: " + exception.getMessage());
            }
        });
    }

    /**
     * Stops and restarts the same WebServer instance without checking the result of start; the
     * console capture and timer set up in onEnable are left as they are.
     */
    public static void restartWebserver() {
        webServer.stop();
        webServer.start();
    }
}
