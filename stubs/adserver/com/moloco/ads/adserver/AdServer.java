/*
 * Stand-in for the ad server, which can't be had here. It serves GET /m/ad (a 320x50 HTML banner
 * showing the ad unit id and the advertising id, refreshed every 30 seconds) and POST /m/init
 * (401 without X-Auth-Key, else {"ct": INIT_REFRESH_TIME}) over HTTPS on port 443, and prints
 * every request it gets. The JVM's hosts file (-Djdk.net.hosts.file) points adserver.example at
 * this machine; its certificate is the one the build makes into javax.net.ssl.trustStore.
 */
package com.moloco.ads.adserver;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer {
    /** The refresh time in milliseconds that /m/init answers. */
    public static final int INIT_REFRESH_TIME = 7200000;

    /** A request as the server got it. */
    public static final class Received {
        public final String method;
        public final Uri uri;
        public final String authKey;
        public final String body;

        Received(String method, Uri uri, String authKey, String body) {
            this.method = method;
            this.uri = uri;
            this.authKey = authKey;
            this.body = body;
        }
    }

    public static final List<Received> received = new CopyOnWriteArrayList<>();

    private static HttpsServer server;

    private AdServer() {
    }

    /**
     * Starts the server once per JVM. Inside Robolectric the client's TLS is Conscrypt, so the
     * server's SSLContext comes from Conscrypt too when it is installed.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext ssl = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AdServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Uri uri = Uri.parse(exchange.getRequestURI().toString());
        String authKey = exchange.getRequestHeaders().getFirst("X-Auth-Key");
        System.out.println("adserver: " + exchange.getRequestMethod() + " " + uri
                + (authKey == null ? "" : " X-Auth-Key: " + authKey) + (body.isEmpty() ? "" : " " + body));
        received.add(new Received(exchange.getRequestMethod(), uri, authKey, body));

        if ("GET".equals(exchange.getRequestMethod()) && "/m/ad".equals(uri.getPath())) {
            exchange.getResponseHeaders().add("X-AdType", "html");
            exchange.getResponseHeaders().add("X-Width", "320");
            exchange.getResponseHeaders().add("X-Height", "50");
            exchange.getResponseHeaders().add("X-RefreshTime", "30");
            exchange.getResponseHeaders().add("X-ResponseTime", "0");
            exchange.getResponseHeaders().add("X-ClickThrough", "https://adserver.example/click");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            send(exchange, 200, "<html><body><p>" + escape(uri.getQueryParameter("id")) + "</p><p>"
                    + escape(uri.getQueryParameter("idfa")) + "</p></body></html>");
        } else if ("POST".equals(exchange.getRequestMethod()) && "/m/init".equals(uri.getPath())) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            if (authKey == null) {
                send(exchange, 401, "{}");
            } else {
                send(exchange, 200, "{\"ct\": " + INIT_REFRESH_TIME + "}");
            }
        } else {
            send(exchange, 404, "");
        }
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
