// Stand-in for the photo-analysis service that IamgeActivity's "AI" button talks to: a small
// working replacement on loopback (JDK HttpServer) for runs and tests; not the service's code.
// Login hands out a token, an upload with that token is turned into its grey copy, and the
// result is served at the URL the answer names. The app reaches it through -Danalysis.url.
package com.norretro.ralvator.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class AnalysisServer {
    private final HttpServer server;
    private final String baseUrl;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> results = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile boolean refusingTokens;
    private volatile boolean keepingResults = true;

    /** Starts the server on 127.0.0.1 at the port (0 = any free port). */
    public static AnalysisServer start(int port) throws IOException {
        return new AnalysisServer(port);
    }

    private AnalysisServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/login-store/with-serial", this::login);
        server.createContext("/submit-test-task", this::submit);
        server.createContext("/result/", this::result);
        server.start();
    }

    /** The address to give the app as analysis.url, e.g. http://127.0.0.1:34567 */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The service's side of a refusal: while set, every token (e.g. an expired one) is refused by
     * the upload, which answers without a result_img.
     */
    public void setRefusingTokens(boolean refusing) {
        refusingTokens = refusing;
    }

    /** While cleared, a result is gone (e.g. expired) before it is fetched: its URL answers 404. */
    public void setKeepingResults(boolean keeping) {
        keepingResults = keeping;
    }

    private void login(HttpExchange ex) throws IOException {
        String serial = "";
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals("serial")) {
                serial = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        if (serial.trim().isEmpty()) {
            send(ex, 400, "application/json", json("{\"code\":400,\"msg\":\"serial required\"}"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        send(ex, 200, "application/json", json("{\"data\":{\"token\":\"" + token + "\"}}"));
    }

    private void submit(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (token == null || !tokens.contains(token) || refusingTokens) {
            send(ex, 401, "application/json", json("{\"code\":401,\"msg\":\"unauthorized\"}"));
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        byte[] upload = b < 0 ? null : formPart(body, type.substring(b + 9).replace("\"", ""), "img1");
        BufferedImage image = upload == null ? null : ImageIO.read(new ByteArrayInputStream(upload));
        if (image == null) {
            send(ex, 400, "application/json", json("{\"code\":400,\"msg\":\"img1 is not an image\"}"));
            return;
        }
        BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grey.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(grey, "jpg", jpeg);
        String id = String.valueOf(nextId.getAndIncrement());
        if (keepingResults) {
            results.put(id, jpeg.toByteArray());
        }
        send(ex, 200, "application/json",
                json("{\"data\":{\"result_img\":\"" + baseUrl + "/result/" + id + ".jpg\"}}"));
    }

    private void result(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/result/".length());
        byte[] jpeg = name.endsWith(".jpg") ? results.get(name.substring(0, name.length() - 4)) : null;
        if (jpeg == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/jpeg", jpeg);
    }

    /** The content of the multipart/form-data part with that field name, or null. */
    private static byte[] formPart(byte[] body, String boundary, String field) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + field + "\"")) {
                int from = headersEnd + 4;
                int to = next - 2; // the part ends with CRLF before the next delimiter
                byte[] part = new byte[to - from];
                System.arraycopy(body, from, part, 0, part.length);
                return part;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
