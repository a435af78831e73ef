/*
 * Stand-in for the customer-service backend, which can't be had here. It runs on 127.0.0.1 on free
 * ports and works from its input and from aics-data.json beside it:
 *  - HTTP: the WebSocket address and game name (/api/aics/address), FAQ lists and articles by id
 *    (/api/faq/list, /api/faq/detail), forms by form_show_id and language (/api/form), and form
 *    answers (/api/form/submit), checked against the form's fields: each required one answered,
 *    each answer for a field of the form and of that field's type; uploads (/api/upload, the
 *    multipart part "file"), kept and served back under /files/. Replies are
 *    {"success", "msg", "data"}.
 *  - WebSocket: each player (by account token, else udid, from the connection's query) has the
 *    messages kept. Every frame a player sends is answered under its message_id: a chat_record
 *    request with up to 20 kept records older than its timestamp, oldest first; chat_read_all and
 *    chat_read with the same type, after marking the others' messages read; anything else with a
 *    FEEDBACK receipt. A chat message is kept and its receipt refuses a blank text, a picture or
 *    video without an uploaded file, and a rating outside 1 to 5 stars or below 5 without a tag;
 *    a rating's receipt carries the rating; a form reply marks its form request committed.
 *  - An agent side that tests drive: agentMessage, withdraw, requestRating and requestForm.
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
import java.util.ArrayList;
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
    /** Each player's kept messages, oldest first. */
    private final Map<String, List<JSONObject>> chats = new HashMap<>();
    private final Map<String, WebSocket> players = new HashMap<>();
    private long lastTimestamp;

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

    /** A fresh timestamp, later than every one given before. */
    private synchronized long timestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    private synchronized List<JSONObject> chat(String player) {
        return chats.computeIfAbsent(player, key -> new CopyOnWriteArrayList<>());
    }

    private void answer(String player, JSONObject frame) throws JSONException {
        String type = frame.optString("type");
        List<JSONObject> chat = chat(player);
        switch (type) {
            case "chat_record": {
                long before = new JSONObject(frame.optString("content", "{}")).optLong("timestamp");
                JSONArray records = new JSONArray();
                List<JSONObject> older = new ArrayList<>();
                for (JSONObject kept : chat) {
                    if (kept.getLong("timestamp") < before) {
                        older.add(kept);
                    }
                }
                for (JSONObject kept : older.subList(Math.max(0, older.size() - 20), older.size())) {
                    records.put(kept);
                }
                push(player, envelope(frame, "chat_record").put("chat_records", records));
                return;
            }
            case "chat_read_all":
            case "chat_read": {
                String ids = frame.optString("content");
                for (JSONObject kept : chat) {
                    if (!"PLAYER".equals(kept.optString("source"))
                            && (type.equals("chat_read_all") || ids.contains(kept.getString("message_id")))) {
                        kept.put("is_read", true);
                    }
                }
                push(player, envelope(frame, type));
                return;
            }
            case "chat":
                String refusal = refusal(frame);
                if (refusal == null) {
                    keep(player, frame);
                }
                JSONObject receipt = feedback(frame, refusal == null, refusal == null ? "" : refusal);
                JSONObject content = new JSONObject(frame.optString("content", "{}"));
                if (refusal == null && content.has("rating")) {
                    receipt.getJSONObject("content").put("rating", content.getJSONObject("rating"));
                }
                push(player, receipt);
                return;
            default:
                push(player, feedback(frame, true, ""));
        }
    }

    /** Why a player's chat frame is refused, or null. */
    private static String refusal(JSONObject frame) throws JSONException {
        JSONObject content = new JSONObject(frame.optString("content", "{}"));
        switch (frame.optString("content_type")) {
            case "PIC":
            case "VIDEO": {
                JSONArray files = content.optJSONArray("files");
                return files == null || files.optJSONObject(0) == null
                        || files.optJSONObject(0).optString("url").isEmpty() ? "the file was not uploaded" : null;
            }
            case "RATING_SCORE": {
                JSONObject rating = content.optJSONObject("rating");
                int score = rating != null ? rating.optInt("ratingScore") : 0;
                JSONArray tags = rating != null ? rating.optJSONArray("ratingTagId") : null;
                if (score < 1 || score > 5) {
                    return "a rating is 1 to 5 stars";
                }
                return score < 5 && (tags == null || tags.length() == 0) ? "say what went wrong" : null;
            }
            case "FORM":
                return null;
            default:
                return content.optString("content").trim().isEmpty() ? "the message is empty" : null;
        }
    }

    /** Keeps a player's chat frame; a form reply marks its form request committed. */
    private void keep(String player, JSONObject frame) throws JSONException {
        JSONObject kept = new JSONObject(frame.toString()).put("is_read", true);
        for (JSONObject other : chat(player)) {
            if (other.getString("message_id").equals(frame.optString("form_id"))) {
                other.put("is_committed", true);
            }
        }
        chat(player).add(kept);
    }

    private JSONObject envelope(JSONObject frame, String type) throws JSONException {
        return new JSONObject().put("game_id", frame.optString("game_id")).put("type", type)
                .put("source", "SYSTEM").put("message_id", frame.optString("message_id"))
                .put("timestamp", timestamp());
    }

    private void push(String player, JSONObject frame) {
        WebSocket socket;
        synchronized (this) {
            socket = players.get(player);
        }
        if (socket != null && socket.isOpen()) {
            socket.send(frame.toString());
        }
    }

    /** The agent's chat frame of this content type to the player, kept with the player's messages. */
    private String agentFrame(String player, String contentType, String text) throws JSONException {
        String id = UUID.randomUUID().toString();
        long time = timestamp();
        JSONObject content = new JSONObject().put("content", text).put("messageType", contentType)
                .put("sender", "CUSTOMER").put("timestamp", time).put("messageId", id);
        JSONObject frame = new JSONObject().put("type", "chat").put("source", "CUSTOMER")
                .put("content_type", contentType).put("content", content.toString())
                .put("message_id", id).put("timestamp", time).put("is_read", false);
        chat(player).add(frame);
        push(player, frame);
        return id;
    }

    /** Sends an agent's text message to the player (by account token, else udid); gives its id. */
    public String agentMessage(String player, String text) throws JSONException {
        return agentFrame(player, "CHAT_MESSAGE", text);
    }

    public String requestRating(String player) throws JSONException {
        return agentFrame(player, "RATING_REQUEST", "");
    }

    public String requestForm(String player, String formShowId, String language) throws JSONException {
        return agentFrame(player, "FORM_REQUEST", "aics://form?formShowId=" + formShowId + "&language=" + language);
    }

    /** Withdraws a kept message: it is no longer kept, and the player is told. */
    public void withdraw(String player, String messageId) throws JSONException {
        chat(player).removeIf(kept -> kept.optString("message_id").equals(messageId));
        push(player, new JSONObject().put("type", "chat_withdraw").put("source", "CUSTOMER")
                .put("message_id", messageId).put("timestamp", timestamp()));
    }

    /** Whether the kept message has been read by the player. */
    public boolean isRead(String player, String messageId) {
        for (JSONObject kept : chat(player)) {
            if (kept.optString("message_id").equals(messageId)) {
                return kept.optBoolean("is_read");
            }
        }
        return false;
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
                .put("timestamp", timestamp());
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
            String descriptor = handshake.getResourceDescriptor();
            Map<String, String> query = parseQuery(descriptor.contains("?") ? descriptor.substring(descriptor.indexOf('?') + 1) : "");
            String token = query.getOrDefault("account_token", "");
            String player = token.isEmpty() ? query.getOrDefault("udid", "") : token;
            socket.setAttachment(player);
            synchronized (AicsServer.this) {
                players.put(player, socket);
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject frame = new JSONObject(text);
                received.add(frame);
                answer(socket.getAttachment(), frame);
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
