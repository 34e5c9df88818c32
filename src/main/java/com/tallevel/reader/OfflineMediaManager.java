/*
 * Finds audio links inside a book's zip file, records them in a per-book JSON manifest, downloads
 * them into app storage and serves the downloaded files to a WebView by intercepting matching
 * requests. scanBookZip reads the text entries, collects candidate URLs with several regexes,
 * narrows them through a chain of filters and writes the manifest through saveManifest.
 * downloadAll loads that manifest or rebuilds it, resolves each link (fetching a MediaFire page
 * when needed), downloads with retries and saves the manifest again after every item. intercept
 * answers only after prepareRuntimeAudioMap has built the in-memory lookup for the book;
 * saveManifest and resetAvailabilityManifest drop that lookup, so it must be prepared again after
 * any scan or download. Local file names come from a SHA-256 hash of the URL, so the same URL
 * string always gives the same name.
 */
package com.tallevel.reader;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold only the application context, the optional local base URL and the runtime maps;
 * all other per-book state lives on disk under offline_media in the app's files directory.
 */
public class OfflineMediaManager {

    // Manifests written by older scanners are ignored and rescanned.
    private static final int SCANNER_VERSION = 277273;

    private final Context context;
    /**
     * Base for the URLs built by localMediaUrl, stored without trailing slashes; it stays null
     * until setLocalMediaBaseUrl receives a non-null value.
     */
    private String localMediaBaseUrl;

    // Per-book in-memory lookup of downloaded audio, filled by
    // prepareRuntimeAudioMap and used during resource interception so that
    // intercept() never reads the manifest from disk.
    private final Object runtimeLock = new Object();
    /**
     * Keyed by safeId(bookId), so two ids that differ only in characters replaced by '_' share one
     * entry. Each value maps a normalized URL to its item, and in the shown code an inner map is
     * never changed after it is stored, which lets intercept iterate it outside the lock.
     */
    private final HashMap<String, HashMap<String, MediaItem>> runtimeAudioMaps =
            new HashMap<String, HashMap<String, MediaItem>>();

    /**
     * Receives readable status lines. Every call site checks the listener for null first, so
     * callers may pass null to run without progress output.
     */
    public interface ProgressListener {
        void onProgress(String message);
    }

    /**
     * Mutable record for one audio link, shared by manifest JSON, scan results and the runtime
     * map. fileName is the name inside bookMediaDir, downloaded is a cached flag that most readers
     * recompute through isDownloaded, and error holds a short user-facing message that is empty
     * when there is none.
     */
    public static class MediaItem {
        public String originalUrl;
        public String resolvedUrl;
        public String fileName;
        public String type;
        public boolean downloaded;
        public long size;
        public String error;
    }

    public OfflineMediaManager(Context context) {
        // Only getFilesDir is used from the context, and holding the application context keeps a
        // long-lived instance from holding on to an Activity.
        this.context = context.getApplicationContext();
    }

    public void setLocalMediaBaseUrl(String baseUrl) {
        if (baseUrl == null) {
            localMediaBaseUrl = null;
            return;
        }
        // Every trailing slash is stripped so that localMediaUrl can append "/__ppmedia/" without
        // doubling it; for example "base//" becomes "base".
        localMediaBaseUrl = baseUrl.replaceAll("/+$", "");
    }

    public String localMediaUrl(MediaItem item) {
        // Returns null until a base URL has been set. The UTF-8 charset is always present on the
        // platform, so the catch branch that appends the raw name is reached only by unexpected
        // errors.
        if (localMediaBaseUrl == null || item == null || item.fileName == null) return null;
        try {
            return localMediaBaseUrl + "/__ppmedia/" + URLEncoder.encode(item.fileName, "UTF-8");
        } catch (Throwable ignored) {
            return localMediaBaseUrl + "/__ppmedia/" + item.fileName;
        }
    }

    public File bookMediaDir(String bookId) {
        // mkdirs runs on every call and its result is ignored, so even asking for the manifest
        // path creates the book's folder.
        File dir = new File(context.getFilesDir(), "offline_media/" + safeId(bookId));
        dir.mkdirs();
        return dir;
    }

    public File manifestFile(String bookId) {
        return new File(bookMediaDir(bookId), "media_manifest.json");
    }

    /**
     * Counts files that pass isDownloaded right now rather than the stored flags, so deleting a
     * file lowers the count. A missing, outdated or unreadable manifest all produce an empty list
     * and show as Not scanned.
     */
    public String statusText(String bookId) {
        try {
            ArrayList<MediaItem> list = loadManifest(bookId);
            if (list.isEmpty()) return "Offline audio: Not scanned";
            int downloaded = 0;
            for (MediaItem item : list) {
                if (isDownloaded(bookId, item)) downloaded++;
            }
            return "Offline audio: " + downloaded + " / " + list.size() + " downloaded";
        } catch (Throwable t) {
            return "Offline audio: Not ready";
        }
    }

