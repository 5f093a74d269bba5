/*
 * Stand-in for the union server (the game's server, not rebuilt here), on the JDK's HTTP server, bound
 * to 127.0.0.1 on a free port. start() also sets the JVM's http.proxyHost and http.proxyPort, so the
 * code's own http://netuser.example/... requests reach it unchanged. stop() leaves them, so that later
 * requests are refused on loopback rather than leave the machine.
 *   POST /user/platlogin: with a sid in plat_data, status 1, the uid of that platform user (always the
 *     same for the same one) and platform_data.platform_uid; without one, status 0.
 *   POST /order/allplat: a new orderId for a uid that this server issued, else an empty one.
 */
package com.norvofen.union.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionServer {
    private final HttpServer server;
    private final Map<String, String> uidByPlatformUid = new HashMap<String, String>();
    private long nextUid = 10001;
    private long nextOrder = 1;

    private UnionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/user/platlogin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, platLogin(form(exchange)));
            }
        });
        server.createContext("/order/allplat", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, order(form(exchange)));
            }
        });
    }

    public static UnionServer start() throws IOException {
        UnionServer union = new UnionServer();
        union.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(union.getPort()));
        return union;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The JDK's server runs every exchange on its one dispatcher thread.
    private JSONObject platLogin(Map<String, String> form) {
        try {
            String sid = new JSONObject(form.getOrDefault("plat_data", "{}")).optString("sid", "");
            if (sid.isEmpty()) {
                return new JSONObject().put("status", 0).put("msg", "sid is missing");
            }
            String platformUid = "uc" + Integer.toHexString(sid.hashCode());
            String uid = uidByPlatformUid.get(platformUid);
            if (uid == null) {
                uid = String.valueOf(nextUid++);
                uidByPlatformUid.put(platformUid, uid);
            }
            return new JSONObject().put("status", 1)
                    .put("content", new JSONObject().put("uid", uid))
                    .put("platform_data", new JSONObject().put("platform_uid", platformUid));
        } catch (JSONException e) {
            return new JSONObject(Map.of("status", 0, "msg", "bad plat_data"));
        }
    }

    private JSONObject order(Map<String, String> form) {
        String orderId = uidByPlatformUid.containsValue(form.get("userid")) ? "LT" + nextOrder++ : "";
        return new JSONObject(Map.of("orderId", orderId));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
