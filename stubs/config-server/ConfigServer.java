/*
 * Stand-in for the remote config host: serves the JSON config files of one folder (by default
 * the one this file is in) over HTTP on 127.0.0.1, as they are. The app reaches it through its
 * own setting, the launcher extra Remote_Configuration_URL.
 */
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigServer implements AutoCloseable {

    private final HttpServer server;

    public ConfigServer(Path served, int port) throws IOException {
        Path folder = served.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
            exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The URL of a file of the served folder, e.g. url("tabs.json"). */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The folder of configs kept beside this file. */
    public static Path configs() {
        return Paths.get(System.getProperty("configs.dir", "stubs/config-server")).toAbsolutePath();
    }

    public static void main(String[] args) throws IOException {
        ConfigServer server = new ConfigServer(configs(), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving " + configs() + " at " + server.url(""));
    }
}
