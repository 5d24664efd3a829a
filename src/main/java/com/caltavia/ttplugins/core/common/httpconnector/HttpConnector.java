/*
 * Three blocking requests over HttpURLConnection. Each one opens a connection, always disconnects
 * in finally, and catches IOException and RuntimeException. On failure it logs under TAG with the
 * url and returns null or false. No state is shared between calls, so one instance can serve many
 * requests.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Plain HTTP requests; callers run them off the main thread. */
public class HttpConnector {
    private static final String TAG = "HttpConnector";

    /** The body of a successful GET, or null. */
    public String startDownload(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for statuses of 400 and above, so an error page yields null,
            // not its body.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startDownload " + url + ": " + e);
            return null;
        }
    }

    /** Saves the file into dstDir under the URL's last path segment, without its query. */
    public boolean startDownload(String url, String dstDir) {
        try {
            URL source = new URL(url);
            String path = source.getPath();
            // Takes the name after the last slash of the path, e.g. /files/pack.zip?v=2 becomes
            // pack.zip. A path ending in a slash gives an empty name, which makes dstDir itself
            // the target.
            File target = new File(dstDir, path.substring(path.lastIndexOf('/') + 1));
            // Creates dstDir when it is missing; an existing file of the same name is then
            // replaced by the copy.
            target.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) source.openConnection();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startDownload " + url + ": " + e);
            return false;
        }
    }

    /** POSTs body (as JSON when json is set); gives the status and answer, or null with no answer. */
    public Pair<Integer, String> postData(String url, String body, int timeoutMs, boolean json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // The same timeout applies to connecting and to each read; 0 means no limit.
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The json flag only changes Content-Type; the body is sent as UTF-8 either way.
                connection.setRequestProperty("Content-Type", json ? "application/json" : "text/plain");
                // Closing the output stream finishes the body before getResponseCode sends the
                // request and reads the status.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Statuses of 400 and above read the error stream, so a 500 returns 500 together
                // with the server's error text. getErrorStream can be null when there is no body,
                // which gives a null answer.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String answer = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new Pair<>(status, answer);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "postData " + url + ": " + e);
            // A null Pair means the request itself failed, as distinct from a Pair whose answer is
            // null.
            return null;
        }
    }
}
