/*
 * Stand-in for Twitter's OAuth2 sign-in service, which is not rebuilt here. It runs on 127.0.0.1 on a
 * free port and does the two steps of the authorization-code flow with PKCE for real:
 *  - GET  /i/oauth2/authorize: answers a request for a client with a redirect to its redirect_uri,
 *    carrying a fresh code and the same state;
 *  - POST /2/oauth2/token: exchanges a code it issued, once, for the same client_id and redirect_uri and
 *    a code_verifier that matches the S256 challenge, for a fresh access token; anything else is refused
 *    with an OAuth2 error.
 */
package stub.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the two PKCE steps of an authorization-code sign-in on a loopback port, keeping each
 * issued code in a map until one token call consumes it.
 */
public class TwitterSignInServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();

    private static class Grant {
        final String clientId;
        final String redirectUri;
        final String codeChallenge;

        Grant(String clientId, String redirectUri, String codeChallenge) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.codeChallenge = codeChallenge;
        }
    }

    public TwitterSignInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/i/oauth2/authorize", this::authorize);
        server.createContext("/2/oauth2/token", this::token);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String clientId = query.get("client_id");
        String redirectUri = query.get("redirect_uri");
        String challenge = query.get("code_challenge");
        // Only S256 is accepted and no scope is required, whereas Twitter also accepts the plain
        // challenge method and requires a scope.
        if (!"code".equals(query.get("response_type")) || isEmpty(clientId) || isEmpty(redirectUri)
                || isEmpty(challenge) || !"S256".equals(query.get("code_challenge_method"))) {
            sendError(exchange, "invalid_request", "authorize needs response_type=code, client_id, "
                    + "redirect_uri and an S256 code_challenge");
            return;
        }
        // The code is issued at once with no sign-in or consent page, unlike Twitter, which asks
        // the user to authorize before redirecting.
        String code = randomToken();
        grants.put(code, new Grant(clientId, redirectUri, challenge));
        StringBuilder location = new StringBuilder(redirectUri)
                .append(redirectUri.contains("?") ? '&' : '?')
                .append("code=").append(URLEncoder.encode(code, "UTF-8"));
        if (query.containsKey("state")) {
            location.append("&state=").append(URLEncoder.encode(query.get("state"), "UTF-8"));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form;
        try (InputStream in = exchange.getRequestBody()) {
            form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (!"POST".equals(exchange.getRequestMethod())
                || !"authorization_code".equals(form.get("grant_type"))) {
            sendError(exchange, "unsupported_grant_type", "only authorization_code is served");
            return;
        }
        String code = form.get("code");
        Grant grant = code != null ? grants.remove(code) : null;
        if (grant == null) {
            sendError(exchange, "invalid_grant", "unknown or used authorization code");
        } else if (!grant.clientId.equals(form.get("client_id"))
                || !grant.redirectUri.equals(form.get("redirect_uri"))) {
            sendError(exchange, "invalid_grant", "client_id or redirect_uri does not match the code");
        } else if (!grant.codeChallenge.equals(s256(form.get("code_verifier")))) {
            sendError(exchange, "invalid_grant", "code_verifier does not match the code_challenge");
        } else {
            // The scope is fixed whatever was requested and no refresh token is returned, while
            // Twitter reports the granted scopes and adds a refresh token for offline.access.
            send(exchange, 200, "{\"token_type\":\"bearer\",\"expires_in\":7200,\"access_token\":\""
                    + randomToken() + "\",\"scope\":\"tweet.read users.read\"}");
        }
    }

    private static String s256(String verifier) {
        if (verifier == null) {
            return "";
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void sendError(HttpExchange exchange, String error, String description) throws IOException {
        send(exchange, 400, "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
