/*
 * Talks to the site set under api.url through one shared HttpClient. manifest and file fetch an
 * export by its code with GET, and uploadPack POSTs a zip. Every call goes through request, then
 * send, then json when the reply is JSON. Any failure surfaces as ApiException, whose Polish
 * message is shown to the admin as is. The base address is read from config on every request, so a
 * config reload takes effect without rebuilding the client.
 */
package pl.jalvono.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Strona pixelart.example: manifesty i pliki eksportów po kodzie, wysyłka paczki zasobów. */
public final class Api {

    /** Błąd, który admin widzi tak, jak jest — po polsku. */
    public static final class ApiException extends Exception {
        public ApiException(String message) {
            super(message);
        }
    }

    private final NyxPlugin plugin;
    /**
     * One client serves all calls: 10 s to connect, redirects followed except from HTTPS to HTTP
     * (NORMAL). Each request adds its own 30 s timeout in request().
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public Api(NyxPlugin plugin) {
        this.plugin = plugin;
    }

    /** Adres strony z {@code api.url}, bez końcowego /. */
    public String base() {
        return plugin.getConfig().getString("api.url", "https://pixelart.example").replaceAll("/+$", "");
    }

    public JsonObject manifest(String code) throws ApiException {
        return json(send(request("/api/export/" + code).GET(), code));
    }

    public byte[] file(String code, String name) throws ApiException {
        // URLEncoder turns spaces into '+', which a URL path keeps literally, so '+' is switched
        // back to %20: "a b.png" becomes "a%20b.png". The code is appended unencoded.
        return send(request("/api/export/" + code + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")).GET(), code);
    }

    /** Wysyła paczkę; odpowiedź: {@code url} (ścieżka względem strony) i {@code sha1} (hex). */
    public JsonObject uploadPack(byte[] zip) throws ApiException {
        // A null code makes send report a 404 here as a plain HTTP error, not as a missing export.
        return json(send(request("/api/pack").header("Content-Type", "application/zip")
                .POST(HttpRequest.BodyPublishers.ofByteArray(zip)), null));
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(base() + path)).timeout(Duration.ofSeconds(30));
    }

    private static JsonObject json(byte[] body) throws ApiException {
        try {
            // A parse error, or a top level that is not an object (for example an array), throws a
            // runtime exception, which becomes one admin-facing message.
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiException("strona oddała niezrozumiałą odpowiedź");
        }
    }

    /** {@code code} — kod eksportu, o którym mówi odpowiedź 404; null przy wysyłce paczki. */
    private byte[] send(HttpRequest.Builder request, String code) throws ApiException {
        HttpResponse<byte[]> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new ApiException("nie mogę połączyć się ze stroną " + base());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the exception, so code further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException("przerwane połączenie ze stroną " + base());
        }
        if (response.statusCode() == 404 && code != null) {
            throw new ApiException("nie ma wzoru o kodzie " + code + " — sprawdź kod na stronie");
        }
        // Any status outside 200–299 fails, including 404 when no code was given.
        if (response.statusCode() / 100 != 2) {
            throw new ApiException("strona odpowiedziała błędem " + response.statusCode());
        }
        return response.body();
    }
}
