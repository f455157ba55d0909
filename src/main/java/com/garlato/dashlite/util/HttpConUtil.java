/*
 * Every backend call goes through post. HttpConnect URL-encodes ContentValues as a form,
 * SlackWebHook sends a JSON body, and post writes the body, reads the whole reply and parses it as
 * one JSONObject. Both addresses are read from system properties on each call, so a change applies
 * to the next request. Network and parse failures come out as IOException or JSONException for the
 * caller to handle.
 */
package com.garlato.dashlite.util;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one way to the backend: a form POST to the base address plus an api path, answered with a
 * JSON envelope. The addresses are settings (system properties), so a run can point them at a
 * stand-in.
 */
public class HttpConUtil {

    public static final String API_ADDRESS = "dashlite.api";
    public static final String SLACK_ADDRESS = "dashlite.slack";
    /**
     * In milliseconds, so 15 seconds. It is applied to the connect and, separately, to each read.
     */
    private static final int TIMEOUT = 15000;

    public static String baseAddress() {
        return System.getProperty(API_ADDRESS, "https://api.dashlite.example/");
    }

    public static JSONObject HttpConnect(ContentValues values, String apiPath) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        // Pairs are joined with & in the order keySet yields them, and a null value is sent as
        // empty. For example, mid 7 and did null give mid=7&did=, with the pair order set by the
        // map.
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
        }
        // apiPath is appended with no separator added, so the base address is expected to end with
        // a slash.
        return post(baseAddress() + apiPath, "application/x-www-form-urlencoded", form.toString());
    }

    public static JSONObject SlackWebHook(JSONObject message) throws IOException, JSONException {
        return post(System.getProperty(SLACK_ADDRESS, "https://hooks.slack.example/services/dashlite"),
                "application/json", message.toString());
    }

    private static JSONObject post(String address, String contentType, String body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Replies of 400 and above are still read, from the error stream, so a backend error
            // body is parsed like any other reply. Only a missing stream becomes an IOException.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + code + " from " + address);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // The bytes are gathered first and decoded as UTF-8 once at the end, so a multi-byte
            // character split across two reads stays intact.
            while ((length = in.read(buffer)) > 0) {
                reply.write(buffer, 0, length);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } finally {
            // Runs after a return and after every exception, so the connection is released either
            // way.
            connection.disconnect();
        }
    }
}
