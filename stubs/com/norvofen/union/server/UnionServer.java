/*
 * Stand-in for the union server (the game's server, not rebuilt here), on the JDK's HTTPS server, bound
 * to 127.0.0.1 on a free port, with the key for netuser.example that the build makes (union-server.p12 on
 * the test class path). start() also opens a proxy on loopback that tunnels each CONNECT to it, sets the
 * JVM's https.proxyHost and https.proxyPort to that proxy, and makes HTTPS trust that key, so the code's
 * own https://netuser.example/... requests reach it unchanged, certificate and host checked. stop() leaves
 * the settings, so that later requests are refused on loopback rather than leave the machine.
 *   POST /user/platlogin: with a sid in plat_data, status 1, the uid of that platform user (always the
 *     same for the same one) and platform_data.platform_uid; without one, status 0.
 *   POST /order/allplat: a new orderId for a uid that this server issued, else an empty one.
 */
package com.norvofen.union.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionServer {
    private static final char[] KEY_PASSWORD = "union-server".toCharArray();

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final SSLContext tls;
    private final Map<String, String> uidByPlatformUid = new HashMap<String, String>();
    private long nextUid = 10001;
    private long nextOrder = 1;

    private UnionServer() throws IOException, GeneralSecurityException {
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = UnionServer.class.getResourceAsStream("/union-server.p12")) {
            key.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, KEY_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(key);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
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

    public static UnionServer start() throws IOException, GeneralSecurityException {
        UnionServer union = new UnionServer();
        union.server.start();
        Thread proxying = new Thread(union::proxy, "union-server-proxy");
        proxying.setDaemon(true);
        proxying.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(union.proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(union.tls.getSocketFactory());
        return union;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void proxy() {
        try {
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            }
        } catch (IOException closed) {
            // stop() closed the proxy
        }
    }

    // Reads the CONNECT request up to its empty line, answers 200, then copies bytes both ways.
    private void tunnel(Socket client) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), getPort())) {
            InputStream in = client.getInputStream();
            for (int lineEnds = 0; lineEnds < 4; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                lineEnds = b == '\r' || b == '\n' ? lineEnds + 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    target.getInputStream().transferTo(client.getOutputStream());
                    client.close();
                } catch (IOException closed) {
                    // the client side ended first
                }
            }).start();
            in.transferTo(target.getOutputStream());
        } catch (IOException closed) {
            // either side ended
        }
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
