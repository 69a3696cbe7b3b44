/*
 * Stand-in for the Zalvotor REST client (not available here): GET and form POST
 * requests over HttpURLConnection against a base URL. Every send* method returns a
 * RestResponse, which is what auth-core's IdmRestServiceAspect intercepts.
 */
package com.zalvotor.rest.client.util;

import com.zalvotor.rest.client.exception.RestException;
import com.zalvotor.rest.client.transport.to.RestResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RestClientUtil {

    private String baseUrl;

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public RestResponse sendGetRequest(String path, Map<String, String> headers) throws RestException {
        return send("GET", path, null, headers);
    }

    public RestResponse sendPostRequest(String path, String body, Map<String, String> headers) throws RestException {
        return send("POST", path, body, headers);
    }

    private RestResponse send(String method, String path, String body, Map<String, String> headers)
            throws RestException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new RestResponse(code, in == null ? null : read(in));
        } catch (IOException e) {
            throw new RestException(method + " " + path + " failed", e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
