// Stand-in for the host's management-centre server: a small real HTTP server on a free localhost
// port. /api/login.do issues a token for a registered app id and secret, /api/upgradeLogin.do
// issues one for a tenant, and /kapi/v2/mc/webClient/uploadFile takes a multipart upload with an
// issued token, keeps the file's bytes and fields and answers status true. Every request is kept.
package kd.bos.mc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Every request goes through handle, which adds it to the kept list before parsing its body, so a
 * request whose body fails to parse still appears there. Tokens from both login paths go into one
 * shared set, which the upload path checks against the accesstoken header; upgradeLogin accepts
 * any body. parseMultipart splits the body on the boundary, keeping the last part with a filename
 * as the file and other named parts as text fields. A missing or boundary-less content type leaves
 * no file, so the upload answers status false with a message rather than failing. Unknown paths
 * get a 404 with no body.
 */
public class MCServerStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final Map<String, String> appSecrets;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    /** One request as received: path, headers (lower-case names), fields (JSON body or form) and the uploaded file. */
    public static class Request {
        public final String path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String fileName;
        public byte[] file;

        Request(String path) {
            this.path = path;
        }
    }

    /** Starts the server; appSecrets are the app ids and secrets /api/login.do accepts. */
    public MCServerStandIn(Map<String, String> appSecrets) throws IOException {
        this.appSecrets = appSecrets;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The requests received so far, oldest first. */
    public List<Request> getRequests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath());
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(request);
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (request.path) {
            case "/api/login.do": {
                Map<String, Object> login = JSON.readValue(body, Map.class);
                login.forEach((k, v) -> request.fields.put(k, String.valueOf(v)));
                String secret = appSecrets.get(request.fields.get("appId"));
                boolean ok = secret != null && secret.equals(request.fields.get("appSecuret"));
                answer.put("status", ok);
                answer.put("data", ok ? Map.of("access_token", issueToken()) : null);
                answer.put("message", ok ? "" : "app id or secret is wrong");
                break;
            }
            case "/api/upgradeLogin.do": {
                Map<String, Object> login = JSON.readValue(body, Map.class);
                login.forEach((k, v) -> request.fields.put(k, String.valueOf(v)));
                answer.put("status", true);
                answer.put("data", Map.of("access_token", issueToken()));
                break;
            }
            case "/kapi/v2/mc/webClient/uploadFile": {
                parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, request);
                String problem = !tokens.contains(request.headers.get("accesstoken")) ? "access token is invalid"
                        : request.file == null ? "file is missing"
                        : isBlank(request.fields.get("destPath")) ? "destPath is empty" : null;
                answer.put("status", problem == null);
                answer.put("message", problem == null ? "" : problem);
                break;
            }
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] out = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static void parseMultipart(String contentType, byte[] body, Request request) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim())
                .getBytes(StandardCharsets.UTF_8);
        // the first delimiter has no leading CRLF: search in CRLF + body
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            start += 2;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            int next = indexOf(data, delimiter, headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                request.fileName = fileName;
                request.file = content;
            } else if (name != null) {
                request.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String head, String name) {
        String marker = " " + name + "=\"";
        int at = head.indexOf(marker);
        if (at < 0) {
            marker = ";" + name + "=\"";
            at = head.indexOf(marker);
        }
        return at < 0 ? null : head.substring(at + marker.length(), head.indexOf('"', at + marker.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
