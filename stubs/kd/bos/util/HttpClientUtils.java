// Stand-in for the host platform's HTTP client: posts JSON bodies and multipart forms over real
// HTTP (java.net) and returns the response text.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;

public class HttpClientUtils {
    private static final int DEFAULT_TIMEOUT = 10000;

    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) {
        return postAppJson(url, headers, body, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body,
            int connectTimeout, int readTimeout) {
        byte[] data = SerializationUtils.toJsonString(body).getBytes(StandardCharsets.UTF_8);
        return post(url, headers, "application/json;charset=UTF-8", data, connectTimeout, readTimeout);
    }

    public static String postFormData(String url, Map<String, String> headers, List<FormDataEntity> formDatas) {
        return postFormData(url, headers, formDatas, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static String postFormData(String url, Map<String, String> headers, List<FormDataEntity> formDatas,
            int connectTimeout, int readTimeout) {
        try {
            return postMultipart(url, headers, formDatas, connectTimeout, readTimeout);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String postMultipart(String url, Map<String, String> headers, List<FormDataEntity> formDatas,
            int connectTimeout, int readTimeout) throws IOException {
        String boundary = "----form" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (FormDataEntity part : formDatas) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(part.name).append('"');
            if (part.inputStream != null) {
                head.append("; filename=\"").append(part.fileName).append("\"\r\nContent-Type: application/octet-stream");
            }
            out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (part.inputStream != null) {
                part.inputStream.transferTo(out);
            } else if (part.value != null) {
                out.write(part.value.getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return post(url, headers, "multipart/form-data; boundary=" + boundary, out.toByteArray(), connectTimeout, readTimeout);
    }

    private static String post(String url, Map<String, String> headers, String contentType, byte[] data,
            int connectTimeout, int readTimeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            try (OutputStream os = connection.getOutputStream()) {
                os.write(data);
            }
            int status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " from " + url + ": " + text);
                }
                return text;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** One part of a multipart form: a text field, or a file given as a stream and a file name. */
    public static class FormDataEntity {
        private final String name;
        private final String value;
        private final InputStream inputStream;
        private final String fileName;

        public FormDataEntity(String name, String value) {
            this.name = name;
            this.value = value;
            this.inputStream = null;
            this.fileName = null;
        }

        public FormDataEntity(String name, InputStream inputStream, String fileName) {
            this.name = name;
            this.value = null;
            this.inputStream = inputStream;
            this.fileName = fileName;
        }
    }
}
