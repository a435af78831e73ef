/*
 * Stand-in for the customer-service backend, which can't be had here. It runs on 127.0.0.1 on free
 * ports and works from its input and from aics-data.json beside it:
 *  - HTTP: the WebSocket address and game name (/api/aics/address), FAQ lists and articles by id
 *    (/api/faq/list, /api/faq/detail), forms by form_show_id and language (/api/form), and form
 *    answers (/api/form/submit), checked against the form's fields: each required one answered,
 *    each answer for a field of the form and of that field's type. Replies are
 *    {"success", "msg", "data"}.
 *  - WebSocket: every frame a player sends is kept and answered with a FEEDBACK frame for its
 *    message_id.
 */
package stub.aics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AicsServer {
    private final JSONObject data;
    private final HttpServer http;
    private final Sockets sockets;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final List<JSONObject> submitted = new CopyOnWriteArrayList<>();

    public AicsServer() throws IOException, InterruptedException {
        try (InputStream in = AicsServer.class.getResourceAsStream("aics-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        sockets = new Sockets(new InetSocketAddress(loopback, 0));
        sockets.start();
        if (!sockets.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("WebSocket server did not start");
        }
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** The address to set as ConstantUtil.InitParams.serverUrl. */
    public String getHttpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getWebSocketUrl() {
        return "ws://127.0.0.1:" + sockets.getPort() + "/aics";
    }

    /** Every frame players sent, in order. */
    public List<JSONObject> getReceivedFrames() {
        return received;
    }

    /** Every form submission that was accepted, in order. */
    public List<JSONObject> getSubmittedForms() {
        return submitted;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        sockets.stop(1000);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/form/submit") && "POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    reply = submitForm(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            } else if (query.getOrDefault("game_id", "").isEmpty()) {
                reply = refuse("game_id is missing");
            } else if (path.equals("/api/aics/address")) {
                reply = ok(new JSONObject().put("websocket_url", getWebSocketUrl())
                        .put("game_name", data.getString("game_name")));
            } else if (path.equals("/api/faq/list")) {
                reply = byId("faq_lists", query.get("id"));
            } else if (path.equals("/api/faq/detail")) {
                reply = byId("faq_articles", query.get("id"));
            } else if (path.equals("/api/form")) {
                JSONObject form = findForm(query.get("form_show_id"), query.get("language"));
                reply = form != null ? ok(form) : refuse("no such form");
            } else {
                reply = refuse("unknown request " + path);
            }
        } catch (JSONException e) {
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject byId(String table, String id) throws JSONException {
        JSONObject entry = data.getJSONObject(table).optJSONObject(id == null ? "" : id);
        return entry != null ? ok(entry) : refuse("nothing with id " + id);
    }

    private JSONObject findForm(String formShowId, String language) {
        JSONArray forms = data.optJSONArray("forms");
        for (int i = 0; i < forms.length(); i++) {
            JSONObject form = forms.optJSONObject(i);
            if (form.optString("form_show_id").equals(formShowId) && form.optString("language").equals(language)) {
                return form;
            }
        }
        return null;
    }

    private JSONObject submitForm(JSONObject submission) throws JSONException {
        JSONObject form = findForm(submission.optString("form_show_id"), submission.optString("language"));
        if (form == null || !form.getString("form_id").equals(submission.optString("form_id"))) {
            return refuse("no such form");
        }
        Map<String, JSONObject> fields = new HashMap<>();
        JSONArray formFields = form.getJSONArray("fields");
        for (int i = 0; i < formFields.length(); i++) {
            fields.put(formFields.getJSONObject(i).getString("id"), formFields.getJSONObject(i));
        }
        Map<String, String> values = new HashMap<>();
        JSONArray answers = submission.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            JSONObject field = fields.get(answer.optString("id"));
            if (field == null || !field.getString("type").equals(answer.optString("type"))) {
                return refuse("answer does not fit the form: " + answer);
            }
            values.put(answer.getString("id"), answer.optString("value"));
        }
        for (JSONObject field : fields.values()) {
            if (field.optBoolean("required") && values.getOrDefault(field.getString("id"), "").isEmpty()) {
                return refuse(field.getString("title") + " is required");
            }
        }
        submitted.add(submission);
        return ok(new JSONObject());
    }

    private static JSONObject ok(JSONObject payload) throws JSONException {
        return new JSONObject().put("success", true).put("msg", "").put("data", payload);
    }

    private static JSONObject refuse(String msg) throws JSONException {
        return new JSONObject().put("success", false).put("msg", msg);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** Answers a frame with the FEEDBACK frame the client reads as its receipt. */
    private JSONObject feedback(JSONObject frame, boolean success, String error) throws JSONException {
        return new JSONObject()
                .put("game_id", frame.optString("game_id"))
                .put("type", "feedback")
                .put("source", "SYSTEM")
                .put("content_type", frame.optString("content_type"))
                .put("content", new JSONObject().put("success", success)
                        .put("error_code", success ? 0 : 1).put("error_msg", error))
                .put("message_id", frame.optString("message_id"))
                .put("timestamp", System.currentTimeMillis());
    }

    private class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject frame = new JSONObject(text);
                received.add(frame);
                socket.send(feedback(frame, true, "").toString());
            } catch (JSONException e) {
                socket.close(1003, "not a JSON frame");
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
        }
    }
}
