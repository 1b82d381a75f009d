// Stand-in for the pixelart.example site on 127.0.0.1: exports from <folder>/<code>/ and pack uploads kept by SHA-1.
package pl.jalvono.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Site {
    private final File folder;
    private final HttpServer http;
    private final Map<String, byte[]> packs = new ConcurrentHashMap<>();

    public Site(File folder, int port) throws IOException {
        this.folder = folder;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Site site = new Site(new File(args.length > 0 ? args[0] : "stubs/site"), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("site stand-in on http://127.0.0.1:" + site.port() + " serving " + site.folder);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        try {
            if (exchange.getRequestMethod().equals("POST") && path.length == 3 && path[2].equals("pack")) {
                byte[] zip = exchange.getRequestBody().readAllBytes();
                String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
                packs.put(sha1, zip);
                JsonObject answer = new JsonObject();
                answer.addProperty("url", "/packs/" + sha1 + ".zip");
                answer.addProperty("sha1", sha1);
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.length == 4 && path[2].equals("export") && new File(folder, path[3] + "/manifest.json").isFile()) {
                File dir = new File(folder, path[3]);
                JsonObject manifest = JsonParser.parseString(Files.readString(new File(dir, "manifest.json").toPath())).getAsJsonObject();
                JsonArray files = new JsonArray();
                for (String name : Arrays.stream(dir.list()).sorted().toList()) {
                    if (name.equals("manifest.json")) continue;
                    JsonObject file = new JsonObject();
                    file.addProperty("name", name);
                    files.add(file);
                }
                manifest.add("files", files);
                body = manifest.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.length == 5 && path[2].equals("export") && !path[4].equals("manifest.json")
                    && new File(folder, path[3] + "/" + path[4]).isFile()) {
                body = Files.readAllBytes(new File(folder, path[3] + "/" + path[4]).toPath());
            } else if (path.length == 3 && path[1].equals("packs")) {
                body = packs.get(path[2].replace(".zip", ""));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        int status = body == null ? 404 : 200;
        if (body == null) body = "not found".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
