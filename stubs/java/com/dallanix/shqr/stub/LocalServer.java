/*
 * STAND-IN for the lotto results server and the update server, for runs on this machine. It
 * answers the two lotto endpoints LottoClient calls from a draws file (stubs/data/draws.txt: one
 * "round date n1..n6 bonus" line per draw) and the update check from stubs/data/update.json.
 * Point the app at it with -Dshqr.lotto.url=http://localhost:PORT and
 * -Dshqr.update.url=http://localhost:PORT/update. Run: java stubs/java/com/dallanix/shqr/stub/LocalServer.java [port]
 */
package com.dallanix.shqr.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServer {

    private static final Pattern ROUND = Pattern.compile("(?:srchLtEpsd|drwNo)=(\\d+)");

    private LocalServer() {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8645;
        HttpServer s = start(port, Paths.get("stubs/data"));
        System.out.println("listening on http://localhost:" + s.getAddress().getPort());
    }

    /** Starts the server on localhost (port 0 picks a free one) serving the data folder. */
    public static HttpServer start(int port, final Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                String query = String.valueOf(exchange.getRequestURI().getRawQuery());
                Matcher m = ROUND.matcher(query);
                int round = m.find() ? Integer.parseInt(m.group(1)) : -1;
                if (path.equals("/update")) {
                    send(exchange, 200, new String(Files.readAllBytes(data.resolve("update.json")), StandardCharsets.UTF_8));
                } else if (path.equals("/lt645/selectPstLt645InfoNew.do")) {
                    send(exchange, 200, window(draws(data), round));
                } else if (path.equals("/common.do")) {
                    send(exchange, 200, legacy(draws(data).get(round), round));
                } else {
                    send(exchange, 404, "{}");
                }
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, "{}");
            }
        });
        server.start();
        return server;
    }

    private static Map<Integer, String[]> draws(Path data) throws IOException {
        Map<Integer, String[]> out = new TreeMap<>();
        for (String line : Files.readAllLines(data.resolve("draws.txt"), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            String[] f = t.split("\\s+");
            out.put(Integer.parseInt(f[0]), f);
        }
        return out;
    }

    /** The rounds around the requested one that have been drawn, as data.list rows. */
    private static String window(Map<Integer, String[]> draws, int round) {
        StringBuilder b = new StringBuilder("{\"data\":{\"list\":[");
        boolean first = true;
        for (int r = round - 1; r <= round + 1; r++) {
            String[] f = draws.get(r);
            if (f == null) continue;
            if (!first) b.append(',');
            first = false;
            b.append("{\"ltEpsd\":").append(r);
            for (int i = 1; i <= 6; i++) b.append(",\"tm").append(i).append("WnNo\":").append(f[1 + i]);
            b.append(",\"bnsWnNo\":").append(f[8]).append(",\"ltRflYmd\":\"").append(f[1].replace("-", "")).append("\"}");
        }
        return b.append("]}}").toString();
    }

    private static String legacy(String[] f, int round) {
        if (f == null) return "{\"returnValue\":\"fail\"}";
        StringBuilder b = new StringBuilder("{\"returnValue\":\"success\",\"drwNo\":").append(round);
        for (int i = 1; i <= 6; i++) b.append(",\"drwtNo").append(i).append("\":").append(f[1 + i]);
        return b.append(",\"bnusNo\":").append(f[8]).append(",\"drwNoDate\":\"").append(f[1]).append("\"}").toString();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
