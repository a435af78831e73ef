/*
 * Uploads files to the customer-service server as one multipart/form-data POST: the connection
 * opens when it is made, each addFilePart streams a file, and finish ends the body and reads the
 * server's reply.
 */
package com.t4f.aics.http;

import com.t4f.aics.bean.UploadResultBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Calls must come in order: construct, then addFilePart zero or more times, then finish once; the
 * stream is closed after finish.
 */
public class HttpPostMultipart {
    private static final String LINE = "\r\n";
    /**
     * A random boundary makes it unlikely that a file's bytes contain the separator line.
     */
    private final String boundary = "----t4f" + UUID.randomUUID().toString().replace("-", "");
    private final HttpURLConnection connection;
    private final OutputStream out;

    public HttpPostMultipart(String requestUrl) throws IOException {
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Chunked streaming lets the body be sent without knowing its length beforehand and
        // without buffering whole files in memory.
        connection.setChunkedStreamingMode(64 * 1024);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream opens the connection, so every header must be set before this
        // line.
        out = connection.getOutputStream();
    }

    public void addFilePart(String fieldName, String filePath) throws IOException {
        File file = new File(filePath);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // For field "file" and a.png this writes the boundary line, then Content-Disposition:
        // form-data; name="file"; filename="a.png", then Content-Type: image/png, then a blank
        // line.
        write("--" + boundary + LINE
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE
                + "Content-Type: " + (type != null ? type : "application/octet-stream") + LINE + LINE);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // The CRLF ends the file's bytes before the next boundary.
        write(LINE);
    }

    public UploadResultBean finish() throws IOException {
        try {
            // The boundary with a trailing "--" marks the end of the multipart body.
            write("--" + boundary + "--" + LINE);
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return UploadResultBean.parseJSON(new JSONObject(HttpApi.readText(in)));
        } catch (JSONException e) {
            // An unreadable reply is rethrown as an IOException, so callers need to catch only one
            // exception type.
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
