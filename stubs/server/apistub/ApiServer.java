// Stand-in for the app's API server (http://api.app.example:8088), which can't be had here.
// It answers /api/app/getClassinfo and /api/app/getLatestVersion from stubs/server/api-data.tsv
// and serves stubs/server/files/NAME as /files/NAME, on this machine only.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves canned JSON answers and static files over HTTP, reading its answers from a tab-separated
 * data file.
 */
public class ApiServer {
    /**
     * A relative path, so it is resolved against the process's working directory.
     */
    public static final Path DATA = Paths.get("stubs/server/api-data.tsv");

    /**
     * Reads every data row once, before serving, so later edits to the file are not seen. Binds to
     * the loopback address only. Returns the server already started, so the caller must stop it.
     */
    public static HttpServer start(int port, Path data) throws IOException {
        final List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                // The -1 limit keeps trailing empty fields. For example, "class\t7\t\t\t" gives
                // five fields instead of two, so row[4] still exists.
                rows.add(line.split("\t", -1));
            }
        }
        // The files folder sits beside the data file, for example .../stubs/server/files.
        final Path files = data.toAbsolutePath().getParent().resolve("files");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/app/getClassinfo", exchange -> {
            // A missing classid gives null, which no row equals, so the request ends in the
            // not-found reply.
            String classid = query(exchange).get("classid");
            // The first matching row wins. A class row needs at least five fields.
            for (String[] row : rows) {
                if (row[0].equals("class") && row[1].equals(classid)) {
                    send(exchange, "{\"msg\":\"success\",\"data\":{\"classid\":" + q(row[1]) + ",\"mydream\":" + q(row[2])
                            + ",\"futureletter\":" + q(row[3]) + ",\"mydream_replayid\":" + q(row[4]) + "}}");
                    return;
                }
            }
            // Not found is still sent with status 200, carrying only msg and no data.
            send(exchange, "{\"msg\":\"班级不存在\"}");
        });
        server.createContext("/api/app/getLatestVersion", exchange -> {
            Map<String, String> query = query(exchange);
            for (String[] row : rows) {
                // Column 1 must equal type and column 2 must equal phonetype, exactly and
                // case-sensitively.
                if (row[0].equals("version") && row[1].equals(query.get("type")) && row[2].equals(query.get("phonetype"))) {
                    send(exchange, "{\"msg\":\"success\",\"data\":{\"version\":{\"version\":" + q(row[3]) + ",\"url\":" + q(row[4]) + "}}}");
                    return;
                }
            }
            send(exchange, "{\"msg\":\"暂无版本\"}");
        });
        server.createContext("/files/", exchange -> {
            // The path after the prefix is resolved in the files folder, so /files/app.apk maps to
            // files/app.apk.
            Path file = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length()));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Uses the raw query so that splitting on & and = happens before decoding, and an encoded
        // %26 stays inside its value.
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                // A key without = maps to "". If a key repeats, its last value wins.
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String q(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is in UTF-8 bytes, not characters: 班级不存在 is 5 characters but 15 bytes.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
