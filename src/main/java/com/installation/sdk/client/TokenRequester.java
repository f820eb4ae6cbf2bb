/*
 * Posts JSON bodies over HttpURLConnection to paths under a base URL, with the API key in a
 * header, and parses the JSON reply. request sends an installation's record to /installations and
 * stores the answer in the record with setResponse. Only after that does it tell the HUI callback
 * of success; on any exception it passes the exception instead and stops. post blocks the calling
 * thread for up to the connect and read timeouts.
 */
package com.installation.sdk.client;

import com.MRR.NZV.NZV.NZV.HUI;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends JSON to the push server at baseUrl; blocking, so callers run it off the main thread.
 */
public final class TokenRequester {
    private final String baseUrl;
    private final String apiKey;

    public TokenRequester(String baseUrl, String apiKey) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    /**
     * Sends the installation record; its answer is kept in the record before the callback hears of
     * success.
     */
    public void request(HUI callback, InstallationCallback installation) {
        try {
            // setResponse runs before the no-argument callback, so a success handler that reads
            // getResponse already sees the answer.
            installation.setResponse(post("/installations", installation.toJson()));
        } catch (Exception e) {
            // Network errors, non-2xx statuses and JSON parse errors all end here, and the success
            // call below is skipped.
            callback.NZV(e);
            return;
        }
        callback.NZV();
    }

    public JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            // Allows ten seconds to connect and ten seconds for each read; a timeout surfaces as
            // an exception from post.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Api-Key", apiKey);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 201/100 = 2 passes, while 404/100 = 4
            // throws an IOException that carries the error body.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + path + ": " + read(connection.getErrorStream()));
            }
            // An empty or non-JSON body makes the JSONObject constructor throw, which reaches the
            // caller as a failure.
            return new JSONObject(read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, and the error message then ends with an empty body.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // With a 4096-byte buffer, read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
