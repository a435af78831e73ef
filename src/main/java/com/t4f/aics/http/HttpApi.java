/*
 * Requests to the customer-service server at ConstantUtil.InitParams.serverUrl. Each runs on the
 * shared pool and calls back there. Every reply is a JSON object with "success", "msg" and, on
 * success, "data", which a parser turns into the screen's bean; a failed request, a refused reply
 * or an unreadable one gives a BaseBean whose isSuccess is false.
 */
package com.t4f.aics.http;

import android.content.Context;
import android.net.Uri;

import com.t4f.aics.bean.BaseBean;
import com.t4f.aics.bean.FAQDetailBean;
import com.t4f.aics.bean.FAQListBean;
import com.t4f.aics.bean.FormBean;
import com.t4f.aics.listener.IHttpCallback;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ThreadPoolUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Holds no per-request state: each call reads the server address and identity from
 * ConstantUtil.InitParams when it runs, so a request uses whatever those fields hold at that
 * moment.
 */
public class HttpApi {
    private static final HttpApi instance = new HttpApi();
    /**
     * Used both for connecting and for reading, so a silent server makes a request fail after
     * about ten seconds in either phase.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Called only for a reply whose "success" is true; a JSONException it throws is caught in
     * request and becomes a failed bean.
     */
    public interface DataParser {
        BaseBean parse(JSONObject data) throws JSONException;
    }

    private HttpApi() {
    }

    public static HttpApi getInstance() {
        return instance;
    }

    /**
     * @return where HttpPostMultipart uploads files: it comes with the server's address
     */
    public static String getUploadUrl() {
        // For a serverUrl S this is S + "/api/upload", with no identity parameters added.
        return ConstantUtil.InitParams.serverUrl + "/api/upload";
    }

    /**
     * Unlike the FAQ and form calls, the caller chooses how this reply's data is parsed.
     */
    public void getServerAddress(DataParser parser, IHttpCallback callback) {
        request(uri("/api/aics/address").build().toString(), null, parser, callback);
    }

    /**
     * GET whose query is game_id, udid and account_token, then id.
     */
    public void getFAQListData(Context context, String id, IHttpCallback callback) {
        request(uri("/api/faq/list").appendQueryParameter("id", id).build().toString(), null,
                FAQListBean::parseJSON, callback);
    }

    public void getFAQDetailData(Context context, String id, IHttpCallback callback) {
        request(uri("/api/faq/detail").appendQueryParameter("id", id).build().toString(), null,
                FAQDetailBean::parseJSON, callback);
    }

    /**
     * The form_show_id and language parameters follow the three identity parameters.
     */
    public void getFormData(Context context, String formShowId, String language, IHttpCallback callback) {
        request(uri("/api/form").appendQueryParameter("form_show_id", formShowId)
                .appendQueryParameter("language", language).build().toString(), null, FormBean::parseJSON, callback);
    }

    /**
     * @param answers one object a field: "id", "type" and "value"
     */
    public void submitForm(Context context, String formId, String formShowId, String language, JSONArray answers,
                           IHttpCallback callback) {
        try {
            // For this POST the identity goes into the JSON body, not the query.
            JSONObject body = identity(new JSONObject())
                    .put("form_id", formId)
                    .put("form_show_id", formShowId)
                    .put("language", language)
                    .put("answers", answers);
            request(ConstantUtil.InitParams.serverUrl + "/api/form/submit", body.toString(),
                    data -> succeeded(), callback);
        } catch (JSONException e) {
            ErrorUtils.printExceptionInfo(e);
            // On this path the callback runs at once on the caller's thread, not on the pool.
            callback.onResult(failed(e.toString()));
        }
    }

    private static Uri.Builder uri(String path) {
        // Every GET carries the three identity parameters first; Uri.Builder encodes each value,
        // and callers append their own parameters after these.
        return Uri.parse(ConstantUtil.InitParams.serverUrl + path).buildUpon()
                .appendQueryParameter("game_id", ConstantUtil.InitParams.gameId)
                .appendQueryParameter("udid", ConstantUtil.InitParams.udid)
                .appendQueryParameter("account_token", ConstantUtil.InitParams.accountToken);
    }

    private static JSONObject identity(JSONObject object) throws JSONException {
        return object.put("game_id", ConstantUtil.InitParams.gameId)
                .put("udid", ConstantUtil.InitParams.udid)
                .put("account_token", ConstantUtil.InitParams.accountToken);
    }

    /**
     * GET when body is null, else POST of the JSON body.
     */
    private void request(String url, String body, DataParser parser, IHttpCallback callback) {
        // The network work runs off the caller's thread; the callback is called once when it ends,
        // either with the parsed bean or with a failed one.
        ThreadPoolUtils.getInstance().execute(() -> {
            BaseBean bean;
            try {
                // An empty or non-JSON reply body makes this constructor throw, so it ends as a
                // failed bean in the catch below.
                JSONObject reply = new JSONObject(send(url, body));
                if (reply.optBoolean("success")) {
                    JSONObject data = reply.optJSONObject("data");
                    // A reply with no "data" gets an empty object, so the parsers' opt reads fall
                    // back to their defaults instead of failing.
                    bean = parser.parse(data != null ? data : new JSONObject());
                } else {
                    // A refused reply passes the server's "msg" on to the screen.
                    bean = failed(reply.optString("msg"));
                }
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
                // The exception's text becomes the msg the screen can show.
                bean = failed(e.toString());
            }
            callback.onResult(bean);
        });
    }

    private static String send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // A 4xx or 5xx reply's body is still read from the error stream, so a JSON refusal
            // carrying "success" false and a "msg" reaches the caller.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return readText(in);
        } finally {
            // Runs after the body has been read or after a failure, releasing the connection
            // either way.
            connection.disconnect();
        }
    }

    /**
     * Shared with HttpPostMultipart.finish; a null stream gives "", which the JSON parse then
     * rejects.
     */
    static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is decoded as UTF-8 only once it is complete, so a multi-byte
            // character split across buffers still decodes correctly.
            return out.toString("UTF-8");
        }
    }

    public static BaseBean succeeded() {
        BaseBean bean = new BaseBean();
        bean.setSuccess(true);
        return bean;
    }

    public static BaseBean failed(String msg) {
        // success keeps its default false, so only the message has to be set.
        BaseBean bean = new BaseBean();
        bean.setMsg(msg);
        return bean;
    }
}
