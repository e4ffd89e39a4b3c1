/*
 * A caller fills in the URL, body or raw data, method and session, then calls prepare and send.
 * run executes on the shared daemon pool and performs the exchange, at most twice when retryable.
 * It then calls finish either directly or posted to the UI handler. The status, the response bytes
 * and the done flag stay on the object, and cancel can disconnect the live connection from another
 * thread.
 */
package app.cloud;

import app.util.Log2;
import app.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP exchange (HttpURLConnection, HttpsURLConnection for https), run on a worker thread.
 * A 2xx answer goes to jsonCallback, anything else to stringCallback (status 0: no answer).
 * Callbacks run on the worker thread when async, otherwise on the main thread.
 */
public class HttpRequest implements Runnable {
    /**
     * A cached pool whose threads are named "http" and are daemons, so idle workers are reused and
     * requests never keep the process alive.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "http");
        thread.setDaemon(true);
        return thread;
    });

    public final URL url;
    public JSONObject body;
    public byte[] data;
    public String contentType;
    public String method = "GET";
    /** Sent as "Authorization: Bearer <session>". */
    public String session;
    public boolean async;
    /** A request that got no answer is tried once more. */
    public boolean retryable;
    /**
     * Volatile because they are written on one thread and read on another.
     */
    public volatile boolean done;
    public volatile boolean cancelled;
    public int responseCode;
    public byte[] response;
    public JsonCallback jsonCallback;
    public StringCallback stringCallback;
    /**
     * Holds the open connection only during exchange, so that cancel can disconnect it; it is null
     * otherwise.
     */
    public volatile HttpURLConnection connection;

    public HttpRequest(URL url, JSONObject body) {
        this.url = url;
        this.body = body;
    }

    /**
     * The JSON body becomes the bytes sent; without a body, data set by the caller is sent.
     */
    public void prepare() {
        // Call this before send. A body takes precedence, and any data set earlier is overwritten.
        if (body != null) {
            data = body.toString().getBytes(StandardCharsets.UTF_8);
            contentType = "application/json";
        }
    }

    public void send() {
        executor.execute(this);
    }

    public void cancel() {
        cancelled = true;
        // Read once into a local, since exchange may clear the field between the check and the
        // call.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    @Override
    public void run() {
        String error = "cancelled";
        // Two attempts when retryable, one otherwise. The loop stops before an attempt once
        // cancelled; if no attempt ran, the error stays "cancelled".
        for (int attempt = retryable ? 2 : 1; attempt > 0 && !cancelled; attempt--) {
            try {
                exchange();
                error = null;
                break;
            } catch (IOException e) {
                // A failed attempt resets the status to 0, meaning no answer, even when a status
                // had already been read.
                responseCode = 0;
                error = e.toString();
            }
        }
        Log2.debug(method + " " + url + ": " + responseCode + (error != null ? " " + error : ""));
        done = true;
        final String errorText = error;
        if (async) {
            finish(errorText);
        } else {
            UiUtils.handler.post(() -> finish(errorText));
        }
    }

    public void exchange() throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        connection = con;
        try {
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod(method);
            if (session != null) {
                con.setRequestProperty("Authorization", "Bearer " + session);
            }
            if (data != null) {
                con.setDoOutput(true);
                if (contentType != null) {
                    con.setRequestProperty("Content-Type", contentType);
                }
                // A fixed length streams the body without buffering it and sets its
                // Content-Length.
                con.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(data);
                }
            }
            responseCode = con.getResponseCode();
            // Statuses below 400 are read from the input stream and others from the error stream.
            // The error stream may be null, which leaves the body empty.
            InputStream in = responseCode < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = input.read(chunk)) != -1) {
                        buffer.write(chunk, 0, n);
                    }
                }
            }
            response = buffer.toByteArray();
        } finally {
            con.disconnect();
            connection = null;
        }
    }

    public void finish(String error) {
        // Only a 2xx status without an error reaches jsonCallback. For example, 304 or 404 goes to
        // stringCallback with the body text as the error.
        if (error == null && responseCode >= 200 && responseCode < 300) {
            if (jsonCallback != null) {
                jsonCallback.onJson(responseCode, parse(response));
            }
        } else if (stringCallback != null) {
            // An exchange that threw passes its exception text instead of a body.
            stringCallback.onFailure(responseCode, error != null ? error : new String(response, StandardCharsets.UTF_8));
        }
    }

    /**
     * A JSON object or array; other text is returned as it is, an empty body as null.
     */
    public static Object parse(byte[] bytes) {
        String text = bytes != null ? new String(bytes, StandardCharsets.UTF_8).trim() : "";
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Only the first character decides which parse is tried. Text like "{bad" fails to
            // parse and is returned as plain text.
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
        } catch (JSONException e) {
            Log2.debug("no JSON: " + e);
        }
        return text;
    }
}