    /**
     * Returns an empty list when the file is missing, cannot be parsed, carries an older
     * scannerVersion or has no media array. An exception inside the loop returns the items
     * collected so far, without normalization.
     */
    public ArrayList<MediaItem> loadManifest(String bookId) {
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        File file = manifestFile(bookId);
        if (!file.exists()) return result;

        try {
            String text = readText(file);
            JSONObject root = new JSONObject(text);
            // A missing scannerVersion reads as 0, so a manifest that lacks the field is treated
            // like an outdated one and triggers a rescan in downloadAll.
            if (root.optInt("scannerVersion", 0) < SCANNER_VERSION) {
                return result;
            }

            JSONArray array = root.optJSONArray("media");
            if (array == null) return result;

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;

                MediaItem item = new MediaItem();
                item.originalUrl = object.optString("originalUrl", "");
                item.resolvedUrl = object.optString("resolvedUrl", "");
                // The type is guessed from the URL only when the key is absent; entries that are
                // not audio are dropped here and never reach callers.
                item.type = object.optString("type", typeFromUrl(item.originalUrl));
                if (!"audio".equals(item.type)) continue;
                // A missing fileName is recomputed from the URL hash, which gives the same name
                // scanBookZip would have assigned to that URL.
                item.fileName = object.optString("fileName", fileNameFor(item.originalUrl, item.type));
                item.size = object.optLong("size", 0L);
                item.downloaded = object.optBoolean("downloaded", false);
                item.error = object.optString("error", "");

                // An entry with an empty originalUrl is skipped even when its resolvedUrl is set.
                if (item.originalUrl.length() > 0) {
                    result.add(item);
                }
            }

            // Loading runs the same sanitizing filter as scanning, so an item stored earlier can
            // disappear on load if the filter now rejects it.
            result = normalizeAudioItemsForBook(result, bookId);
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * True only for a manifest that parses, holds a media array, has scannerVersion at least
     * SCANNER_VERSION and has scanSource equal to decryptedZipCache, which is the value
     * saveManifest always writes.
     */
    public boolean hasReliableAvailabilityScan(String bookId) {
        try {
            File file = manifestFile(bookId);
            if (!file.exists()) return false;
            JSONObject root = new JSONObject(readText(file));
            if (root.optInt("scannerVersion", 0) < SCANNER_VERSION) return false;
            JSONArray array = root.optJSONArray("media");
            String source = root.optString("scanSource", "");
            int version = root.optInt("scannerVersion", 0);
            return array != null && version >= SCANNER_VERSION && "decryptedZipCache".equals(source);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * After the delete, loadManifest returns an empty list and the next downloadAll rescans the
     * book. The runtime map is cleared even when the delete fails, so intercept stops serving
     * entries from the removed manifest.
     */
    public void resetAvailabilityManifest(String bookId) {
        try {
            File file = manifestFile(bookId);
            if (file.exists()) file.delete();
        } catch (Throwable ignored) {
        }
        clearRuntimeAudioMap(bookId);
    }

    /**
     * A result of 0 stands for a missing file, an unreadable one or one without a scannerVersion
     * field.
     */
    public int manifestScannerVersion(String bookId) {
        try {
            File file = manifestFile(bookId);
            if (!file.exists()) return 0;
            JSONObject root = new JSONObject(readText(file));
            return root.optInt("scannerVersion", 0);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public void saveManifest(String bookId, ArrayList<MediaItem> items) throws Exception {
        // Normalization can overwrite originalUrl, type and fileName on the caller's own MediaItem
        // objects, and the saved list can differ from items in order and membership.
        items = normalizeAudioItemsForBook(items, bookId);
        JSONObject root = new JSONObject();
        root.put("format", "TalleVelOfflineAudioManifest");
        root.put("version", 2);
        root.put("scannerVersion", SCANNER_VERSION);
        root.put("scanSource", "decryptedZipCache");
        root.put("scannedAt", System.currentTimeMillis());
        root.put("bookId", bookId);

        JSONArray array = new JSONArray();
        for (MediaItem item : items) {
            if (item == null || !"audio".equals(item.type)) continue;
            JSONObject object = new JSONObject();
            object.put("originalUrl", item.originalUrl == null ? "" : item.originalUrl);
            object.put("resolvedUrl", item.resolvedUrl == null ? "" : item.resolvedUrl);
            object.put("type", item.type == null ? "unknown" : item.type);
            object.put("fileName", item.fileName == null ? fileNameFor(item.originalUrl, item.type) : item.fileName);
            object.put("size", item.size);
            // The stored downloaded flag is recomputed from the disk for each entry instead of
            // copying item.downloaded.
            object.put("downloaded", isDownloaded(bookId, item));
            object.put("error", item.error == null ? "" : item.error);
            array.put(object);
        }
        root.put("media", array);
        root.put("count", array.length());
        Utils.writeText(manifestFile(bookId), root.toString(2));
        // Writing invalidates the runtime lookup, so prepareRuntimeAudioMap must run again before
        // intercept can serve this book.
        clearRuntimeAudioMap(bookId);
    }

    /**
     * Reads every non-directory entry whose lower-cased name ends in a listed text extension,
     * decodes it as UTF-8 and runs five patterns over it. URLs from the config.js entry go to
     * configUrls and all others to allEntryUrls; both sets keep first-seen order and hold each
     * cleaned URL once. The manifest is always overwritten, even when nothing is found.
     */
    public ArrayList<MediaItem> scanBookZip(String bookId, File zipFile, ProgressListener listener) throws Exception {
        if (listener != null) listener.onProgress("Scanning book for audio links...");
        LinkedHashSet<String> configUrls = new LinkedHashSet<String>();
        LinkedHashSet<String> allEntryUrls = new LinkedHashSet<String>();

        // Links found in mobile/javascript/config.js take precedence over
        // links found in the other text files of the book.
        Pattern resourcePattern = Pattern.compile(
                "[\\\"']?resourceContent[\\\"']?\\s*:\\s*\\\"(?<u>https?://[^\\\"<>\\r\\n]+)\\\"",
                Pattern.CASE_INSENSITIVE);
        // Single-quoted form of resourcePattern; both expose the URL as group u, which
        // collectCandidateUrls takes in place of the whole match.
        Pattern resourceSinglePattern = Pattern.compile(
                "[\\\"']?resourceContent[\\\"']?\\s*:\\s*'(?<u>https?://[^'<>\\r\\n]+)'",
                Pattern.CASE_INSENSITIVE);
        // Bare URLs end at quotes, angle brackets, line breaks, whitespace or
        // closing brackets.
        Pattern dqPattern = Pattern.compile("https?://[^\\\"<>\\r\\n]+");
        Pattern sqPattern = Pattern.compile("https?://[^'<>\\r\\n]+");
        Pattern barePattern = Pattern.compile("https?://[^\\s\\\"<>\\)\\]]+");

        int scannedFiles = 0;
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName().toLowerCase(Locale.US);
                if (!name.endsWith(".html") && !name.endsWith(".htm") && !name.endsWith(".js") &&
                        !name.endsWith(".json") && !name.endsWith(".css") && !name.endsWith(".xml")) {
                    continue;
                }

                scannedFiles++;
                // Progress is reported for the first scanned file and then for every tenth one,
                // for example files 1, 10 and 20.
                if ((listener != null) && (scannedFiles == 1 || (scannedFiles % 10) == 0)) {
                    listener.onProgress("Scanning audio links... files checked: " + scannedFiles);
                }

                InputStream in = zip.getInputStream(entry);
                String text;
                try {
                    // Each entry is read fully into memory before matching.
                    byte[] bytes = Utils.readAll(in);
                    text = new String(bytes, StandardCharsets.UTF_8);
                } finally {
                    Utils.closeQuietly(in);
                }

                // isPrimaryAudioConfigEntry receives the name that was already lower-cased above.
                LinkedHashSet<String> target = isPrimaryAudioConfigEntry(name)
                        ? configUrls
                        : allEntryUrls;
                collectCandidateUrls(text, resourcePattern, target, bookId);
                collectCandidateUrls(text, resourceSinglePattern, target, bookId);
                collectCandidateUrls(text, dqPattern, target, bookId);
                collectCandidateUrls(text, sqPattern, target, bookId);
                collectCandidateUrls(text, barePattern, target, bookId);
            }
        } finally {
            zip.close();
        }

        // Fall back to links from the other text files when config.js has none.
        LinkedHashSet<String> urls;
        // Config links win outright: a single URL from config.js discards every link found in the
        // other files.
        if (!configUrls.isEmpty()) {
            urls = configUrls;
        } else {
            urls = allEntryUrls;
        }

        // The filters run in this order: drop unusable links unless that would drop all of them,
        // prefer direct /audio/ links and book-matching folders, repeat that selection with
        // de-duplication by folder and file name, then keep only numbered files when they
        // dominate. Each step returns its input unchanged if it throws.
        urls = keepOnlyUsableAudioUrls(urls);
        urls = preferDirectAudioUrlsWhenPresent(urls, bookId);
        urls = sanitizeAudioUrlSetForBook(urls, bookId);
        urls = filterNumberedAudioSetIfDominant(urls);

        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        for (String url : urls) {
            MediaItem item = new MediaItem();
            item.originalUrl = url;
            // Candidates have already passed isCandidateMediaUrl, so each one contains an audio
            // extension or mediafire.com, is typed audio here and passes saveManifest's audio-only
            // check.
            item.type = typeFromUrl(url);
            item.fileName = fileNameFor(url, item.type);
            item.downloaded = isDownloaded(bookId, item);
            result.add(item);
        }

        // The returned list is the one built here, before saveManifest normalizes its own copy, so
        // it can hold items the saved manifest leaves out.
        saveManifest(bookId, result);
        if (listener != null) {
            listener.onProgress("Scan finished. Found audio links: " + result.size() +
                    (configUrls.isEmpty() ? "" : " from config.js"));
        }
        return result;
    }

    /**
     * Runs item by item on the calling thread with blocking network calls and Thread.sleep, so it
     * cannot run on the Android main thread. A rescan happens when the manifest gives no items or
     * is older than SCANNER_VERSION.
     */
    public ArrayList<MediaItem> downloadAll(String bookId, File zipFile, ProgressListener listener) throws Exception {
        ArrayList<MediaItem> items = loadManifest(bookId);
        if (items.isEmpty() || manifestScannerVersion(bookId) < SCANNER_VERSION) {
            items = scanBookZip(bookId, zipFile, listener);
        }

        if (items.isEmpty()) {
            if (listener != null) listener.onProgress("No audio links were found in this book.");
            return items;
        }

        int current = 0;
        for (MediaItem item : items) {
            current++;
            // Files that already pass validation are skipped without network access, so running
            // this again resumes after the last completed item.
            if (isDownloaded(bookId, item)) {
                item.downloaded = true;
                continue;
            }

            // These copies sit outside the try so the catch can pass them on; buildAudioDiagError
            // only uses the exception from them.
            String originalForDiag = item.originalUrl == null ? "" : item.originalUrl;
            String rawForDiag = cleanupUrl(originalForDiag);
            String rewrittenForDiag = "";
            String resolvedForDiag = "";
            try {
                if (listener != null) listener.onProgress("Downloading offline audios...\nAudio " + current + " / " + items.size());
                rewrittenForDiag = AudioCdnMapper.rewrite(originalForDiag, bookId);
                rewrittenForDiag = cleanupUrl(rewrittenForDiag);
                // The rewritten URL replaces originalUrl and is saved with the item, while
                // fileName is not touched in this loop, so the local file keeps its earlier name.
                item.originalUrl = rewrittenForDiag;
                String resolved = resolveDownloadUrl(rewrittenForDiag, item.type);
                resolvedForDiag = resolved == null ? "" : resolved;
                item.resolvedUrl = resolved;
                File out = localFile(bookId, item);
                // downloadToFile writes to a .tmp sibling and renames it onto out, so out only
                // appears after a transfer has finished.
                downloadToFile(resolved, out, listener, current, items.size());
                item.size = out.length();
                // Validation runs after the rename. A rejected file is deleted so isDownloaded
                // will not count it and the next run retries the item.
                if (!looksLikeMediaFile(out, item)) {
                    try { out.delete(); } catch (Throwable ignored) {}
                    throw new IOException("Downloaded file is not a valid audio file. It may be an HTML page instead of direct audio.");
                }
                item.downloaded = true;
                item.error = "";
                // The manifest is saved after every item, success or failure, so progress survives
                // an interruption; each save also clears the runtime map.
                saveManifest(bookId, items);
            } catch (Throwable t) {
                item.downloaded = false;
                // The catch takes any Throwable, so one failing item never stops the loop; its
                // error text comes from sanitizeError.
                item.error = buildAudioDiagError(current, items.size(), bookId, item, originalForDiag, rawForDiag, rewrittenForDiag, resolvedForDiag, t);
                saveManifest(bookId, items);
            }
        }

        if (listener != null) listener.onProgress("Offline audios downloaded.");
        return items;
    }

    // Reads the manifest once and builds an in-memory lookup of the book's
    // downloaded audio, keyed by original and resolved URL.
    public void prepareRuntimeAudioMap(String bookId) {
        // Only items whose files pass isDownloaded at this moment are indexed. When two items
        // share a key the later one wins, and if anything throws, the previous map for the book,
        // if there is one, stays in place.
        if (bookId == null) return;
        try {
            ArrayList<MediaItem> items = loadManifest(bookId);
            HashMap<String, MediaItem> map = new HashMap<String, MediaItem>();
            for (MediaItem item : items) {
                if (item == null) continue;
                if (!isDownloaded(bookId, item)) continue;
                String originalKey = normalizeForMatch(item.originalUrl);
                String resolvedKey = normalizeForMatch(item.resolvedUrl);
                if (originalKey.length() > 0) map.put(originalKey, item);
                if (resolvedKey.length() > 0) map.put(resolvedKey, item);
            }
            // The map is filled outside the lock and then swapped in under it, so intercept never
            // sees a half-filled map.
            synchronized (runtimeLock) {
                runtimeAudioMaps.put(safeId(bookId), map);
            }
        } catch (Throwable ignored) {
        }
    }

    public void clearRuntimeAudioMap(String bookId) {
        try {
            synchronized (runtimeLock) {
                runtimeAudioMaps.remove(safeId(bookId));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null, letting the WebView load the request normally, when the book has no prepared
     * map, when nothing matches or when any error occurs. An exact key lookup is tried before the
     * substring fallback.
     */
    public WebResourceResponse intercept(String bookId, String requestUrl) {
        if (bookId == null || requestUrl == null) return null;
        try {
            HashMap<String, MediaItem> map;
            synchronized (runtimeLock) {
                map = runtimeAudioMaps.get(safeId(bookId));
            }
            if (map == null || map.isEmpty()) return null;

            String key = normalizeForMatch(requestUrl);
            MediaItem item = map.get(key);
            if (item != null && isDownloaded(bookId, item)) {
                return responseFor(bookId, item);
            }

            // Fallback: accept a key that contains, or is contained in, the
            // requested URL.
            for (Map.Entry<String, MediaItem> entry : map.entrySet()) {
                String itemKey = entry.getKey();
                if (itemKey.length() > 0 && (key.equals(itemKey) || key.indexOf(itemKey) >= 0 || itemKey.indexOf(key) >= 0)) {
                    item = entry.getValue();
                    if (item != null && isDownloaded(bookId, item)) {
                        return responseFor(bookId, item);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns null if the file disappeared after the isDownloaded check, and intercept then hands
     * that null back so the request goes to the network. The encoding is null because the body is
     * binary audio.
     */
    private WebResourceResponse responseFor(String bookId, MediaItem item) throws Exception {
        File file = localFile(bookId, item);
        if (!file.exists()) return null;

        String mime = mimeFor(item.fileName, item.type);
        InputStream stream = new BufferedInputStream(new FileInputStream(file), 128 * 1024);
        return new WebResourceResponse(mime, null, stream);
    }

    /**
     * Reads the file header on every call through looksLikeMediaFile, so the answer reflects the
     * disk and not item.downloaded.
     */
    public boolean isDownloaded(String bookId, MediaItem item) {
        try {
            File file = localFile(bookId, item);
            return file.exists() && file.length() > 0L && looksLikeMediaFile(file, item);
        } catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * Reads at most the first 1024 bytes with a single read call, and every check uses only the
     * bytes that call returned. Any exception while reading counts as valid media.
     */
    public boolean looksLikeMediaFile(File file, MediaItem item) {
        if (file == null || !file.exists() || file.length() <= 0L) return false;
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[(int)Math.min(1024L, file.length())];
            int read = in.read(buffer);
            in.close();
            if (read <= 0) return false;

            // ISO-8859-1 maps each byte to exactly one char, so binary data never fails to decode.
            // Trimming lets an HTML page that starts with blank lines still be caught.
            String text = new String(buffer, 0, read, StandardCharsets.ISO_8859_1).trim();
            String lower = text.toLowerCase(Locale.US);

            // A small HTML page downloaded instead of the audio must not be treated as audio.
            if (lower.startsWith("<!doctype") || lower.startsWith("<html")
                    || lower.startsWith("<?xml") || lower.startsWith("<error")
                    || lower.contains("<html")) {
                // Checked before the signatures, so "<html" anywhere in the bytes read rejects the
                // file even if an audio signature is also present.
                return false;
            }

            // Accept known audio signatures (ID3, RIFF/WAVE, Ogg, ftyp, FLAC,
            // AIFF, MP3 frame sync) before the generic text check below.
            if (hasAudioSignature(buffer, read)) {
                return true;
            }

            // JSON/XML/text error payloads are not valid audio. Unknown binary files
            // start with non-text bytes here and should still be allowed.
            if (lower.startsWith("{") || lower.startsWith("[") || lower.startsWith("<")) {
                // Reached only when no signature matched. Any other first character, including
                // arbitrary binary bytes, is accepted by the return below.
                return false;
            }

            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private boolean hasAudioSignature(byte[] buffer, int read) {
        try {
            // At least four bytes are required so that the four-byte checks below stay in range;
            // the twelve-byte checks test read again. These checks use the raw, untrimmed bytes.
            if (buffer == null || read <= 3) return false;

            // MP3 with ID3 tag.
            if (buffer[0] == 'I' && buffer[1] == 'D' && buffer[2] == '3') return true;

            // M4A/MP4: 'ftyp' box near the beginning.
            for (int i = 0; i < Math.min(read - 3, 64); i++) {
                // The 'ftyp' search covers offsets 0 to 63 or fewer when less was read; with read
                // = 20 the loop stops at i = 16, whose check uses bytes 16 to 19.
                if (buffer[i] == 'f' && buffer[i + 1] == 't' && buffer[i + 2] == 'y' && buffer[i + 3] == 'p') {
                    return true;
                }
            }

            // WAV: RIFF....WAVE
            if (read >= 12 && buffer[0] == 'R' && buffer[1] == 'I' && buffer[2] == 'F' && buffer[3] == 'F'
                    && buffer[8] == 'W' && buffer[9] == 'A' && buffer[10] == 'V' && buffer[11] == 'E') {
                return true;
            }

            // Ogg audio.
            if (buffer[0] == 'O' && buffer[1] == 'g' && buffer[2] == 'g' && buffer[3] == 'S') return true;

            // FLAC audio.
            if (buffer[0] == 'f' && buffer[1] == 'L' && buffer[2] == 'a' && buffer[3] == 'C') return true;

            // AIFF/AIFC: FORM....AIF
            if (read >= 12 && buffer[0] == 'F' && buffer[1] == 'O' && buffer[2] == 'R' && buffer[3] == 'M'
                    && buffer[8] == 'A' && buffer[9] == 'I' && buffer[10] == 'F') {
                return true;
            }

            // MPEG audio frame sync: 0xFF followed by a byte with the top
            // three bits set.
            for (int i = 0; i < Math.min(read - 1, 8); i++) {
                // Only offsets 0 to 7 are tried. The bytes FF FB match because 0xFB & 0xE0 equals
                // 0xE0.
                int b1 = buffer[i] & 0xFF;
                int b2 = buffer[i + 1] & 0xFF;
                if (b1 == 0xFF && (b2 & 0xE0) == 0xE0) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Falls back to the hash-derived name when fileName is blank, so an item lacking that field
     * still maps to the name fileNameFor gives its URL.
     */
    public File localFile(String bookId, MediaItem item) {
        String name = item.fileName;
        if (name == null || name.trim().length() == 0) {
            name = fileNameFor(item.originalUrl, item.type);
        }
        return new File(bookMediaDir(bookId), name);
    }

    private boolean isPrimaryAudioConfigEntry(String entryName) {
        if (entryName == null) return false;
        // The second clause also accepts a config.js deeper below mobile/javascript/, such as
        // x/mobile/javascript/v2/config.js, which the first clause would miss.
        String name = entryName.replace('\\', '/').toLowerCase(Locale.US);
        return name.endsWith("mobile/javascript/config.js")
                || (name.endsWith("/config.js") && name.contains("mobile/javascript/"));
    }

    /**
     * Sends the item URLs through sanitizeAudioUrlSetForBook and rebuilds the list in accepted
     * order, reusing the existing item for each accepted URL, matched by normalizeForMatch, so
     * size, downloaded and error survive. When two items normalize to the same key the later one
     * is kept. On an exception the unfiltered input is returned.
     */
    private ArrayList<MediaItem> normalizeAudioItemsForBook(ArrayList<MediaItem> input, String bookId) {
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        try {
            if (input == null || input.isEmpty()) return result;

            LinkedHashMap<String, MediaItem> byNormalized = new LinkedHashMap<String, MediaItem>();
            LinkedHashSet<String> raw = new LinkedHashSet<String>();
            for (MediaItem item : input) {
                if (item == null || !"audio".equals(item.type)) continue;
                String url = item.originalUrl;
                // resolvedUrl stands in for an empty originalUrl, so an item known only by its
                // resolved link can still pass.
                if (url == null || url.length() == 0) url = item.resolvedUrl;
                if (url == null || url.trim().length() == 0) continue;
                raw.add(url);
                byNormalized.put(normalizeForMatch(url), item);
            }

            LinkedHashSet<String> accepted = sanitizeAudioUrlSetForBook(raw, bookId);
            for (String url : accepted) {
                MediaItem item = byNormalized.get(normalizeForMatch(url));
                if (item == null) {
                    item = new MediaItem();
                    item.originalUrl = url;
                    item.type = typeFromUrl(url);
                    item.fileName = fileNameFor(url, item.type);
                }
                // Writing the accepted URL back keeps originalUrl identical to the string the
                // filter kept.
                item.originalUrl = url;
                if (item.type == null || item.type.length() == 0) item.type = typeFromUrl(url);
                if (item.fileName == null || item.fileName.length() == 0) item.fileName = fileNameFor(url, item.type);
                result.add(item);
            }
        } catch (Throwable ignored) {
            return input == null ? result : input;
        }
        return result;
    }

    /**
     * Performs the same direct and MediaFire selection as preferDirectAudioUrlsWhenPresent and
     * then de-duplicates by folder and file name. Without any direct /audio/ link the whole input
     * goes to de-duplication unchanged.
     */
    private LinkedHashSet<String> sanitizeAudioUrlSetForBook(LinkedHashSet<String> input, String bookId) {
        try {
            if (input == null || input.isEmpty()) return input;

            // When direct /audio/ links exist, keep them together with only the
            // MediaFire links whose file name is not already present directly.
            LinkedHashSet<String> direct = new LinkedHashSet<String>();
            LinkedHashSet<String> mediaFire = new LinkedHashSet<String>();
            for (String url : input) {
                String cleanUrl = cleanupUrl(url);
                String lower = cleanUrl.toLowerCase(Locale.US);
                // A direct link needs an audio extension anywhere in the URL plus an /audio/
                // segment, written plainly or percent-encoded as %2Faudio%2F.
                if (isDirectAudioUrl(lower) && (lower.contains("/audio/") || lower.contains("%2faudio%2f"))) {
                    direct.add(url);
                } else if (lower.contains("mediafire.com")) {
                    mediaFire.add(url);
                }
            }

            LinkedHashSet<String> preferred = direct.isEmpty() ? input : direct;
            if (!direct.isEmpty()) {
                preferred = preferDirectAudioFolderMatchingBook(direct, bookId);
                preferred = keepUnmatchedMediaFire(input, preferred);
            }
            return dedupeAudioUrlsByFileName(preferred);
        } catch (Throwable ignored) {
            return input;
        }
    }

    private LinkedHashSet<String> dedupeAudioUrlsByFileName(LinkedHashSet<String> input) {
        try {
            if (input == null || input.isEmpty()) return input;
            LinkedHashMap<String, String> seen = new LinkedHashMap<String, String>();
            for (String url : input) {
                String base = decodedBaseName(url).toLowerCase(Locale.US);
                // A URL that ends in a slash has no base name; its normalized form is used instead
                // so it does not collapse with other nameless URLs in the same folder.
                if (base.length() == 0) base = normalizeForMatch(url);
                String folder = decodedParentFolder(url).toLowerCase(Locale.US);
                String key = folder + "|" + base;
                if (!seen.containsKey(key)) {
                    seen.put(key, url);
                }
            }
            return new LinkedHashSet<String>(seen.values());
        } catch (Throwable ignored) {
            return input;
        }
    }


    /**
     * Returns the input unchanged when no direct /audio/ link exists, so books whose links are all
     * on MediaFire keep them.
     */
    private LinkedHashSet<String> preferDirectAudioUrlsWhenPresent(LinkedHashSet<String> input, String bookId) {
        try {
            if (input == null || input.isEmpty()) return input;

            LinkedHashSet<String> direct = new LinkedHashSet<String>();
            LinkedHashSet<String> mediaFire = new LinkedHashSet<String>();
            for (String url : input) {
                String cleanUrl = cleanupUrl(url);
                String lower = cleanUrl.toLowerCase(Locale.US);
                if (isDirectAudioUrl(lower) && (lower.contains("/audio/") || lower.contains("%2faudio%2f"))) {
                    direct.add(url);
                } else if (lower.contains("mediafire.com")) {
                    mediaFire.add(url);
                }
            }

            if (direct.isEmpty()) return input;
            direct = preferDirectAudioFolderMatchingBook(direct, bookId);

            // Prefer the direct links, and keep a MediaFire link only when no
            // direct link has the same audio file name.
            return keepUnmatchedMediaFire(input, direct);
        } catch (Throwable ignored) {
            return input;
        }
    }

    /**
     * Scores each parent folder by how many book tokens it contains and keeps the URLs in folders
     * scoring within one of the best. Example: id english_grammar_2 gives tokens english and
     * grammar; folders .../english-grammar/audio, .../grammar/audio and .../math/audio score 2, 1
     * and 0, so the first two are kept. A single URL, no tokens or a best score of 0 returns the
     * input.
     */
    private LinkedHashSet<String> preferDirectAudioFolderMatchingBook(LinkedHashSet<String> direct, String bookId) {
        try {
            if (direct == null || direct.size() <= 1) return direct;
            ArrayList<String> tokens = bookMatchTokens(bookId);
            if (tokens.isEmpty()) return direct;

            LinkedHashMap<String, LinkedHashSet<String>> folders = new LinkedHashMap<String, LinkedHashSet<String>>();
            LinkedHashMap<String, Integer> scores = new LinkedHashMap<String, Integer>();
            for (String url : direct) {
                String folder = decodedParentFolder(url).toLowerCase(Locale.US);
                LinkedHashSet<String> group = folders.get(folder);
                if (group == null) {
                    group = new LinkedHashSet<String>();
                    folders.put(folder, group);
                }
                group.add(url);

                int score = 0;
                for (String token : tokens) {
                    if (folder.contains(token)) score++;
                }
                Integer existing = scores.get(folder);
                if (existing == null || score > existing.intValue()) {
                    scores.put(folder, Integer.valueOf(score));
                }
            }

            int best = 0;
            for (Map.Entry<String, LinkedHashSet<String>> entry : folders.entrySet()) {
                int score = scores.containsKey(entry.getKey()) ? scores.get(entry.getKey()).intValue() : 0;
                if (score > best) best = score;
            }

            if (best <= 0) return direct;

            // Keep every folder whose score is within one token of the best.
            int threshold = best > 1 ? best - 1 : best;
            // With a best score of 1 the threshold stays 1 instead of dropping to 0, so folders
            // matching no token are still excluded.
            LinkedHashSet<String> selectedFolders = new LinkedHashSet<String>();
            for (Map.Entry<String, LinkedHashSet<String>> entry : folders.entrySet()) {
                int score = scores.containsKey(entry.getKey()) ? scores.get(entry.getKey()).intValue() : 0;
                if (score >= threshold) selectedFolders.add(entry.getKey());
            }

            LinkedHashSet<String> selected = new LinkedHashSet<String>();
            for (String url : direct) {
                String folder = decodedParentFolder(url).toLowerCase(Locale.US);
                if (selectedFolders.contains(folder)) {
                    selected.add(url);
                }
            }
            return selected.isEmpty() ? direct : selected;
        } catch (Throwable ignored) {
            return direct;
        }
    }

    /**
     * All or nothing: if no URL is usable the original set is returned instead of an empty one.
     */
    private LinkedHashSet<String> keepOnlyUsableAudioUrls(LinkedHashSet<String> input) {
        try {
            if (input == null || input.isEmpty()) return input;
            LinkedHashSet<String> usable = new LinkedHashSet<String>();
            for (String url : input) {
                if (isUsableAudioUrl(url)) usable.add(url);
            }
            return usable.isEmpty() ? input : usable;
        } catch (Throwable ignored) {
            return input;
        }
    }

    private boolean isUsableAudioUrl(String url) {
        if (url == null) return false;
        try {
            String clean = cleanupUrl(url);
            if (clean.length() == 0) return false;
            String lower = clean.toLowerCase(Locale.US);
            if (!(lower.startsWith("http://") || lower.startsWith("https://"))) return false;
            // Reject URLs without a recognizable audio file name.
            if (audioNameKey(clean).length() == 0) return false;
            // Spaces become %20 the same way safeHttpUrl prepares URLs for openConnection;
            // URI.create only serves to throw on syntax it cannot parse, and its result is
            // discarded.
            URI.create(clean.trim().replace(" ", "%20"));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String audioNameKey(String url) {
        if (url == null) return "";
        try {
            String clean = cleanupUrl(url);
            int q = clean.indexOf('?');
            if (q >= 0) clean = clean.substring(0, q);
            int h = clean.indexOf('#');
            if (h >= 0) clean = clean.substring(0, h);
            // Two passes undo double percent-encoding such as %2520; a failing pass leaves the
            // string unchanged.
            try { clean = URLDecoder.decode(clean, "UTF-8"); } catch (Throwable ignored) {}
            try { clean = URLDecoder.decode(clean, "UTF-8"); } catch (Throwable ignored) {}
            clean = clean.replace('\\', '/');
            String[] parts = clean.split("/");
            String base = "";
            for (int i = parts.length - 1; i >= 0; i--) {
                String part = parts[i] == null ? "" : parts[i].toLowerCase(Locale.US);
                if (part.endsWith(".mp3") || part.endsWith(".m4a") || part.endsWith(".wav") || part.endsWith(".ogg") || part.endsWith(".aac")) {
                    base = part;
                    break;
                }
            }
            if (base.length() == 0) return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < base.length(); i++) {
                char c = base.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Walks the original set in order, keeping each preferred URL and each MediaFire URL whose
     * audio name key is non-empty and not yet covered by a preferred link or an earlier MediaFire
     * link; other URLs are dropped. Example: preferred holds .../audio/01.mp3, and MediaFire links
     * named 01.mp3 and 02.mp3 add only 02.mp3.
     */
    private LinkedHashSet<String> keepUnmatchedMediaFire(LinkedHashSet<String> original, LinkedHashSet<String> preferred) {
        try {
            if (original == null || original.isEmpty()) return preferred;
            if (preferred == null) preferred = new LinkedHashSet<String>();

            LinkedHashSet<String> covered = new LinkedHashSet<String>();
            for (String url : preferred) {
                String base = audioNameKey(url);
                if (base.length() > 0) covered.add(base);
            }

            LinkedHashSet<String> fallback = new LinkedHashSet<String>(covered);
            LinkedHashSet<String> result = new LinkedHashSet<String>();
            for (String url : original) {
                if (preferred.contains(url)) {
                    result.add(url);
                    continue;
                }
                String lower = cleanupUrl(url).toLowerCase(Locale.US);
                if (!lower.contains("mediafire.com")) continue;
                String base = audioNameKey(url);
                if (base.length() == 0 || fallback.contains(base)) continue;
                fallback.add(base);
                result.add(url);
            }
            return result.isEmpty() ? preferred : result;
        } catch (Throwable ignored) {
            return preferred;
        }
    }

    private ArrayList<String> bookMatchTokens(String bookId) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            if (bookId == null) return result;
            String lower = bookId.toLowerCase(Locale.US);
            // Non-alphanumeric runs become spaces before splitting; Student_Book_Level-2_Grammar
            // yields only grammar, because the first three are stop words and 2 is too short.
            lower = lower.replaceAll("[^a-z0-9]+", " ");
            String[] parts = lower.split("\\s+");
            LinkedHashSet<String> unique = new LinkedHashSet<String>();
            for (String p : parts) {
                if (p == null) continue;
                p = p.trim();
                if (p.length() < 4) continue;
                if ("book".equals(p) || "student".equals(p) || "workbook".equals(p) ||
                    "level".equals(p) || "android".equals(p) || "reader".equals(p)) continue;
                if (unique.add(p)) result.add(p);
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Decodes once, unlike audioNameKey, and returns everything before the last slash, scheme and
     * host included; a string with no slash is returned whole.
     */
    private String decodedParentFolder(String url) {
        if (url == null) return "";
        try {
            String clean = cleanupUrl(url);
            int q = clean.indexOf('?');
            if (q >= 0) clean = clean.substring(0, q);
            int h = clean.indexOf('#');
            if (h >= 0) clean = clean.substring(0, h);
            try { clean = URLDecoder.decode(clean, "UTF-8"); } catch (Throwable ignored) {}
            clean = clean.replace('\\', '/');
            int slash = clean.lastIndexOf('/');
            return slash >= 0 ? clean.substring(0, slash) : clean;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Applies only to eight or more URLs. When at least eight base names start with one to three
     * digits and a separator, end in a lower-case mp3, m4a, wav or ogg extension, and at most four
     * URLs fail that test, only the numbered ones are kept. Example: 9 numbered out of 12 passes,
     * since 9 >= 8 and 9 >= 12 - 4.
     */
    private LinkedHashSet<String> filterNumberedAudioSetIfDominant(LinkedHashSet<String> input) {
        try {
            if (input == null || input.size() < 8) return input;
            LinkedHashSet<String> numbered = new LinkedHashSet<String>();
            for (String url : input) {
                String base = decodedBaseName(url);
                if (base.matches("^\\s*\\d{1,3}[\\._\\s-].*\\.(mp3|m4a|wav|ogg)$")) {
                    numbered.add(url);
                }
            }
            if (numbered.size() >= 8 && numbered.size() >= input.size() - 4) {
                return numbered;
            }
            return input;
        } catch (Throwable ignored) {
            return input;
        }
    }

    /**
     * Returns the last path segment without query or fragment, decoded once; if decoding fails the
     * raw segment is returned.
     */
    private String decodedBaseName(String url) {
        String s;
        if (url == null) return "";
        try {
            s = cleanupUrl(url);
            int q = s.indexOf('?');
            if (q >= 0) s = s.substring(0, q);
            int h = s.indexOf('#');
            if (h >= 0) s = s.substring(0, h);
            int slash = s.lastIndexOf('/');
            if (slash >= 0) s = s.substring(slash + 1);
        } catch (Throwable ignored) {
            return "";
        }
        try {
            s = URLDecoder.decode(s, "UTF-8");
        } catch (Throwable ignored) {
        }
        return s;
    }

    private void collectCandidateUrls(String text, Pattern pattern, LinkedHashSet<String> out, String bookId) {
        if (text == null || pattern == null || out == null) return;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // Prefer the named group "u" when the pattern defines it; otherwise
            // fall back to the whole match.
            String url = matcher.group();
            try {
                // group("u") throws IllegalArgumentException for a pattern that has no such group,
                // and the catch then keeps the whole match.
                String named = matcher.group("u");
                if (named != null && named.length() > 0) url = named;
            } catch (Throwable ignored) {
            }
            url = cleanupUrl(url);
            if (isCandidateMediaUrl(url)) {
                out.add(url);
            }
        }
    }

    /**
     * The checks run in order, so the video, playlist, localhost and UI-sound rejections come
     * before the MediaFire acceptance; a mediafire.com link containing .mp4 is therefore rejected.
     */
    private boolean isCandidateMediaUrl(String url) {
        if (url == null) return false;
        String lower = cleanupUrl(url).toLowerCase(Locale.US);

        // Video links are not offline audio candidates.
        if (lower.contains("vimeo.com") || lower.contains("player.vimeo.com") || lower.contains(".mp4")) {
            return false;
        }

        // Streaming playlists are not downloaded either.
        if (lower.contains(".m3u8")) {
            return false;
        }

        // Local addresses and UI sounds are skipped.
        if (lower.startsWith("http://127.0.0.1") || lower.startsWith("https://127.0.0.1")
                || lower.startsWith("http://localhost") || lower.startsWith("https://localhost")) return false;
        if (lower.contains("/mobile/style/") || lower.contains("/style/raw/")) return false;
        if (lower.contains("slidesound") || lower.contains("clicksound") || lower.contains("turnsound")) return false;

        // MediaFire links normally hide their real extension. Treat them as
        // audio candidates; the download step will verify the downloaded file.
        if (lower.contains("mediafire.com")) return true;

        if (lower.contains(".mp3") || lower.contains(".m4a") || lower.contains(".wav") || lower.contains(".ogg")) {
            // Keep direct media links only when they are in audio folders.
            return lower.contains("/audio/") || lower.contains("%2faudio%2f");
        }
        return false;
    }

    private String typeFromUrl(String url) {
        if (url == null) return "unknown";
        String lower = url.toLowerCase(Locale.US);
        // The plain substring audio anywhere, host and query included, also makes a URL audio;
        // anything that is typed unknown is later dropped by loadManifest and saveManifest.
        if (lower.contains(".mp3") || lower.contains(".m4a") || lower.contains(".wav") || lower.contains(".ogg") || lower.contains("audio")) return "audio";
        if (lower.contains("mediafire.com")) return "audio";
        return "unknown";
    }

    /**
     * Direct audio URLs are returned as they are; MediaFire URLs are resolved by fetching their
     * page; anything else fails, and that message matches none of sanitizeError's specific checks,
     * so the stored error becomes "download failed. Please retry.".
     */
    private String resolveDownloadUrl(String url, String type) throws Exception {
        url = cleanupUrl(url);
        String lower = url.toLowerCase(Locale.US);

        if (isDirectAudioUrl(lower)) return url;

        if (!lower.contains("mediafire.com")) {
            throw new IOException("Only audio links are supported for offline download. Videos remain online.");
        }

        String html = fetchText(url);
        String direct = findMediaFireDirect(html);
        if (direct != null && isDirectAudioUrl(direct.toLowerCase(Locale.US))) return direct;
        // Any link found is returned whether or not it has an audio extension; looksLikeMediaFile
        // checks the file after download.
        if (direct != null) return direct;

        // This message contains "direct audio", so sanitizeError turns it into "direct audio link
        // was not found.".
        throw new IOException("MediaFire direct audio download link was not found. Use a direct MP3/M4A/WAV/OGG link if possible.");
    }

    private boolean isDirectAudioUrl(String lowerUrl) {
        return lowerUrl.contains(".mp3") || lowerUrl.contains(".m4a") || lowerUrl.contains(".wav") ||
               lowerUrl.contains(".ogg") || lowerUrl.contains(".aac");
    }

    /**
     * Tries four patterns from most to least specific and returns the first match with entities
     * undone: the downloadButton anchor with id before href, an href to a host starting with
     * download, an href containing both mediafire and download, then any bare URL starting with
     * download.
     */
    private String findMediaFireDirect(String html) {
        if (html == null) return null;
        Matcher m = Pattern.compile("id=[\\\"']downloadButton[\\\"'][^>]*href=[\\\"'](https?://[^\\\"']+)[\\\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (m.find()) return unescapeHtml(m.group(1));

        m = Pattern.compile("href=[\\\"'](https?://download[^\\\"']+)[\\\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (m.find()) return unescapeHtml(m.group(1));

        m = Pattern.compile("href=[\\\"'](https?://[^\\\"']*mediafire[^\\\"']*download[^\\\"']*)[\\\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (m.find()) return unescapeHtml(m.group(1));

        m = Pattern.compile("(https?://download[^\\s\\\"'<>]+)", Pattern.CASE_INSENSITIVE).matcher(html);
        if (m.find()) return unescapeHtml(m.group(1));

        return null;
    }

    private String findVimeoMp4(String text) {
        if (text == null) return null;
        String found = null;
        String normalized = unescapeHtml(text.replace("\\/", "/").replace("\\u0026", "&"));

        // Last plain .mp4 URL in the page wins.
        Matcher inline = Pattern.compile("https?://[^\\\"'<> ]+\\.mp4[^\\\"'<> ]*", Pattern.CASE_INSENSITIVE).matcher(normalized);
        // The loop keeps overwriting found, so the last .mp4 URL in the page is the one used.
        while (inline.find()) {
            String candidate = cleanupVimeoUrl(inline.group());
            if (candidate.length() > 0) found = candidate;
        }
        if (found != null) return found;

        // Otherwise look for JSON "url" fields pointing to an .mp4 file.
        Matcher json = Pattern.compile("\\\\?\\\"url\\\\?\\\"\\s*:\\s*\\\\?\\\"(https?:[^\\\"]+\\.mp4[^\\\"]*)\\\\?\\\"", Pattern.CASE_INSENSITIVE).matcher(text);
        // Runs against the raw text rather than the normalized copy, so the optional backslashes
        // in the pattern can match escaped quotes.
        while (json.find()) {
            String candidate = cleanupVimeoUrl(unescapeHtml(json.group(1).replace("\\/", "/").replace("\\u0026", "&")));
            if (candidate.length() > 0) found = candidate;
        }
        return found;
    }

    private String findVimeoConfigUrl(String text) {
        if (text == null) return null;
        String normalized = text
                .replace("\\/", "/")
                .replace("\\u0026", "&");
        normalized = unescapeHtml(normalized);

        // An inline player config URL wins over a config_url JSON field.
        Matcher configInline = Pattern.compile("https?://player\\.vimeo\\.com/video/[^\\\"'<> ]+/config[^\\\"'<> ]*", Pattern.CASE_INSENSITIVE).matcher(normalized);
        if (configInline.find()) return cleanupVimeoUrl(configInline.group());

        Matcher config = Pattern.compile("\\\"config_url\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"", Pattern.CASE_INSENSITIVE).matcher(normalized);
        if (config.find()) return cleanupVimeoUrl(config.group(1).replace("\\/", "/").replace("\\u0026", "&"));

        return null;
    }

    private String cleanupVimeoUrl(String value) {
        if (value == null) return "";
        value = unescapeHtml(value.replace("\\/", "/").replace("\\u0026", "&"));
        // Characters left by JSON context are stripped repeatedly, so a value ending in .mp4"}],
        // comes out ending in .mp4".
        while (value.endsWith("\\") || value.endsWith("}") || value.endsWith("]") || value.endsWith(",")) {
            value = value.substring(0, value.length() - 1);
        }
        return value.trim();
    }

    private String displayName(MediaItem item, int index) {
        try {
            String s = item.fileName;
            if (s == null || s.trim().length() == 0) s = "audio_" + index;
            // Characters other than letters, digits, dot, underscore, space and dash become '_',
            // and names longer than 70 characters are cut to 70 followed by an ellipsis.
            s = s.replaceAll("[^A-Za-z0-9._ -]", "_");
            if (s.length() > 70) s = s.substring(0, 70) + "...";
            return s;
        } catch (Throwable ignored) {
            return "audio_" + index;
        }
    }

    /**
     * For a timeout on the third item this gives "Audio 3: connection timeout. Please retry.";
     * none of the URL parameters reach the stored message.
     */
    private String buildAudioDiagError(int current, int total, String bookId, MediaItem item, String originalUrl, String rawUrl, String rewrittenUrl, String resolvedUrl, Throwable t) {
        // Only a short message without links is stored.
        return "Audio " + current + ": " + sanitizeError(t);
    }

    private String diagShort(String value) {
        if (value == null) return "";
        // Line breaks become spaces and values longer than 80 characters are cut to 80 followed by
        // an ellipsis.
        value = value.replace("\r", " ").replace("\n", " ");
        if (value.length() > 80) value = value.substring(0, 80) + "...";
        return value;
    }

    private String diagValue(String value) {
        if (value == null) return "";
        value = value.replace("\r", "\\r").replace("\n", "\\n");
        // Line breaks are escaped as literal \r and \n; a 2000-character value keeps its first
        // 1400 characters followed by ...TRUNCATED(2000).
        if (value.length() > 1400) value = value.substring(0, 1400) + "...TRUNCATED(" + value.length() + ")";
        return value;
    }

    /**
     * The checks run top to bottom and the first hit wins, using the exception class name and the
     * lower-cased message. Example: IOException("HTTP 404") from downloadToFileOnce lower-cases to
     * "http 404" and maps to the not-found text.
     */
    private String sanitizeError(Throwable t) {
        if (t == null) return "download failed";
        String name = t.getClass().getSimpleName();
        String msg = t.getMessage() == null ? "" : t.getMessage().toLowerCase(Locale.US);
        if (name.contains("UnknownHost") || msg.contains("unable to resolve host")) return "network/DNS error. Please check the internet connection and retry.";
        if (name.contains("Connect") || msg.contains("failed to connect") || msg.contains("timed out") || msg.contains("timeout")) return "connection timeout. Please retry.";
        if (msg.contains("http 403") || msg.contains("http 401")) return "download permission denied by the audio host.";
        if (msg.contains("http 404")) return "audio file was not found on the audio host.";
        if (msg.contains("not a valid audio") || msg.contains("html page")) return "downloaded page was not an audio file. Use a direct audio link if possible.";
        if (msg.contains("direct audio") || msg.contains("mp3") || msg.contains("m4a") || msg.contains("wav") || msg.contains("ogg")) return "direct audio link was not found.";
        return "download failed. Please retry.";
    }

    // Download audio with up to three attempts and a growing delay between them.
    private void downloadToFile(String url, File out, ProgressListener listener, int current, int total) throws Exception {
        // The wait is 1200 ms times the attempt number and also runs after the third failure, so
        // an item that always fails sleeps 1.2 + 2.4 + 3.6 = 7.2 s in total. An interrupt during
        // the wait restores the flag and ends the retries by rethrowing.
        Throwable last = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                downloadToFileOnce(url, out, listener, current, total, attempt);
                return;
            } catch (Throwable t) {
                last = t;
                if (listener != null && attempt < 3) {
                    listener.onProgress("Retrying audio " + current + " / " + total + "...\nAttempt " + (attempt + 1) + " of 3\nLinks are hidden for privacy.");
                }
                try {
                    Thread.sleep(1200L * attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw ie;
                }
            }
        }
        // The last failure is rethrown as it is; a Throwable that is not an Exception, such as an
        // Error, is replaced by a generic IOException.
        if (last instanceof Exception) throw (Exception) last;
        throw new IOException("download failed");
    }

    private void downloadToFileOnce(String url, File out, ProgressListener listener, int current, int total, int attempt) throws Exception {
        HttpURLConnection conn = openConnection(url);
        int code = conn.getResponseCode();
        int redirects = 0;
        // openConnection already enables automatic redirects, so this loop only sees the 3xx
        // responses the platform does not follow itself, such as a switch between http and https.
        // Relative Location values are resolved against the current URL, and after five hops a
        // remaining 3xx fails the status check below as an HTTP error.
        while (code >= 300 && code < 400 && redirects < 5) {
            String loc = conn.getHeaderField("Location");
            conn.disconnect();
            if (loc == null) throw new IOException("Redirect without Location");
            url = new URL(new URL(url), loc).toString();
            conn = openConnection(url);
            code = conn.getResponseCode();
            redirects++;
        }
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }

        Utils.ensureDir(out.getParentFile());
        // Writing to a .tmp sibling and renaming after the streams close means out never holds a
        // partial transfer.
        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
        BufferedInputStream in = null;
        OutputStream os = null;
        try {
            in = new BufferedInputStream(conn.getInputStream(), 128 * 1024);
            os = new BufferedOutputStream(new FileOutputStream(tmp), 128 * 1024);
            byte[] buf = new byte[128 * 1024];
            int n;
            long downloaded = 0L;
            // getContentLength returns -1 when the length is unknown, which switches the text
            // below to downloaded-only and drops the percentage.
            long contentLength = conn.getContentLength();
            long last = 0;
            long start = System.currentTimeMillis();
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
                downloaded += n;
                long now = System.currentTimeMillis();
                // Messages are throttled to one per 800 ms; last starts at 0, so the first chunk
                // reports at once.
                if (listener != null && now - last > 800) {
                    last = now;
                    long elapsed = Math.max(1L, now - start);
                    long kb = (downloaded / 1024L);
                    // Speed is kilobytes so far times 1000 over elapsed milliseconds, so 2048 KB
                    // after 4000 ms gives 512 KB/s; elapsed is at least 1, which avoids dividing
                    // by zero.
                    long speed = (kb * 1000L) / elapsed;
                    String download = contentLength > 0
                            ? "Downloaded: " + (downloaded / (1024 * 1024)) + " MB of " + (contentLength / (1024 * 1024)) + " MB"
                            : "Downloaded: " + (downloaded / (1024 * 1024)) + " MB";
                    // The percentage is capped at 99, so a 5 MB file still shows 99% after its
                    // last chunk.
                    String percent = contentLength > 0
                            ? "\nFile progress: " + (int)Math.min(99L, (downloaded * 100L) / Math.max(1L, contentLength)) + "%"
                            : "";
                    listener.onProgress("Downloading audio " + current + " / " + total + "\n" +
                            "Attempt: " + attempt + " / 3\n" + download + percent +
                            "\nSpeed: " + speed + " KB/s\nLinks are hidden for privacy.");
                }
            }
            os.flush();
        } finally {
            Utils.closeQuietly(in);
            Utils.closeQuietly(os);
            conn.disconnect();
        }

        // out is removed before the rename; if renameTo then fails, the .tmp file remains and an
        // IOException is thrown.
        if (out.exists()) out.delete();
        if (!tmp.renameTo(out)) {
            throw new IOException("Cannot save media file.");
        }
    }

    /**
     * Timeouts are 20 s for connecting and 45 s for each read. The Accept header includes HTML as
     * well as audio because the same connection fetches MediaFire pages.
     */
    private HttpURLConnection openConnection(String rawUrl) throws Exception {
        URL url = new URL(safeHttpUrl(rawUrl));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(45000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 TalleVelReader OfflineAudio");
        conn.setRequestProperty("Accept", "text/html,application/json,audio/*,*/*;q=0.8");
        return conn;
    }

    /**
     * Unlike downloadToFileOnce there is no manual redirect loop, so a 3xx the platform leaves in
     * place fails as an HTTP error. The whole body is read into memory and decoded as UTF-8.
     */
    private String fetchText(String rawUrl) throws Exception {
        HttpURLConnection conn = openConnection(rawUrl);
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        InputStream in = conn.getInputStream();
        try {
            return new String(Utils.readAll(in), StandardCharsets.UTF_8);
        } finally {
            Utils.closeQuietly(in);
            conn.disconnect();
        }
    }

    private String safeHttpUrl(String url) throws Exception {
        if (url == null) return "";
        // Only spaces are percent-encoded; other characters go to new URL as they are, and the
        // empty string returned for null is rejected there because it has no protocol.
        return url.trim().replace(" ", "%20");
    }

    private String cleanupUrl(String url) {
        if (url == null) return "";
        url = unescapeHtml(url.replace("\\/", "/").trim());
        url = stripToFirstHttpUrl(url);
        url = trimAfterAudioExtension(url);
        while (url.endsWith(".") || url.endsWith(",") || url.endsWith(";") || url.endsWith(":") || url.endsWith("\\")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.trim();
    }

    private String stripToFirstHttpUrl(String value) {
        try {
            if (value == null) return "";
            String lower = value.toLowerCase(Locale.US);
            int https = lower.indexOf("https://");
            int http = lower.indexOf("http://");
            int pos;
            // The earlier of the two schemes wins. When only one is present, max picks it because
            // the other is -1; when neither is present pos is -1 and nothing is cut, and a string
            // already starting with a scheme has pos 0 and is also left as is.
            if (https >= 0 && http >= 0) pos = Math.min(https, http);
            else pos = Math.max(https, http);
            if (pos > 0) value = value.substring(pos);
            while (value.startsWith("\"") || value.startsWith("'") || value.startsWith("\\\"")) {
                value = value.substring(1);
            }
            return value;
        } catch (Throwable ignored) {
            return value;
        }
    }

    private String trimAfterAudioExtension(String value) {
        try {
            if (value == null || value.length() == 0) return value == null ? "" : value;
            // The lazy prefix stops at the first audio extension followed by a backslash, quote,
            // whitespace, comma, brace, bracket or the end. An extension followed by '?' or '/'
            // does not end the match, so a.mp3?x=1 is returned unchanged with its query.
            Matcher m = Pattern.compile("(?i)^(.*?\\.(?:mp3|m4a|wav|ogg|aac))(?:[\\\\\"'\\s,}\\]]|$).*").matcher(value);
            if (m.matches()) return m.group(1);
            return value;
        } catch (Throwable ignored) {
            return value;
        }
    }

    /**
     * The fragment is dropped before cleanup, so a.mp3#t=10 and a.mp3 share a key, while the query
     * string and letter case stay part of it.
     */
    private String normalizeForMatch(String url) {
        if (url == null) return "";
        int hash = url.indexOf('#');
        if (hash >= 0) url = url.substring(0, hash);
        return cleanupUrl(url);
    }

    /**
     * The extension comes from the first matching substring, checked in the order mp3, m4a, wav,
     * ogg. An audio item with none of them still gets mp3 and only other types get bin, so a URL
     * containing .m4a is named with 64 hex characters followed by .m4a.
     */
    private String fileNameFor(String url, String type) {
        String lower = url == null ? "" : url.toLowerCase(Locale.US);
        String ext = "mp3";
        if (lower.contains(".mp3")) ext = "mp3";
        else if (lower.contains(".m4a")) ext = "m4a";
        else if (lower.contains(".wav")) ext = "wav";
        else if (lower.contains(".ogg")) ext = "ogg";
        else if (!"audio".equals(type)) ext = "bin";
        return sha256(url == null ? String.valueOf(System.nanoTime()) : url) + "." + ext;
    }

    /**
     * Decided by the stored file name's extension, which fileNameFor chose; audio items whose
     * names have none of these extensions are served as audio/mpeg.
     */
    private String mimeFor(String name, String type) {
        String lower = name == null ? "" : name.toLowerCase(Locale.US);
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if ("audio".equals(type)) return "audio/mpeg";
        return "application/octet-stream";
    }

    private boolean isPageUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.US);
        // Returns true for MediaFire and Vimeo hosts, whose URLs point to pages rather than to
        // media files.
        return lower.contains("mediafire.com") ||
               lower.contains("vimeo.com") ||
               lower.contains("player.vimeo.com");
    }

    private String safeId(String value) {
        if (value == null) return "unknown";
        // Every character outside letters, digits, '_', '.' and '-' becomes '_', so My Book/2
        // becomes My_Book_2; a null id maps to unknown, which all null ids share.
        return value.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private String readText(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return new String(Utils.readAll(in), StandardCharsets.UTF_8);
        } finally {
            Utils.closeQuietly(in);
        }
    }

    private String sha256(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each byte is formatted as two lower-case hex digits, giving 64 characters for
            // SHA-256; if the digest cannot be created the absolute String hash code is used
            // instead.
            for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Throwable t) {
            return String.valueOf(Math.abs(value.hashCode()));
        }
    }

    private String unescapeHtml(String value) {
        if (value == null) return "";
        // Only these four sequences are handled, in this order; &amp; is undone first, so
        // &amp;quot; ends up as a double quote.
        return value
                .replace("&amp;", "&")
                .replace("\\u0026", "&")
                .replace("&quot;", "\"")
                .replace("&#39;", "'");
    }
}
