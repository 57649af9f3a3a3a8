/*
 * Stand-in for the outside servers Fred talks to, for tests and manual runs on this machine only.
 * It stands in for:
 *   - the update server (setting "update.url", default https://updates.example/updates/):
 *       GET /updates/check?product=..&version=..&installation=..&incarnation=..
 *       GET /updates/download?<params>
 *   - the licence activation server (setting "licence.activation.url", defaults
 *     https://www.licensing.example/lizenzen/cgi_supplement.php and, in the first-start wizard,
 *     https://licensing.example/lizenzen/cgi_supplement.php):
 *       GET /lizenzen/cgi_supplement.php?plain=true&code=..  always answers "ERROR ..."; it makes
 *       and hands out no licence.
 *   - the error report server (setting "bugreport.url", default
 *     http://www.reports.example/bugreporter/index.php):
 *       GET /bugreporter/index.php?subject=..&error=..&from=..  prints the report and answers "OK".
 *
 * Start (no build needed): java stubs/ServerStandIn.java <port> <update folder>
 * It listens on 127.0.0.1 only. The update folder may hold "version" (one line, e.g. 2.1.0),
 * "changelog.txt" and "update.zip". The check offers the update when the folder's version is
 * greater than the version the client sends; otherwise it answers an empty body. A version that
 * is not numbers separated by dots is answered with "error ...".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ServerStandIn {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/updates/check", ex -> {
            Map<String, String> q = query(ex);
            String offered = read(folder.resolve("version")).trim();
            String client = q.get("version");
            if (!isVersion(client)) {
                answer(ex, "error unknown version " + client + "\n");
            } else if (!isVersion(offered) || compare(offered, client) <= 0) {
                answer(ex, "");
            } else {
                String changelog = read(folder.resolve("changelog.txt"));
                if (!changelog.isEmpty() && !changelog.endsWith("\n")) {
                    changelog += "\n";
                }
                answer(ex, changelog + "version=" + offered + "\n");
            }
        });
        server.createContext("/updates/download", ex -> {
            String offered = read(folder.resolve("version")).trim();
            if (!offered.equals(query(ex).get("version")) || !Files.isRegularFile(folder.resolve("update.zip"))) {
                answer(ex, "error no update " + query(ex).get("version") + "\n");
            } else {
                answer(ex, Files.readAllBytes(folder.resolve("update.zip")));
            }
        });
        server.createContext("/lizenzen/cgi_supplement.php", ex -> {
            System.out.println("activation code refused: " + query(ex).get("code"));
            answer(ex, "ERROR Der Aktivierungscode ist unbekannt.\n");
        });
        server.createContext("/bugreporter/index.php", ex -> {
            Map<String, String> q = query(ex);
            System.out.println("=== error report\nsubject: " + q.get("subject") + "\nfrom: " + q.get("from")
                    + "\nerror:\n" + q.get("error") + "\n=== end of error report");
            answer(ex, "OK\n");
        });
        server.start();
        System.out.println("ServerStandIn listening on http://127.0.0.1:" + port + "/ with update folder " + folder);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> result = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String read(Path file) throws IOException {
        return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    private static boolean isVersion(String v) {
        return v != null && v.matches("\\d+(\\.\\d+)*");
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    private static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        answer(ex, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
