/*
 * Sends every identity-check request as a JSON POST through one private method, post, which builds
 * the address from the system property lorritor.server plus a path. The upload helpers
 * Base64-encode raw bytes into a JSON field first, while the other calls pass a ready JSON string
 * or a fixed empty object. Any status other than 200, any I/O error and any runtime error become a
 * NET_ERROR response. A 200 answer is read whole and handed to BaseResponse.fromJson.
 */
package com.lorritor.net;

import android.content.Context;
import android.util.Base64;

import com.lorritor.module.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The identity-check server's API. Each call posts JSON to the base address that the setting
 * lorritor.server gives, and turns the answer into a BaseResponse; it never returns null.
 */
public enum NetworkApi {
    /**
     * The single enum constant makes the API one shared instance that keeps no state between
     * calls.
     */
    INSTANCE;

    public BaseResponse uploadFile(byte[] image, Map<String, String> params) {
        return postFile("/file/upload", image, params);
    }

    public BaseResponse uploadImage(byte[] image, Map<String, String> headers) {
        return postFile("/image/upload", image, headers);
    }

    /** side is "front" or "back". */
    public BaseResponse uploadOcr(Context context, String side, byte[] image, long expendTime) {
        JSONObject body = new JSONObject();
        try {
            body.put("side", side);
            body.put("expend_time", expendTime);
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
            // string.
            body.put("image", Base64.encodeToString(image, Base64.NO_WRAP));
        } catch (JSONException e) {
            // put fails only on a null name
        }
        return post("/ocr", body.toString());
    }

    /** The scan settings; configValue picks the camera size. */
    public BaseResponse getOcrConfig(Context context) {
        return post("/ocr/config", "{}");
    }

    public BaseResponse requestConfirm(Context context, String json) {
        return post("/ocr/confirm", json);
    }

    public BaseResponse submitLiving(Context context, String json) {
        return post("/living/submit", json);
    }

    public BaseResponse uploadVideo(Context context, String json) {
        return post("/video/upload", json);
    }

    private BaseResponse postFile(String path, byte[] file, Map<String, String> params) {
        // The params map seeds the body, so a caller key named file would be replaced by the
        // encoded bytes.
        JSONObject body = new JSONObject(params);
        try {
            body.put("file", Base64.encodeToString(file, Base64.NO_WRAP));
        } catch (JSONException e) {
            // put fails only on a null name
        }
        return post(path, body.toString());
    }

    private BaseResponse post(String path, String json) {
        HttpURLConnection conn = null;
        try {
            // If lorritor.server is unset, the concatenation yields "null/ocr" and the like, which
            // has no protocol, so URL throws MalformedURLException; that is an IOException and
            // ends as NET_ERROR below.
            conn = (HttpURLConnection) new URL(System.getProperty("lorritor.server") + path).openConnection();
            // Connecting may wait up to 10 seconds and each read up to 30 seconds; a timeout
            // surfaces as an IOException and so as NET_ERROR.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is written before the status is asked for; getResponseCode then completes
            // the request and waits for the answer.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than exactly 200, including other 2xx codes such as 201, yields
            // NET_ERROR without reading the answer.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new BaseResponse(BaseResponse.ResponseError.NET_ERROR);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read reports the end of the stream, gathering the
                // whole answer before decoding it as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
                return BaseResponse.fromJson(answer.toString("UTF-8"));
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so anything fromJson throws of that kind also ends
            // as NET_ERROR rather than reaching the caller.
            return new BaseResponse(BaseResponse.ResponseError.NET_ERROR);
        } finally {
            // conn stays null when building the URL or opening the connection fails, hence the
            // check before disconnect.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
