/*
 * Runs a small HTTP server on a loopback port that serves a book stored as a zip file, along with
 * two side routes that stream downloaded media and video files from disk. start opens the archive
 * and the listening socket and returns the base URL. An accept thread passes each connection to a
 * worker pool, where handle reads one request, routes it by path prefix, writes one response and
 * closes the socket. When downloaded audio exists, HTML entries are rewritten so that known remote
 * audio URLs point at local copies, a mapping script is injected, and the result is cached per
 * entry. Byte ranges are handled the same way for zip entries and disk files through parseRange,
 * skipFully and copyLimited.
 */
package com.tallevel.reader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * One instance serves one archive. stop ends it, and no shown code restarts it.
 */
public class BookCacheServer {
    /**
     * Archive path. It is opened once in start as sharedZip and not reopened per request.
     */
    private final File zipFile;
    /**
     * When true, entries ending in .br or .gz are sent with a Content-Encoding header so the
     * browser decompresses them. When false, the same bytes go out with only a MIME type.
     */
    private final boolean unityWebGLMode;
    /**
     * Together with bookId, this enables the /__ppmedia/ route and HTML rewriting. If either is
     * null, both are off.
     */
    private final OfflineMediaManager offlineMediaManager;
    private final String bookId;
    private final OfflineVideoManager offlineVideoManager;
    /**
     * Names the directory that offlineVideoManager serves from. A null or empty value disables the
     * /__ppvideo/ route.
     */
    private final String videoStorageKey;
    /**
     * Held only while building offlineAudioReplacements, so the manifest is loaded by one thread
     * at a time.
     */
    private final Object rewriteLock = new Object();
    /**
     * List of {fromUrl, localUrl} pairs. It is assigned once under rewriteLock and read without
     * the lock, which is why it is volatile. It is never rebuilt, so media downloaded after the
     * first build is not seen by this instance.
     */
    private volatile ArrayList<String[]> offlineAudioReplacements;
    /**
     * Maps an entry name to its rewritten UTF-8 bytes. Entries are never removed, so later
     * requests reuse the first rewrite.
     */
    private final ConcurrentHashMap<String, byte[]> rewrittenTextCache = new ConcurrentHashMap<String, byte[]>();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private ExecutorService pool;
    /**
     * Read by the accept thread on every loop pass. stop clears it before closing the socket.
     */
    private volatile boolean running;
    /**
     * A single ZipFile shared by all workers. stop sets it to null so that later requests get a
     * 500.
     */
    private ZipFile sharedZip;

    /**
     * Serves plain zip entries only: no content encoding and no offline routes.
     */
    public BookCacheServer(File zipFile) {
        this(zipFile, false, null, null, null, null);
    }

    public BookCacheServer(File zipFile, boolean unityWebGLMode) {
        this(zipFile, unityWebGLMode, null, null, null, null);
    }

    public BookCacheServer(File zipFile, boolean unityWebGLMode, OfflineMediaManager offlineMediaManager, String bookId) {
        this(zipFile, unityWebGLMode, offlineMediaManager, bookId, null, null);
    }

    /**
     * Any of the four trailing arguments may be null. Each null disables the feature that needs
     * it, as described on the fields.
     */
    public BookCacheServer(File zipFile, boolean unityWebGLMode, OfflineMediaManager offlineMediaManager, String bookId, OfflineVideoManager offlineVideoManager, String videoStorageKey) {
        this.zipFile = zipFile;
        this.unityWebGLMode = unityWebGLMode;
        this.offlineMediaManager = offlineMediaManager;
        this.bookId = bookId;
        this.offlineVideoManager = offlineVideoManager;
        this.videoStorageKey = videoStorageKey;
    }

