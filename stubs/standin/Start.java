// The replacement for the GeyserMC skin API, a web service (there is no network here).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

public class Start {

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
