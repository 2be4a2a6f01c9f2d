package com.elbenia.gv.spidersaurs.game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the sign-in provider's authorization and token endpoints: an HTTPS server on localhost at
 * a port it picks, with the localhost certificate that the build makes (javax.net.ssl.keyStore). The
 * authorization endpoint signs the user in at once and redirects with a new code; the token endpoint
 * exchanges each code it issued once for a new access token.
 */
public class SignInServer implements AutoCloseable {
    private final HttpsServer server;
    private final Set<String> unusedCodes = ConcurrentHashMap.newKeySet();
    public volatile String lastCode;
    public volatile String lastAccessToken;

    public SignInServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    public String url(String path) {
        return "https://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Redirects at once with a new code and checks no client_id or redirect_uri, skipping the
     * sign-in page a real provider shows.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> request = params(exchange.getRequestURI().getRawQuery());
        lastCode = UUID.randomUUID().toString();
        unusedCodes.add(lastCode);
        String state = request.get("state");
        exchange.getResponseHeaders().set("Location", request.get("redirect_uri") + "?code=" + lastCode
                + (state != null ? "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8) : ""));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> request = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String body;
        int status;
        // A real token endpoint also checks the client and redirect_uri; here only the code
        // counts, and a reused or unknown one gets invalid_grant.
        if (unusedCodes.remove(request.get("code"))) {
            lastAccessToken = UUID.randomUUID().toString();
            body = "{\"access_token\":\"" + lastAccessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
            status = 200;
        } else {
            body = "{\"error\":\"invalid_grant\"}";
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
