// Stand-in for the Modrinth API v2 and the Spiget API v2, serving only what ThikeCore calls, from a data folder:
// index.json lists the Modrinth projects and the Spiget resources, and the files they name lie beside it.
// Usage: java -cp bukkit-stub-1.0.jar stubs.RepositoryStandIn <port> <data folder>
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class RepositoryStandIn {

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/", exchange -> {
            byte[] body = answer(exchange, data);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The body that answers the request, or null for a 404. */
    private static byte[] answer(HttpExchange exchange, Path data) throws IOException {
        JsonObject index = JsonParser.parseString(Files.readString(data.resolve("index.json"))).getAsJsonObject();
        String[] path = exchange.getRequestURI().getPath().split("/", 5);
        if (path.length == 4 && path[2].equals("files")) return file(data.resolve(path[3]));
        if (path.length == 5 && path[2].equals("project") && path[4].equals("version")) {
            // Projects are found by slug only, where Modrinth also accepts the project ID.
            JsonObject project = find(index.getAsJsonArray("projects"), "slug", path[3]);
            if (project == null) return null;
            Map<String, JsonArray> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], JsonParser.parseString(URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8)).getAsJsonArray());
            }
            JsonArray versions = new JsonArray();
            for (JsonElement element : project.getAsJsonArray("versions")) {
                JsonObject version = element.getAsJsonObject().deepCopy();
                if (!shares(version, query, "loaders") || !shares(version, query, "game_versions")) continue;
                JsonArray files = new JsonArray();
                for (JsonElement name : version.getAsJsonArray("files")) {
                    // Each file carries only url and filename, where Modrinth also gives hashes,
                    // size and a primary flag.
                    JsonObject file = new JsonObject();
                    file.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v2/files/"
                            + URLEncoder.encode(name.getAsString(), StandardCharsets.UTF_8).replace("+", "%20"));
                    file.addProperty("filename", name.getAsString());
                    files.add(file);
                }
                version.add("files", files);
                versions.add(version);
            }
            return versions.toString().getBytes(StandardCharsets.UTF_8);
        }
        JsonObject resource = path.length >= 4 && path[2].equals("resources") ? find(index.getAsJsonArray("resources"), "id", path[3]) : null;
        if (resource == null) return null;
        if (path.length == 5 && path[4].equals("download")) return file(data.resolve(resource.get("file").getAsString()));
        // The details are the index entry without its file key, not Spiget's full resource record.
        JsonObject info = resource.deepCopy();
        info.remove("file");
        return info.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject find(JsonArray entries, String key, String value) {
        for (JsonElement entry : entries) {
            if (entry.getAsJsonObject().get(key).getAsString().equals(value)) return entry.getAsJsonObject();
        }
        return null;
    }

    private static boolean shares(JsonObject version, Map<String, JsonArray> query, String key) {
        if (!query.containsKey(key)) return true;
        for (JsonElement wanted : query.get(key)) {
            if (version.getAsJsonArray(key).contains(wanted)) return true;
        }
        return false;
    }

    private static byte[] file(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Modrinth and Spiget stand-in on http://127.0.0.1:" + args[0] + "/v2");
    }
}
