/*
 * Serves the remote web interface through the JDK's built-in HTTP server on one port. start binds
 * the port and sends every path to handle. stop uses the server and executor that a successful
 * start created. handle serves static files from the plugin's html folder for most paths. For six
 * API names it checks Basic credentials against the plugin config, then returns the user's
 * permissions or the console log, or runs a server command; it also logs every login attempt.
 */
package de.selbero.minecraftserverremote;

import de.selbero.minecraftserverremote.FTPServer.Server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.json.JSONArray;

public class WebServer {

    private static final Path FOLDER = Paths.get("plugins/MinecraftServerRemote").toAbsolutePath();

    private final int port;

    private HttpServer server;

    private ExecutorService executor;

    public WebServer(int port) {
        this.port = port;
    }

    public boolean start() {
        try {
            // Backlog 0 leaves the queue length to the system default; a port that is taken throws
            // IOException, which is reported to the console, and start returns false.
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            Bukkit.getConsoleSender().sendMessage("§6[Minecraft Server Remote] §4Port " + port + " is not available: " + e.getMessage());
            return false;
        }
        // an executor of its own: stop() waits for the dispatcher thread, and "/msr restart" may come from a request
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return true;
    }

    public void stop() {
        // Delay 0 closes at once instead of waiting for open exchanges; shutdown afterwards lets
        // handlers that are still running finish.
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Drops the leading slash, so /login becomes login and / becomes an empty string.
        String call = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        byte[] body = new byte[0];
        if (!Arrays.asList("login", "log", "console", "kick", "ban", "op").contains(call)) {
            // normalize removes segments such as "..", and the startsWith check below then rejects
            // any result outside html: a request for ../config.yml resolves to the plugin folder's
            // config.yml and gets 404.
            Path file = FOLDER.resolve("html/" + (call.isEmpty() ? "index.html" : call)).normalize();
            if (file.startsWith(FOLDER.resolve("html")) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                // Any file whose name does not end in .html is labelled application/json.
                exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".html") ? "text/html" : "application/json");
            } else {
                status = 404;
            }
        } else {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            // Cuts off the six characters of "Basic " before decoding; the split stops at the
            // first colon, so a password may contain colons. A missing header becomes ":", which
            // splits into two empty strings.
            String[] credentials = (header == null ? ":" : new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8)).split(":", 2);
            List<String> permissions = MinecraftServerRemote.getPlugin().getConfig().getStringList("Webserver.permissions." + credentials[0]);
            // Without a colon there is only one element, and the request fails here; an unknown
            // user falls back to a stored value of "", which the 32-character md5 hex never
            // equals.
            if (credentials.length < 2 || !Server.PASSWORDS.matches(credentials[1],
                    MinecraftServerRemote.getPlugin().getConfig().getString("Webserver.users." + credentials[0], ""))) {
                status = 401;
            } else if (call.equals("login")) {
                // Login returns the user's permission names as a JSON array, such as
                // ["log","kick"].
                body = new JSONArray(permissions).toString().getBytes();
            } else if (!permissions.contains(call)) {
                // Every API call other than login must appear in the user's permission list.
                status = 403;
            } else if (call.equals("log")) {
                body = Files.readAllBytes(FOLDER.resolve("log/console.log"));
            } else {
                String argument = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                try {
                    // The console body is sent as a complete command line, while kick, ban and op
                    // put their own name in front, so a body of Steve sent to /kick runs "kick
                    // Steve"; if waiting for the command fails, the status is 500.
                    MinecraftServerRemote.sendCommand(call.equals("console") ? argument : call + " " + argument);
                } catch (InterruptedException | ExecutionException e) {
                    status = 500;
                }
            }
            // Failed attempts are also written, with the date, the client address and the name
            // that was sent.
            if (call.equals("login")) {
                String line = new Date() + " " + exchange.getRemoteAddress().getAddress().getHostAddress() + " " + credentials[0]
                        + (status == 200 ? " logged in\n" : " failed to log in\n");
                Files.write(FOLDER.resolve("log/logins.log"), line.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        // -1 tells HttpExchange that no body follows; a length of 0 would mean a chunked body, so
        // an empty body has to use -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
