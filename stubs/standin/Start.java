// The start, a server owner's console: the replacement for the GeyserMC skin API (a web service; there
// is no network here) serves stubs/skins, and a fresh stand-in server under target/ runs the plug-in,
// reading the console lines that README lists from standard input.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Server;

public class Start {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        HttpServer api = skinApi(Path.of("stubs/skins"));
        Path folder = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "server");
        Path config = Files.createDirectories(folder.resolve("plugins/BedrockSkinFixer")).resolve("config.yml");
        Files.writeString(config, "skin-api-url: http://127.0.0.1:" + api.getAddress().getPort() + "/v2/skin/\n");
        Server server = new Server(folder.toFile());
        server.enable();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                lines.add(in.nextLine());
            }
            lines.add("stop");
        });
        console.setDaemon(true);
        console.start();
        // Ticks 20 times a second; a console line runs on this, the server's thread, in between.
        for (String line; !"stop".equals(line = lines.poll(50, TimeUnit.MILLISECONDS)); ) {
            String[] words = line == null ? new String[] {""} : line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "" -> server.tick();
                    case "join" -> server.join(words[1], words.length > 2 ? words[2] : null, words.length > 3);
                    case "quit" -> server.quit(words[1]);
                    case "op" -> server.getPlayerExact(words[1]).setOp(true);
                    default -> {
                        String[] player = line.split(": ", 2);
                        server.dispatch(player.length == 2 ? server.getPlayerExact(player[0]) : server.console, player[player.length - 1]);
                    }
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.disable();
        api.stop(0);
    }

    /** On 127.0.0.1, answers GET /v2/skin/<xuid> with the stored <xuid>.json, or {} when there is none. */
    public static HttpServer skinApi(Path skins) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/skin/", exchange -> {
            String xuid = exchange.getRequestURI().getPath().substring("/v2/skin/".length());
            Path file = skins.resolve(xuid + ".json");
            int status = xuid.matches("\\d+") ? 200 : 400;
            byte[] body = status == 400 ? "{\"message\":\"xuid is not a number\"}".getBytes()
                    : Files.exists(file) ? Files.readAllBytes(file) : "{}".getBytes();
            Logger.getLogger("SkinApi").info("GET " + xuid + ": " + status);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
