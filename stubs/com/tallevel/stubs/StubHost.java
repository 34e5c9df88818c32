// Stand-in for the publisher's catalog host (and, for the app, its notice server): a small HTTP
// server on 127.0.0.1 that serves the files of one folder as they are, honouring Range requests,
// and answers GET /api/notices from notices.json in that folder. It also stands in for the
// activation server (POST /api/sync-device and /api/license-check): a licence server, so it
// always refuses and issues no licence code. The same files are also served on a second loopback
// address (setting stub.cdnHost, default 127.0.0.2) standing in for the audio CDN, because the
// reader skips book links to 127.0.0.1 and localhost as local addresses.
package com.tallevel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubHost {

    public static final int DEFAULT_PORT = 8770;
    public static final String REFUSAL = "No activation found for this device.";

    private final File root;
    private final HttpServer[] servers = new HttpServer[2];

    public StubHost(File root, int port) throws IOException {
        this.root = root;
        String[] hosts = {"127.0.0.1", System.getProperty("stub.cdnHost", "127.0.0.2")};
        for (int i = 0; i < hosts.length; i++) {
            servers[i] = HttpServer.create(new InetSocketAddress(hosts[i], port), 16);
            servers[i].createContext("/", this::handle);
            servers[i].setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        }
    }

    /** Builds the sample library into target/stub-site and serves it on the port setting. */
    public static StubHost startSample() throws Exception {
        File site = new File("target/stub-site");
        Packer.buildSample(new File("stubs/sample"), site);
        StubHost host = new StubHost(site, Integer.getInteger("stub.port", DEFAULT_PORT));
        for (HttpServer server : host.servers) server.start();
        return host;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    public static void main(String[] args) throws Exception {
        startSample();
        System.out.println("Stub host serving target/stub-site on http://127.0.0.1:" + Integer.getInteger("stub.port", DEFAULT_PORT) + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            if (path.equals("/api/notices")) {
                File notices = new File(root, "notices.json");
                // Without notices.json the answer is a fixed empty notice list.
                send(ex, 200, "application/json", notices.exists() ? Files.readAllBytes(notices.toPath()) : "{\"notices\":[]}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/api/sync-device") || path.equals("/api/license-check")) {
                refuse(ex, path.endsWith("sync-device"));
                return;
            }
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            serveFile(ex, file);
        } finally {
            ex.close();
        }
    }

    private void refuse(HttpExchange ex, boolean sync) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The body is not parsed: any POST whose text contains the quoted word deviceId gets the
        // refusal.
        if (!"POST".equals(ex.getRequestMethod()) || !body.contains("\"deviceId\"")) {
            send(ex, 400, "application/json", "{\"ok\":false,\"error\":\"POST a JSON body with deviceId.\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Both answers are fixed refusals; only serverTime varies, and it is read from this host's
        // clock.
        String answer = sync
                ? "{\"ok\":false,\"blocked\":false,\"error\":\"" + REFUSAL + "\",\"licenses\":[],\"restrictions\":[],\"serverTime\":" + System.currentTimeMillis() + "}"
                : "{\"ok\":false,\"blocked\":false,\"activationFound\":false,\"message\":\"" + REFUSAL + "\",\"serverTime\":" + System.currentTimeMillis() + "}";
        send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, File file) throws IOException {
        long length = file.length();
        long start = 0, end = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] parts = range.substring(6).split("-", 2);
            if (parts[0].isEmpty()) {
                // A suffix range "bytes=-500" on a 2000-byte file gives start 1500 and the default
                // end 1999.
                start = Math.max(0, length - Long.parseLong(parts[1].trim()));
            } else {
                start = Long.parseLong(parts[0].trim());
                if (parts.length > 1 && !parts[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(parts[1].trim()));
            }
            if (start >= length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        long count = end - start + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        // A length of -1 tells HttpServer that no body follows, which is used for HEAD requests
        // and for empty files.
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : (count == 0 ? -1 : count));
        if (head || count == 0) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }
}