    public String start() throws IOException {
        sharedZip = new ZipFile(zipFile);
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        pool = Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors()));
        acceptThread = new Thread(new Runnable() {
            public void run() {
                // accept blocks until a client connects. When stop closes the socket, accept
                // throws, running is already false, and the loop ends quietly.
                while (running) {
                    try {
                        final Socket socket = serverSocket.accept();
                        pool.execute(new Runnable() {
                            public void run() {
                                handle(socket);
                            }
                        });
                    } catch (IOException e) {
                        // Accept failures are printed only while the server is meant to be
                        // running.
                        if (running) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "TalleVelBookCacheServer");
        // A daemon thread does not keep the JVM alive by itself.
        acceptThread.setDaemon(true);
        acceptThread.start();
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void stop() {
        // This is cleared first so the accept thread treats the exception caused by the close
        // below as a shutdown, not an error.
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (pool != null) {
                // shutdownNow interrupts workers and drops connections that are still queued.
                // Those sockets are not closed by handle.
                pool.shutdownNow();
            }
        } catch (Exception ignored) {
        }
        try {
            if (sharedZip != null) {
                sharedZip.close();
            }
        } catch (Exception ignored) {
        }
        // A worker that reads sharedZip after this point answers 500 "Cache server stopped".
        sharedZip = null;
    }

    /**
     * Handles exactly one request per connection. Every response carries Connection: close, and
     * the finally block always closes the socket.
     */
    private void handle(Socket socket) {
        BufferedReader reader = null;
        OutputStream output = null;
        ZipFile zip = null;
        try {
            socket.setTcpNoDelay(true);
            // A 20-second read timeout. A silent client makes readLine throw, and the catch below
            // drops the connection.
            socket.setSoTimeout(20000);
            // Headers are decoded as UTF-8. A request body is never read, since only GET and HEAD
            // are accepted.
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            output = new BufferedOutputStream(socket.getOutputStream(), 131072);

            String requestLine = reader.readLine();
            // An empty first line closes the connection without any response.
            if (requestLine == null || requestLine.length() == 0) {
                return;
            }
            String line;
            String range = null;
            // Reads headers up to the blank line. Only Range is kept, and if it is repeated the
            // last one wins.
            while ((line = reader.readLine()) != null) {
                if (line.length() <= 0) {
                    break;
                }
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("range:")) {
                    // Drops the six characters of "range:" but keeps the value's own case, for
                    // example "bytes=0-99".
                    range = line.substring(6).trim();
                }
            }

            // Splits on single spaces, so "GET /a.js HTTP/1.1" becomes ["GET", "/a.js",
            // "HTTP/1.1"]. Only the first two parts are used.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendText(output, 400, "Bad Request");
                return;
            }
            String method = parts[0].toUpperCase(Locale.US);
            if (!method.equals("GET") && !method.equals("HEAD")) {
                sendText(output, 405, "Method Not Allowed");
                return;
            }

            // The route prefixes are checked before pathToEntry, so these paths are never looked
            // up in the zip.
            if (parts[1] != null && parts[1].startsWith("/__ppmedia/")) {
                serveOfflineMedia(parts[1], method, range, output);
                return;
            }
            if (parts[1] != null && parts[1].startsWith("/__ppvideo/")) {
                serveOfflineVideo(parts[1], method, range, output);
                return;
            }

            // pathToEntry returns null only for paths with parent-directory steps.
            String entryName = pathToEntry(parts[1]);
            if (entryName == null) {
                sendText(output, 403, "Forbidden");
                return;
            }

            // The field is read once into a local, so a concurrent stop setting it to null cannot
            // cause a null dereference later in this request.
            zip = sharedZip;
            if (zip == null) {
                sendText(output, 500, "Cache server stopped");
                return;
            }
            ZipEntry entry = zip.getEntry(entryName);
            // A missing entry falls back to index.html with status 200. For example, "chapter/3"
            // not in the zip serves the app's index page. A missing index.html itself gives 404.
            if (entry == null && !entryName.equals("index.html")) {
                entry = zip.getEntry("index.html");
            }
            if (entry == null || entry.isDirectory()) {
                sendText(output, 404, "Not Found");
                return;
            }

            // HTML is rewritten only for requests without a Range header. A ranged request for a
            // page gets the original archive bytes, so offsets stay consistent.
            if (range == null && shouldRewriteTextEntry(entry.getName())) {
                byte[] rewritten = rewriteTextEntryIfNeeded(zip, entry);
                // null means the rewrite failed or there was nothing to map, and the code falls
                // through to serving the stored bytes unchanged.
                if (rewritten != null) {
                    String mime = mime(entry.getName());
                    StringBuilder rewriteHeaders = new StringBuilder();
                    rewriteHeaders.append("HTTP/1.1 200 OK\r\n");
                    rewriteHeaders.append("Content-Type: ").append(mime).append("\r\n");
                    rewriteHeaders.append("Content-Length: ").append(rewritten.length).append("\r\n");
                    // no-cache, because the rewritten page depends on which media has been
                    // downloaded. Plain entries are marked immutable instead.
                    rewriteHeaders.append("Cache-Control: no-cache\r\n");
                    rewriteHeaders.append("Connection: close\r\n\r\n");
                    output.write(rewriteHeaders.toString().getBytes("UTF-8"));
                    if (!method.equals("HEAD")) {
                        output.write(rewritten);
                    }
                    output.flush();
                    return;
                }
            }

            // getSize is the uncompressed size, and getInputStream yields uncompressed data, so
            // range offsets count uncompressed bytes.
            long size = entry.getSize();
            long start = 0;
            long endInclusive = size - 1;
            boolean partial = false;
            // Empty entries never take the partial path. An unusable Range header silently becomes
            // a full 200 response.
            if (range != null && range.startsWith("bytes=") && size > 0) {
                long[] parsed = parseRange(range, size);
                if (parsed != null) {
                    start = parsed[0];
                    endInclusive = parsed[1];
                    partial = true;
                }
            }
            // For size 1000 and "bytes=200-", start 200 and end 999 give length 800 and
            // "Content-Range: bytes 200-999/1000". For size 0, end -1 is below start 0, so the
            // length is size, which is 0.
            long length = endInclusive >= start ? (endInclusive - start + 1) : size;

            String mime = mime(entry.getName());
            StringBuilder headers = new StringBuilder();
            headers.append("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK").append("\r\n");
            headers.append("Content-Type: ").append(mime).append("\r\n");
            // For "game.wasm.br" in unityWebGLMode, this sends Content-Type application/wasm
            // together with Content-Encoding br.
            String encoding = contentEncoding(entry.getName());
            if (encoding != null) {
                headers.append("Content-Encoding: ").append(encoding).append("\r\n");
            }
            headers.append("Content-Length: ").append(length).append("\r\n");
            headers.append("Accept-Ranges: bytes\r\n");
            headers.append("Cache-Control: public, max-age=31536000, immutable\r\n");
            headers.append("Connection: close\r\n");
            if (partial) {
                headers.append("Content-Range: bytes ").append(start).append('-').append(endInclusive).append('/').append(size).append("\r\n");
            }
            headers.append("\r\n");
            output.write(headers.toString().getBytes("UTF-8"));

            if (!method.equals("HEAD")) {
                InputStream in = zip.getInputStream(entry);
                try {
                    // Skips to the range start in the decompressed stream, then copies exactly
                    // length bytes.
                    skipFully(in, start);
                    copyLimited(in, output, length);
                } finally {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            output.flush();
        } catch (Throwable ignored) {
        } finally {
            // Any Throwable, including a client disconnect or timeout, is swallowed above. Headers
            // may already have gone out, so no error response is attempted. The socket is closed
            // in every case.
            close(socket);
        }
    }

    /**
     * Streams one downloaded media file from bookMediaDir(bookId), with the same range handling as
     * zip entries.
     */
    private void serveOfflineMedia(String rawPath, String method, String range, OutputStream output)
            throws IOException {
        try {
            if (offlineMediaManager == null || bookId == null) {
                sendText(output, 404, "Offline media not available");
                return;
            }

            // Takes the part after the prefix, cuts the query, then decodes it. For example,
            // "/__ppmedia/track%201.mp3?t=5" becomes "track 1.mp3".
            String name = rawPath.substring("/__ppmedia/".length());
            int q = name.indexOf('?');
            if (q >= 0) {
                name = name.substring(0, q);
            }
            name = URLDecoder.decode(name, "UTF-8");
            // The check runs after decoding, so an encoded "%2F" or "%2E%2E" is refused too. Only
            // a single file name directly inside the media directory is accepted.
            if (name.contains("/") || name.contains("\\") || name.contains("..")) {
                sendText(output, 403, "Forbidden");
                return;
            }

            File file = new File(offlineMediaManager.bookMediaDir(bookId), name);
            // Directories and missing files both give 404.
            if (!file.exists() || !file.isFile()) {
                sendText(output, 404, "Offline media file not found");
                return;
            }

            long size = file.length();
            long start = 0;
            long endInclusive = size - 1;
            boolean partial = false;
            if (range != null && range.startsWith("bytes=") && size > 0) {
                long[] parsed = parseRange(range, size);
                if (parsed != null) {
                    start = parsed[0];
                    endInclusive = parsed[1];
                    partial = true;
                }
            }
            long length = endInclusive >= start ? (endInclusive - start + 1) : size;

            StringBuilder headers = new StringBuilder();
            headers.append("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK").append("\r\n");
            headers.append("Content-Type: ").append(mime(name)).append("\r\n");
            headers.append("Content-Length: ").append(length).append("\r\n");
            headers.append("Accept-Ranges: bytes\r\n");
            headers.append("Cache-Control: public, max-age=31536000, immutable\r\n");
            // Any origin may read the response, a header that zip-entry responses do not carry.
            headers.append("Access-Control-Allow-Origin: *\r\n");
            headers.append("Connection: close\r\n");
            if (partial) {
                headers.append("Content-Range: bytes ")
                        .append(start).append('-').append(endInclusive).append('/').append(size)
                        .append("\r\n");
            }
            headers.append("\r\n");
            output.write(headers.toString().getBytes("UTF-8"));

            if (!method.equals("HEAD")) {
                InputStream in = new BufferedInputStream(new FileInputStream(file), 131072);
                try {
                    skipFully(in, start);
                    copyLimited(in, output, length);
                } finally {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            output.flush();
        } catch (Throwable t) {
            // If headers were already written, this error text follows them on the same stream.
            // sendText can itself throw on a broken socket, and that IOException reaches handle,
            // which ignores it.
            sendText(output, 500, "Offline media error");
        }
    }

    /**
     * Works like serveOfflineMedia, but reads from bookVideoDir(videoStorageKey) and takes the
     * content type from videoMime.
     */
    private void serveOfflineVideo(String rawPath, String method, String range, OutputStream output)
            throws IOException {
        try {
            if (offlineVideoManager == null) {
                sendText(output, 404, "Offline video not available");
                return;
            }
            // An empty key is treated like a missing one, so the route never resolves against an
            // unnamed directory.
            if (videoStorageKey == null || videoStorageKey.length() == 0) {
                sendText(output, 404, "Offline video not available");
                return;
            }

            String name = rawPath.substring("/__ppvideo/".length());
            int q = name.indexOf('?');
            if (q >= 0) {
                name = name.substring(0, q);
            }
            name = URLDecoder.decode(name, "UTF-8");
            // As with media, decoding comes first, so encoded separators and ".." are also refused
            // with 403.
            if (name.contains("/") || name.contains("\\") || name.contains("..")) {
                sendText(output, 403, "Forbidden");
                return;
            }

            File file = new File(offlineVideoManager.bookVideoDir(videoStorageKey), name);
            if (!file.exists() || !file.isFile()) {
                sendText(output, 404, "Offline video file not found");
                return;
            }

            long size = file.length();
            long start = 0;
            long endInclusive = size - 1;
            boolean partial = false;
            if (range != null && range.startsWith("bytes=") && size > 0) {
                long[] parsed = parseRange(range, size);
                if (parsed != null) {
                    start = parsed[0];
                    endInclusive = parsed[1];
                    partial = true;
                }
            }
            long length = endInclusive >= start ? (endInclusive - start + 1) : size;

            StringBuilder headers = new StringBuilder();
            headers.append("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK").append("\r\n");
            headers.append("Content-Type: ").append(videoMime(name)).append("\r\n");
            headers.append("Content-Length: ").append(length).append("\r\n");
            headers.append("Accept-Ranges: bytes\r\n");
            headers.append("Cache-Control: public, max-age=31536000, immutable\r\n");
            headers.append("Access-Control-Allow-Origin: *\r\n");
            headers.append("Connection: close\r\n");
            if (partial) {
                headers.append("Content-Range: bytes ")
                        .append(start).append('-').append(endInclusive).append('/').append(size)
                        .append("\r\n");
            }
            headers.append("\r\n");
            output.write(headers.toString().getBytes("UTF-8"));

            if (!method.equals("HEAD")) {
                InputStream in = new BufferedInputStream(new FileInputStream(file), 131072);
                try {
                    skipFully(in, start);
                    copyLimited(in, output, length);
                } finally {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            output.flush();
        } catch (Throwable t) {
            sendText(output, 500, "Offline video error");
        }
    }

    /**
     * Anything not ending in .m4v or .mov, including null or a name without an extension, is
     * reported as video/mp4.
     */
    private static String videoMime(String name) {
        if (name == null) {
            return "video/mp4";
        }
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".m4v")) {
            return "video/x-m4v";
        }
        if (lower.endsWith(".mov")) {
            return "video/quicktime";
        }
        return "video/mp4";
    }

    /**
     * The first call to hasOfflineAudioReplacements builds the replacement list. Only .html and
     * .htm entries qualify, and only when at least one pair exists.
     */
    private boolean shouldRewriteTextEntry(String entryName) {
        if (offlineMediaManager == null || bookId == null || entryName == null) {
            return false;
        }
        if (!hasOfflineAudioReplacements()) {
            return false;
        }
        String lower = entryName.toLowerCase(Locale.US);
        // Compressed assets are served as they are.
        if (lower.endsWith(".br") || lower.endsWith(".gz")) {
            return false;
        }
        return lower.endsWith(".html") || lower.endsWith(".htm");
    }

    private boolean hasOfflineAudioReplacements() {
        ArrayList<String[]> replacements = getOfflineAudioReplacements();
        return replacements != null && !replacements.isEmpty();
    }

    /**
     * Double-checked lazy load: the volatile read skips the lock once the list exists, and the
     * second check inside the lock stops two threads from both loading the manifest. Each
     * downloaded item adds up to two pairs, one for its original URL and one for its resolved URL,
     * both pointing at its local URL.
     */
    private ArrayList<String[]> getOfflineAudioReplacements() {
        ArrayList<String[]> cached = offlineAudioReplacements;
        if (cached != null) {
            return cached;
        }
        synchronized (rewriteLock) {
            if (offlineAudioReplacements != null) {
                return offlineAudioReplacements;
            }
            ArrayList<String[]> replacements = new ArrayList<String[]>();
            try {
                ArrayList<OfflineMediaManager.MediaItem> items = offlineMediaManager.loadManifest(bookId);
                if (items != null) {
                    for (OfflineMediaManager.MediaItem item : items) {
                        // Items not yet downloaded are skipped, so their pages keep the remote
                        // URLs.
                        if (item == null || !offlineMediaManager.isDownloaded(bookId, item)) {
                            continue;
                        }
                        String local = offlineMediaManager.localMediaUrl(item);
                        if (local == null || local.length() == 0) {
                            continue;
                        }
                        if (item.originalUrl != null && item.originalUrl.length() > 0) {
                            replacements.add(new String[] { item.originalUrl, local });
                        }
                        if (item.resolvedUrl != null && item.resolvedUrl.length() > 0) {
                            replacements.add(new String[] { item.resolvedUrl, local });
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // A failure while loading keeps the pairs gathered so far. An empty list is cached as
            // well, so the manifest is not loaded again.
            offlineAudioReplacements = replacements;
            return offlineAudioReplacements;
        }
    }

    /**
     * Returns cached bytes when present. Otherwise it reads the whole entry as UTF-8, applies
     * every pair, injects the bootstrap script into HTML, caches the result and returns it. Any
     * exception returns null.
     */
    private byte[] rewriteTextEntryIfNeeded(ZipFile zip, ZipEntry entry) {
        try {
            String key = entry.getName();
            byte[] cached = rewrittenTextCache.get(key);
            if (cached != null) {
                return cached;
            }
            ArrayList<String[]> replacements = getOfflineAudioReplacements();
            if (replacements == null || replacements.isEmpty()) {
                return null;
            }

            String text;
            InputStream input = zip.getInputStream(entry);
            try {
                text = new String(Utils.readAll(input), "UTF-8");
            } finally {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }

            // A cheap pre-check: if none of these substrings appear, the per-pair URL replacement
            // is skipped, but the bootstrap script is still injected below.
            if (text.indexOf("http") >= 0 || text.indexOf("mediafire") >= 0 || text.indexOf(".mp3") >= 0 || text.indexOf(".m4a") >= 0 || text.indexOf(".wav") >= 0 || text.indexOf(".ogg") >= 0) {
                for (String[] pair : replacements) {
                    if (pair == null || pair.length < 2) {
                        continue;
                    }
                    text = replaceUrlVariants(text, pair[0], pair[1]);
                }
            }

            if (key != null) {
                String lower = key.toLowerCase(Locale.US);
                if (lower.endsWith(".html") || lower.endsWith(".htm")) {
                    text = injectOfflineAudioBootstrap(text, replacements);
                }
            }

            byte[] out = text.getBytes("UTF-8");
            // Two threads that miss the cache at the same time both rewrite the page and both put
            // it. Their output is identical, so whichever write lands last does no harm.
            rewrittenTextCache.put(key, out);
            return out;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds a JSON object from the pairs, where each key is a from-URL and each value is its
     * local URL, then inserts a script that redirects audio requests at run time. Returns the
     * input unchanged on null, on an empty list, on any error, or when the page already contains
     * the marker name, so repeated injection is avoided.
     */
    private String injectOfflineAudioBootstrap(String html, ArrayList<String[]> replacements) {
        try {
            if (html == null || replacements == null || replacements.isEmpty() || html.indexOf("__TalleVelLocalAudioV2766") >= 0) {
                return html;
            }
            StringBuilder map = new StringBuilder();
            map.append("{");
            boolean first = true;
            for (String[] pair : replacements) {
                // Pairs with an empty from-URL are skipped. An empty key would make the script's
                // substring lookup match every URL.
                if (pair == null || pair.length < 2 || pair[0] == null || pair[0].length() == 0 || pair[1] == null) {
                    continue;
                }
                if (!first) {
                    map.append(',');
                }
                first = false;
                // JSONObject.quote escapes quotes and backslashes, so URLs containing them cannot
                // end the script literal.
                map.append(JSONObject.quote(pair[0])).append(':').append(JSONObject.quote(pair[1]));
            }
            map.append("}");
            // The script maps URLs through M and patches window.Audio, setAttribute for
            // src/href/data, the media src setter, window.open, fetch and XMLHttpRequest.open. A
            // capture-phase click listener checks the target and up to 7 ancestors. Video-like
            // URLs are never mapped. A lookup tries an exact normalized key first, then a
            // substring match in either direction; a URL that is empty or ends in '/' (a fragment
            // or root link) is not looked for inside a key. Local audio opened through window.open
            // or a click plays in one hidden audio element instead.
            String script = "<script>(function(){if(window.__TalleVelLocalAudioV2766)return;window.__TalleVelLocalAudioV2766=true;var M=" + map.toString()
                    + ";function c(u){if(!u)return '';u=String(u);try{u=decodeURIComponent(u)}catch(e){}return u.replace(/&amp;/g,'&').split('#')[0];}"
                    + "function s(u){return String(u||'').split('\\\\/').join('/').split(String.fromCharCode(92)).join('/');}"
                    + "function v(u){u=String(u||'').toLowerCase();return u.indexOf('vimeo.com')>=0||u.indexOf('player.vimeo.com')>=0||u.indexOf('.mp4')>=0||u.indexOf('.m3u8')>=0||u.indexOf('.webm')>=0||u.indexOf('.mov')>=0;}"
                    + "function local(u){return String(u||'').indexOf('/__ppmedia/')>=0;}"
                    + "function ms(u){if(!u||v(u))return u;var x=c(s(u));if(M[x])return M[x];for(var k in M){try{var ck=c(s(k));if(x===ck||x.indexOf(ck)>=0||(x&&x.slice(-1)!=='/'&&ck.indexOf(x)>=0))return M[k];}catch(e){}}return u;}"
                    + "function play(u){try{var m=ms(u);if(!local(m))return false;var a=document.getElementById('__pp_hidden_audio_2766');if(!a){a=document.createElement('audio');a.id='__pp_hidden_audio_2766';a.setAttribute('playsinline','');a.setAttribute('webkit-playsinline','');a.style.cssText='position:fixed;left:-9999px;bottom:0;width:1px;height:1px;opacity:.01;';document.documentElement.appendChild(a);}if(a.src!==m){a.src=m;a.load&&a.load();}var p=a.play&&a.play();if(p&&p.catch)p.catch(function(){});return true;}catch(e){return false;}}"
                    + "try{var A=window.Audio;if(A&&!window.__ppA2766){window.__ppA2766=true;window.Audio=function(u){return new A(ms(u));};window.Audio.prototype=A.prototype;}}catch(e){}"
                    + "try{var os=Element.prototype.setAttribute;if(os&&!Element.prototype.__ppSA2766){Element.prototype.__ppSA2766=true;Element.prototype.setAttribute=function(a,u){if(a&&String(a).match(/^(src|href|data)$/i))u=ms(u);return os.call(this,a,u);};}}catch(e){}"
                    + "try{var d=Object.getOwnPropertyDescriptor(HTMLMediaElement.prototype,'src');if(d&&d.set&&!HTMLMediaElement.prototype.__ppSrc2766){HTMLMediaElement.prototype.__ppSrc2766=true;Object.defineProperty(HTMLMediaElement.prototype,'src',{get:d.get,set:function(u){return d.set.call(this,ms(u));}});}}catch(e){}"
                    + "try{var oo=window.open;if(oo&&!window.__ppOpen2766){window.__ppOpen2766=true;window.open=function(u,n,f){var m=ms(u);if(local(m)&&play(m))return null;return oo.call(window,m,n,f);};}}catch(e){}"
                    + "try{var of=window.fetch;if(of&&!window.__ppFetch2766){window.__ppFetch2766=true;window.fetch=function(i,init){try{if(typeof i==='string')i=ms(i);else if(i&&i.url)i=new Request(ms(i.url),i);}catch(e){}return of.call(this,i,init);};}}catch(e){}"
                    + "try{var xo=XMLHttpRequest.prototype.open;if(xo&&!XMLHttpRequest.prototype.__ppX2766){XMLHttpRequest.prototype.__ppX2766=true;XMLHttpRequest.prototype.open=function(a,u){arguments[1]=ms(u);return xo.apply(this,arguments);};}}catch(e){}"
                    + "document.addEventListener('click',function(ev){try{var e=ev.target;for(var i=0;e&&i<8;i++,e=e.parentElement){var u=(e.getAttribute&&(e.getAttribute('href')||e.getAttribute('src')||e.getAttribute('data')))||e.href||e.src||e.data||'';var m=ms(u);if(u&&local(m)&&play(m)){ev.preventDefault();ev.stopPropagation();ev.stopImmediatePropagation&&ev.stopImmediatePropagation();return false;}}}catch(x){}},true);"
                    + "})();</script>";
            // The script goes right after the '>' of the first "<head" tag, otherwise after
            // "<html", otherwise at the very start. For example, "<html><head><title>" becomes
            // "<html><head><script>…</script><title>", so it runs before the page's own head
            // scripts.
            String lower = html.toLowerCase(Locale.US);
            int headIndex = lower.indexOf("<head");
            if (headIndex >= 0) {
                int close = html.indexOf('>', headIndex);
                if (close >= 0) {
                    return html.substring(0, close + 1) + script + html.substring(close + 1);
                }
            }
            int htmlIndex = lower.indexOf("<html");
            if (htmlIndex >= 0) {
                int close = html.indexOf('>', htmlIndex);
                if (close >= 0) {
                    return html.substring(0, close + 1) + script + html.substring(close + 1);
                }
            }
            return script + html;
        } catch (Throwable ignored) {
            return html;
        }
    }

    /**
     * Replaces the URL in the forms it may take in page text: plain, with & as &amp;, with /
     * escaped as \/ for JSON, form-URL-encoded, and percent-encoded with %20 for spaces. For
     * example, "a b/c.mp3" is also matched as "a+b%2Fc.mp3" and "a%20b%2Fc.mp3". The target is
     * encoded the same way. A from value that is blank after trimming changes nothing.
     */
    private String replaceUrlVariants(String text, String from, String to) {
        if (text == null || from == null || from.length() == 0 || to == null) {
            return text;
        }
        String next = text;
        String trimmed = from.trim();
        if (trimmed.length() == 0) {
            return text;
        }
        // The trimmed from-value is matched, but the to-value is used exactly as given. Each step
        // runs on the result of the previous one.
        next = next.replace(trimmed, to);
        // For example, "a.mp3?x=1&y=2" is also found as "a.mp3?x=1&amp;y=2" inside HTML
        // attributes.
        next = next.replace(trimmed.replace("&", "&amp;"), to.replace("&", "&amp;"));
        next = next.replace(trimmed.replace("/", "\\/"), to.replace("/", "\\/"));
        try {
            next = next.replace(URLEncoder.encode(trimmed, "UTF-8"), URLEncoder.encode(to, "UTF-8"));
        } catch (Throwable ignored) {
        }
        try {
            // URLEncoder encodes a space as '+', so this pass covers the %20 spelling of the same
            // URL.
            next = next.replace(URLEncoder.encode(trimmed, "UTF-8").replace("+", "%20"), URLEncoder.encode(to, "UTF-8").replace("+", "%20"));
        } catch (Throwable ignored) {
        }
        return next;
    }

    /**
     * Uses only the first range of a comma-separated list and clamps it to the file size. It
     * returns null for malformed or unsatisfiable input, and callers then send the full 200
     * response. With size 1000: "bytes=-300" gives 700–999, "bytes=500-2000" gives 500–999,
     * "bytes=-5000" gives 0–999, and "bytes=1000-" or "bytes=700-600" give null.
     */
    private long[] parseRange(String range, long size) {
        try {
            // Index 6 skips "bytes=", a prefix that every caller checks before calling.
            String spec = range.substring(6).trim();
            int comma = spec.indexOf(',');
            if (comma >= 0) {
                spec = spec.substring(0, comma).trim();
            }
            int dash = spec.indexOf('-');
            if (dash < 0) {
                return null;
            }

            String a = spec.substring(0, dash).trim();
            String b = spec.substring(dash + 1).trim();
            long start;
            long endInclusive;
            if (a.length() == 0) {
                // A bare "bytes=-" makes parseLong fail on the empty string, which the catch turns
                // into null.
                long suffix = Long.parseLong(b);
                start = Math.max(0, size - suffix);
                endInclusive = size - 1;
            } else {
                start = Long.parseLong(a);
                endInclusive = b.length() == 0 ? (size - 1) : Long.parseLong(b);
            }
            if (start < 0 || start >= size) {
                return null;
            }
            endInclusive = Math.min(endInclusive, size - 1);
            if (endInclusive < start) {
                return null;
            }
            return new long[] { start, endInclusive };
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, or none. When it returns zero, reading one
     * byte either makes progress or detects the end. At the end it stops without error, and
     * copyLimited then writes less than the announced Content-Length.
     */
    private void skipFully(InputStream input, long bytes) throws IOException {
        long left = bytes;
        while (left > 0) {
            long skipped = input.skip(left);
            if (skipped <= 0) {
                int read = input.read();
                if (read == -1) {
                    break;
                }
                skipped = 1;
            }
            left -= skipped;
        }
    }

    /**
     * Strips the query, the fragment and leading slashes, decodes percent escapes, turns
     * backslashes into slashes, and maps an empty path or a path ending in '/' to its index.html.
     * For example, "/" becomes "index.html", "/a/" becomes "a/index.html", and "/my+file.js"
     * becomes "my file.js" because URLDecoder turns '+' into a space.
     */
    private String pathToEntry(String requestPath) throws UnsupportedEncodingException {
        String path = requestPath;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        int hash = path.indexOf('#');
        if (hash >= 0) {
            path = path.substring(0, hash);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Decoding happens before the ".." check, so "/x/%2E%2E/y" decodes to "x/../y" and is
        // refused.
        path = URLDecoder.decode(path, "UTF-8").replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.length() == 0 || path.endsWith("/")) {
            path += "index.html";
        }
        // Returns null when the decoded path contains "../" or is exactly "..". The caller answers
        // 403.
        if (path.contains("../") || path.equals("..") || path.startsWith("../")) {
            return null;
        }
        return path;
    }

    /**
     * The status text is derived only for 400, 403, 404 and 405. Any other code, such as 500, is
     * sent as "Error". The body is the given text, sized in UTF-8 bytes.
     */
    private void sendText(OutputStream output, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        String status = code == 400 ? "Bad Request" : code == 403 ? "Forbidden" : code == 404 ? "Not Found" : code == 405 ? "Method Not Allowed" : "Error";
        output.write(("HTTP/1.1 " + code + " " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        output.write(bytes);
        output.flush();
    }

    /**
     * Only meaningful in unityWebGLMode. For example, "build.data.gz" gives "gzip", and anything
     * else gives null, which means no header.
     */
    private String contentEncoding(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (unityWebGLMode && lower.endsWith(".br")) {
            return "br";
        }
        if (unityWebGLMode && lower.endsWith(".gz")) {
            return "gzip";
        }
        return null;
    }

    /**
     * Checks run in order, and the compressed build suffixes come first, so "app.js.br" is
     * JavaScript. Other compressed names, such as "style.css.gz", fall through to
     * application/octet-stream. ".ppvideo" is served as video/mp4.
     */
    private String mime(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".wasm.br") || lower.endsWith(".wasm.gz") || lower.endsWith(".wasm")) {
            return "application/wasm";
        }
        if (lower.endsWith(".js.br") || lower.endsWith(".js.gz") || lower.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        }
        if (lower.endsWith(".data.br") || lower.endsWith(".data.gz") || lower.endsWith(".data")) {
            return "application/octet-stream";
        }
        if (lower.endsWith(".symbols.json.br") || lower.endsWith(".symbols.json.gz")) {
            return "application/json; charset=utf-8";
        }
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (lower.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".mp4") || lower.endsWith(".ppvideo")) {
            return "video/mp4";
        }
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (lower.endsWith(".woff")) {
            return "font/woff";
        }
        if (lower.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (lower.endsWith(".ttf")) {
            return "font/ttf";
        }
        return "application/octet-stream";
    }

    /**
     * Copies at most the requested number of bytes in 128 KiB chunks. The int cast cannot overflow
     * because the value is capped at the buffer length. It stops early if the stream ends.
     */
    private void copyLimited(InputStream input, OutputStream output, long bytes) throws IOException {
        byte[] buffer = new byte[131072];
        long left = bytes;
        while (left > 0) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read == -1) {
                break;
            }
            output.write(buffer, 0, read);
            left -= read;
        }
    }

    /**
     * Close errors are ignored, since the response has already been written or abandoned.
     */
    private void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
    }
}
