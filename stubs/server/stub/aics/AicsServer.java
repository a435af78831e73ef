/*
 * Stand-in for the customer-service backend, which can't be had here. It runs on 127.0.0.1 on free
 * ports and works from its input and from aics-data.json beside it:
 *  - HTTP: the WebSocket address and game name (/api/aics/address), FAQ lists and articles by id
 *    (/api/faq/list, /api/faq/detail), forms by form_show_id and language (/api/form), and form
 *    answers (/api/form/submit), checked against the form's fields: each required one answered,
 *    each answer for a field of the form and of that field's type; uploads (/api/upload, the
 *    multipart part "file"), kept and served back under /files/. Replies are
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AicsServer {
    private final JSONObject data;
    private final HttpServer http;
    private final Sockets sockets;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final List<JSONObject> submitted = new CopyOnWriteArrayList<>();
    private final Path uploads = Files.createTempDirectory("aics-uploads");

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
        http.createContext("/files/", this::serveFile);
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
        File[] files = uploads.toFile().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        uploads.toFile().delete();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/upload") && "POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), in.readAllBytes());
                }
            } else if (path.equals("/api/form/submit") && "POST".equals(exchange.getRequestMethod())) {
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
        send(exchange, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = uploads.resolve(new File(exchange.getRequestURI().getPath()).getName()).toFile();
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Keeps the multipart part "file" and answers with the URLs it is served at. */
    private JSONObject upload(String contentType, byte[] body) throws IOException, JSONException {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return refuse("not a multipart upload");
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no line break before it: search from a virtual one.
        byte[] text = new byte[body.length + 2];
        text[0] = '\r';
        text[1] = '\n';
        System.arraycopy(body, 0, text, 2, body.length);
        for (int start = indexOf(text, delimiter, 0); start >= 0; ) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(text, delimiter, partStart);
            int headersEnd = indexOf(text, blankLine, partStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(text, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int name = headers.indexOf("filename=\"");
            if (headers.contains("name=\"file\"") && name >= 0) {
                String fileName = headers.substring(name + 10, headers.indexOf('"', name + 10));
                byte[] content = Arrays.copyOfRange(text, headersEnd + blankLine.length, next);
                if (content.length == 0) {
                    return refuse("the file " + fileName + " is empty");
                }
                String stored = UUID.randomUUID() + "_" + new File(fileName).getName();
                Files.write(uploads.resolve(stored), content);
                String url = getHttpUrl() + "/files/" + stored;
                return ok(new JSONObject().put("file_url", url).put("file_thumbnail_url", url)
                        .put("file_url_cn", url).put("file_thumbnail_url_cn", url));
            }
            start = next;
        }
        return refuse("no file part");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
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
