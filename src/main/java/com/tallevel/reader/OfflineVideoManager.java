/*
 * Keeps offline copies of videos for each storage key (a book id or a pack id), and lets the
 * reader play them instead of the online player. Videos arrive one at a time from catalog URLs
 * (downloadAll) or as a whole pack: either a zip with manifest.json or a protected pack read by
 * ProtectedVideoPack2Reader. Each one is checked, encrypted at rest as a .ppvenc file and listed
 * in a per-key JSON manifest. prepareRuntimeVideoMap turns a manifest into a static in-memory
 * lookup map, which intercept, launchNativeForVimeoId and hasDownloadedVimeo consult. A match is
 * decrypted into a cache file and opened in OfflineVideoPlayerActivity on the main thread.
 * saveManifest drops the key's map, so the map must be prepared again after any change, and the
 * map, the internet cache and the launch stamp are static, so all instances share them.
 */
package com.tallevel.reader;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineVideoManager {
    /**
     * hasRealInternetConnection reuses its last answer for this many milliseconds (15 s), whether
     * it was true or false, so repeated checks within that window open no socket.
     */
    private static final long INTERNET_CHECK_CACHE_MS = 15000L;

    /**
     * Guards runtimeVideoMaps; each get, put and remove on it happens inside
     * synchronized(runtimeLock). Each inner map is fully built before it is put and is never
     * changed afterwards, so callers read a fetched inner map outside the lock.
     */
    private static final Object runtimeLock = new Object();
    /**
     * Outer key is safeId(storageKey); inner keys come from addKeys (Vimeo id forms and normalized
     * source URLs) and point to downloaded VideoAsset entries.
     */
    private static final HashMap<String, HashMap<String, VideoAsset>> runtimeVideoMaps = new HashMap<String, HashMap<String, VideoAsset>>();
    /**
     * Time of the last connectivity check and its result; volatile and static so every instance
     * and thread sees the latest cached answer.
     */
    private static volatile long lastInternetCheckAt = 0L;
    private static volatile boolean lastInternetReachable = false;
    // Header written at the start of every at-rest encrypted video file.
    private static final byte[] ENC_MAGIC = new byte[]{'P','P','V','E','N','C','1','\n'};
    /**
     * Stamp and storage-key:file-name key of the last native player launch, used by
     * launchNativeOfflinePlayer to drop a repeat within 2500 ms.
     */
    private static volatile long lastNativeLaunchAt = 0L;
    private static volatile String lastNativeLaunchKey = "";

    /**
     * Holds the application context rather than the one passed in, so a long-lived manager keeps
     * no Activity alive; it is also used to start the player activity from the main thread.
     */
    private final Context context;
    private final OfflineMediaManager sharedMedia;
    private final MediaDiagnostic videoDiagnostic;
    private String localMediaBaseUrl = "";

    public OfflineVideoManager(Context context) {
        this.context = context.getApplicationContext();
        this.sharedMedia = new OfflineMediaManager(this.context);
        this.videoDiagnostic = new MediaDiagnostic(this.context, "offline-video");
    }

    /**
     * Writes a diagnostic line with the phase prefixed by "VIDEO_"; every failure is swallowed so
     * logging can never stop an extraction or download.
     */
    private void vlog(String phase, String message){
        try { videoDiagnostic.log("VIDEO_" + phase, message == null ? "" : message); } catch (Throwable ignored) {}
    }

    /**
     * Log-friendly form "ClassName: message" with line breaks flattened and the message cut to 500
     * characters; a blank message is replaced by the class name.
     */
    private static String briefError(Throwable t){
        if (t == null) return "unknown";
        String msg = t.getMessage();
        if (msg == null || msg.trim().length() == 0) msg = t.getClass().getSimpleName();
        msg = msg.replace('\r',' ').replace('\n',' ').trim();
        if (msg.length() > 500) msg = msg.substring(0,500);
        return t.getClass().getSimpleName() + ": " + msg;
    }

    public void setLocalMediaBaseUrl(String localMediaBaseUrl) {
        // Trailing slashes are stripped so localVideoUrl can append "/__ppvideo/..." without
        // doubling them, e.g. "abc//" becomes "abc"; null becomes empty.
        this.localMediaBaseUrl = localMediaBaseUrl == null ? "" : localMediaBaseUrl.replaceAll("/+$", "");
    }

    /**
     * All files for a storage key (encrypted videos, legacy plain copies, the manifest) live in
     * this one directory, which extraction and deleteVideoStorage wipe recursively.
     */
    public File bookVideoDir(String bookId) {
        return sharedMedia.bookMediaDir(bookId);
    }

    public File manifestFile(String bookId) {
        return new File(bookVideoDir(bookId), "offline_video_manifest.json");
    }

    /**
     * Makes a string usable as a file name or map key: it trims, then replaces each run of
     * characters outside letters, digits, underscore, dot and hyphen with one underscore. "Lesson
     * 1: Intro" becomes "Lesson_1_Intro"; null or a blank string gives "item", so the result is
     * never empty.
     */
    private static String safeId(String s) {
        if (s == null) return "item";
        s = s.trim().replaceAll("[^A-Za-z0-9_.-]+", "_");
        return s.length() == 0 ? "item" : s;
    }

    /**
     * Drops any query and fragment, turns backslashes into slashes and keeps the last path
     * segment; "videos\\a b.mp4?x=1#t" gives "a b.mp4". Null gives an empty string.
     */
    private static String baseName(String s) {
        if (s == null) return "";
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        int h = s.indexOf('#');
        if (h >= 0) s = s.substring(0, h);
        s = s.replace('\\', '/');
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        return s;
    }

    /**
     * Takes the base name of fileName, or of path when fileName is empty. With no name at all it
     * uses videoId, then vimeoId, plus ".mp4". Any extension other than .mp4, .m4v, .mov or
     * .ppvideo gets ".mp4" appended, so path "videos/clip.webm" gives "clip.webm.mp4". The result
     * is passed through safeId last.
     */
    private static String plainLocalFileName(VideoAsset video) {
        String name = baseName(video.fileName != null && video.fileName.length() > 0 ? video.fileName : video.path);
        if (name.length() == 0) name = safeId(video.videoId.length() > 0 ? video.videoId : video.vimeoId) + ".mp4";
        if (!name.toLowerCase(Locale.US).endsWith(".mp4") && !name.toLowerCase(Locale.US).endsWith(".m4v") && !name.toLowerCase(Locale.US).endsWith(".mov") && !name.toLowerCase(Locale.US).endsWith(".ppvideo")) {
            name = name + ".mp4";
        }
        return safeId(name);
    }

    /**
     * The encrypted copy keeps the plain name plus ".ppvenc", so both copies of one video sit side
     * by side and migrateLegacyPlainFileToEncrypted can find one from the other.
     */
    private static String encryptedLocalFileName(VideoAsset video) {
        return plainLocalFileName(video) + ".ppvenc";
    }

    /**
     * The plain name is what the manifest stores and what localVideoUrl encodes, even when the
     * file on disk is the encrypted one.
     */
    private static String localFileName(VideoAsset video) {
        return plainLocalFileName(video);
    }

    /**
     * A non-blank pack id wins over the book id; a null book id falls back to "videos". Both pass
     * through safeId.
     */
    public String storageKeyFor(String bookId, OnlineLibraryClient.VideoPackItem pack) {
        if (pack != null && pack.packId != null && pack.packId.trim().length() > 0) {
            return safeId(pack.packId.trim());
        }
        return safeId(bookId == null ? "videos" : bookId);
    }

    private File encryptedLocalFile(String bookId, VideoAsset video) {
        return new File(bookVideoDir(bookId), encryptedLocalFileName(video));
    }

    private File legacyPlainLocalFile(String bookId, VideoAsset video) {
        return new File(bookVideoDir(bookId), plainLocalFileName(video));
    }

    /**
     * Prefers the encrypted copy. Otherwise it returns the legacy plain path, which may not exist,
     * so callers still check existence.
     */
    public File localFile(String bookId, VideoAsset video) {
        File encrypted = encryptedLocalFile(bookId, video);
        if (encrypted.exists()) return encrypted;
        return legacyPlainLocalFile(bookId, video);
    }

    /**
     * An encrypted copy counts only if it is longer than header + 32 bytes and starts with the
     * header. The file is header, 16-byte IV, then ciphertext in 16-byte blocks, so this needs at
     * least two cipher blocks, which means 16 or more plain bytes. A legacy plain copy counts when
     * it is non-empty and passes looksLikeVideoFile. Any error reads as not downloaded.
     */
    public boolean isDownloaded(String bookId, VideoAsset video) {
        try {
            File encrypted = encryptedLocalFile(bookId, video);
            if (encrypted.exists() && encrypted.length() > (ENC_MAGIC.length + 32) && isEncryptedFile(encrypted)) return true;
            File legacy = legacyPlainLocalFile(bookId, video);
            if (legacy.exists() && legacy.length() > 0 && looksLikeVideoFile(legacy)) return true;
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Counts catalog items whose converted asset is on disk; null items are skipped and a null or
     * empty list gives 0.
     */
    public int countDownloaded(String bookId, ArrayList<OnlineLibraryClient.VideoItem> videos) {
        int count = 0;
        if (videos == null || videos.isEmpty()) return 0;
        for (OnlineLibraryClient.VideoItem video : videos) {
            if (video != null && isDownloaded(bookId, fromCatalog(video))) count++;
        }
        return count;
    }

    /**
     * With no pack or no video list in it, the count comes from the local manifest. Otherwise only
     * the deduplicated list from validPackVideos is counted, so it can be compared directly with
     * totalPackVideos.
     */
    public int countPackDownloaded(String bookId, OnlineLibraryClient.VideoPackItem pack) {
        int count = 0;
        if (pack == null || pack.videos == null || pack.videos.isEmpty()) {
            ArrayList<VideoAsset> manifest = loadManifest(bookId);
            for (VideoAsset v : manifest) if (isDownloaded(bookId, v)) count++;
            return count;
        }
        for (OnlineLibraryClient.VideoItem video : validPackVideos(pack)) {
            if (video != null && isDownloaded(bookId, fromCatalog(video))) count++;
        }
        return count;
    }

    public int totalPackVideos(OnlineLibraryClient.VideoPackItem pack) {
        if (pack == null) return 0;
        return validPackVideos(pack).size();
    }

    /**
     * Keeps the order of first occurrence and drops duplicates. The key is "vimeo:" plus the
     * digits of vimeoId (or the id parsed from sourceUrl), or else the trimmed downloadUrl. Ids of
     * 1 to 5 digits, such as "12345", are skipped, as are items with neither an id nor a URL. On
     * an unexpected error the list built so far is returned.
     */
    private ArrayList<OnlineLibraryClient.VideoItem> validPackVideos(OnlineLibraryClient.VideoPackItem pack) {
        ArrayList<OnlineLibraryClient.VideoItem> out = new ArrayList<OnlineLibraryClient.VideoItem>();
        try {
            if (pack == null || pack.videos == null) return out;
            LinkedHashSet<String> keys = new LinkedHashSet<String>();
            for (OnlineLibraryClient.VideoItem video : pack.videos) {
                if (video == null) continue;
                String id = (video.vimeoId == null ? "" : video.vimeoId.replaceAll("[^0-9]", ""));
                if (id.length() == 0) id = extractVimeoId(video.sourceUrl);
                if (id.length() > 0 && id.length() < 6) continue;
                String key = id.length() > 0 ? ("vimeo:" + id) : (video.downloadUrl == null ? "" : video.downloadUrl.trim());
                if (key.length() == 0) continue;
                if (keys.contains(key)) continue;
                keys.add(key);
                out.add(video);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * A pack with no valid videos is never reported as downloaded.
     */
    public boolean isPackDownloaded(String bookId, OnlineLibraryClient.VideoPackItem pack) {
        int total = totalPackVideos(pack);
        return total > 0 && countPackDownloaded(bookId, pack) >= total;
    }

    /**
     * Reads up to the first 512 bytes and rejects text that starts with or contains an HTML tag,
     * such as an error page saved instead of the video. Otherwise it accepts any file whose head
     * contains "ftyp" or whose name ends in a video extension. Download and import temp files end
     * in ".mp4", so for them any non-HTML file of 16 or more bytes passes.
     */
    private boolean looksLikeVideoFile(File file) {
        if (file == null || !file.exists() || file.length() < 16) return false;
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[(int)Math.min(512, file.length())];
            int read = in.read(buf);
            in.close();
            if (read <= 0) return false;
            String head = new String(buf, 0, read, StandardCharsets.ISO_8859_1).toLowerCase(Locale.US);
            if (head.trim().startsWith("<!doctype") || head.trim().startsWith("<html") || head.contains("<html")) return false;
            return head.contains("ftyp") || file.getName().toLowerCase(Locale.US).endsWith(".mp4") || file.getName().toLowerCase(Locale.US).endsWith(".m4v") || file.getName().toLowerCase(Locale.US).endsWith(".mov") || file.getName().toLowerCase(Locale.US).endsWith(".ppvideo");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Byte-array form of the same test, but stricter: only a head containing "ftyp" passes, with
     * no acceptance by name.
     */
    private boolean looksLikeVideoBytes(byte[] data) {
        if (data == null || data.length < 16) return false;
        String head = new String(data, 0, Math.min(512, data.length), StandardCharsets.ISO_8859_1).toLowerCase(Locale.US);
        if (head.trim().startsWith("<!doctype") || head.trim().startsWith("<html") || head.contains("<html")) return false;
        return head.contains("ftyp");
    }

    /**
     * Turns null strings into empty ones and trims them, defaults the MIME type to video/mp4 and
     * parses vimeoId from sourceUrl when it is missing. videoId falls back to vimeoId, then to
     * safeId(title), which gives "item" for an empty title. vimeoId keeps its characters as given,
     * with no digit stripping.
     */
    public VideoAsset fromCatalog(OnlineLibraryClient.VideoItem item) {
        VideoAsset video = new VideoAsset();
        if (item == null) return video;
        video.videoId = item.videoId == null ? "" : item.videoId.trim();
        video.vimeoId = item.vimeoId == null ? "" : item.vimeoId.trim();
        if (video.vimeoId.length() == 0) video.vimeoId = extractVimeoId(item.sourceUrl);
        video.title = item.title == null ? "" : item.title.trim();
        video.fileName = item.fileName == null ? "" : item.fileName.trim();
        video.path = item.path == null ? "" : item.path.trim();
        video.sha256 = item.sha256 == null ? "" : item.sha256.trim();
        video.downloadUrl = item.downloadUrl == null ? "" : item.downloadUrl.trim();
        video.mimeType = item.mimeType == null || item.mimeType.trim().length() == 0 ? "video/mp4" : item.mimeType.trim();
        video.sourceUrl = item.sourceUrl == null ? "" : item.sourceUrl.trim();
        video.sizeBytes = item.sizeBytes;
        if (video.videoId.length() == 0) video.videoId = video.vimeoId.length() > 0 ? video.vimeoId : safeId(video.title);
        return video;
    }

    /**
     * Reads both the pack's manifest.json entries and this class's own manifest. fileName comes
     * from "fileName" or else "entry", and path from "entry" or else "path". Values are not
     * trimmed. The same id fallbacks as fromCatalog apply.
     */
    private VideoAsset fromPackJson(JSONObject item) {
        VideoAsset video = new VideoAsset();
        if (item == null) return video;
        video.videoId = item.optString("videoId", "");
        video.vimeoId = item.optString("vimeoId", "");
        video.title = item.optString("title", "");
        video.fileName = baseName(item.optString("fileName", item.optString("entry", "")));
        video.path = item.optString("entry", item.optString("path", ""));
        video.sha256 = item.optString("sha256", "");
        video.downloadUrl = item.optString("downloadUrl", "");
        video.mimeType = item.optString("mimeType", "video/mp4");
        video.sourceUrl = item.optString("sourceUrl", "");
        video.sizeBytes = item.optLong("sizeBytes", 0L);
        if (video.vimeoId.length() == 0) video.vimeoId = extractVimeoId(video.sourceUrl);
        if (video.videoId.length() == 0) video.videoId = video.vimeoId.length() > 0 ? video.vimeoId : safeId(video.title);
        return video;
    }

    /**
     * A missing, unreadable or malformed manifest yields an empty list rather than an error;
     * entries that are not objects are skipped.
     */
    public ArrayList<VideoAsset> loadManifest(String bookId) {
        ArrayList<VideoAsset> out = new ArrayList<VideoAsset>();
        try {
            File file = manifestFile(bookId);
            if (!file.exists()) return out;
            JSONObject json = Utils.readJson(file);
            JSONArray videos = json.optJSONArray("videos");
            if (videos == null) return out;
            for (int i = 0; i < videos.length(); i++) {
                JSONObject item = videos.optJSONObject(i);
                if (item == null) continue;
                VideoAsset v = fromPackJson(item);
                if (v.videoId.length() > 0 || v.vimeoId.length() > 0) out.add(v);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Rewrites the whole manifest for the key. It records the plain local file name and a
     * "downloaded" flag computed from disk at this moment. It then drops the key's runtime map so
     * the next lookup rebuilds it from the new file. Write failures propagate to the caller.
     */
    public void saveManifest(String bookId, ArrayList<VideoAsset> videos) throws Exception {
        JSONObject root = new JSONObject();
        root.put("format", "TalleVelOfflineVideoManifest");
        root.put("version", 2);
        root.put("storageKey", bookId == null ? "" : bookId);
        JSONArray arr = new JSONArray();
        if (videos != null) {
            for (VideoAsset video : videos) {
                if (video == null) continue;
                JSONObject item = new JSONObject();
                item.put("videoId", video.videoId == null ? "" : video.videoId);
                item.put("vimeoId", video.vimeoId == null ? "" : video.vimeoId);
                item.put("title", video.title == null ? "" : video.title);
                item.put("fileName", localFileName(video));
                item.put("path", video.path == null ? "" : video.path);
                item.put("sha256", video.sha256 == null ? "" : video.sha256);
                item.put("downloadUrl", video.downloadUrl == null ? "" : video.downloadUrl);
                item.put("mimeType", video.mimeType == null ? "video/mp4" : video.mimeType);
                item.put("sourceUrl", video.sourceUrl == null ? "" : video.sourceUrl);
                item.put("sizeBytes", video.sizeBytes);
                item.put("downloaded", isDownloaded(bookId, video));
                arr.put(item);
            }
        }
        root.put("videos", arr);
        Utils.writeText(manifestFile(bookId), root.toString(2));
        clearRuntimeVideoMap(bookId);
    }

    /**
     * Runs in two passes: the first converts the catalog items and drops ids of 1 to 5 digits, and
     * the second downloads each video not yet on disk. Finished videos are skipped, so a second
     * call resumes where a failed one stopped. The manifest is saved after each video, so work
     * done before a failure stays listed. A missing URL, a checksum mismatch or a non-video file
     * aborts the whole run with an exception.
     */
    public ArrayList<VideoAsset> downloadAll(String bookId, ArrayList<OnlineLibraryClient.VideoItem> videos, OnlineLibraryClient client, ProgressListener listener) throws Exception {
        ArrayList<VideoAsset> result = new ArrayList<VideoAsset>();
        if (videos == null || videos.isEmpty()) return result;
        for (OnlineLibraryClient.VideoItem video : videos) {
            if (video == null) continue;
            String vid = video.vimeoId == null ? "" : video.vimeoId.replaceAll("[^0-9]", "");
            if (vid.length() == 0) vid = extractVimeoId(video.sourceUrl);
            if (vid.length() > 0 && vid.length() < 6) continue;
            result.add(fromCatalog(video));
        }
        Utils.ensureDir(bookVideoDir(bookId));
        for (int i = 0; i < result.size(); i++) {
            VideoAsset video = result.get(i);
            if (isDownloaded(bookId, video)) continue;
            if (video.downloadUrl == null || video.downloadUrl.length() == 0) {
                throw new IOException("Offline video URL is missing from catalog.json.");
            }
            if (listener != null) listener.onProgress("Downloading video " + (i + 1) + " / " + result.size() + "\n" + (video.title.length() > 0 ? video.title : video.videoId));
            // Each temp file name carries the current time and the 1-based index, so retries and
            // separate videos do not reuse a stale cache file.
            File temp = new File(context.getCacheDir(), "ppvideo_download_" + System.currentTimeMillis() + "_" + (i + 1) + ".mp4");
            final int index = i;
            final int total = result.size();
            // Forwards the client's progress text under the same "video i / n" headline; index and
            // total are copied into finals for the lambda.
            client.downloadToFile(video.downloadUrl, temp, progress -> {
                if (listener != null) listener.onProgress("Downloading video " + (index + 1) + " / " + total + "\n" + progress);
            });
            // The checksum is checked before the format check, and the temp file is removed on
            // either failure so a bad download never reaches the storage directory.
            if (!client.verifySha256IfProvided(temp, video.sha256)) {
                try { temp.delete(); } catch (Throwable ignored) {}
                throw new SecurityException("Downloaded video checksum does not match catalog.json.");
            }
            if (!looksLikeVideoFile(temp)) {
                try { temp.delete(); } catch (Throwable ignored) {}
                throw new IOException("Downloaded file is not a valid video file.");
            }

            File encrypted = encryptedLocalFile(bookId, video);
            Utils.ensureDir(encrypted.getParentFile());
            // Stores the video encrypted as .ppvenc in app-private storage.
            encryptPlainFileToAtRest(temp, encrypted);
            try { temp.delete(); } catch (Throwable ignored) {}
            // Once the encrypted copy exists, any older plain copy of the same video is removed so
            // only the encrypted form remains.
            try { legacyPlainLocalFile(bookId, video).delete(); } catch (Throwable ignored) {}
            video.sizeBytes = encrypted.length();
            saveManifest(bookId, result);
        }
        // This final save also covers a run where every video was already downloaded and the loop
        // saved nothing.
        saveManifest(bookId, result);
        if (listener != null) listener.onProgress("Offline video download finished.");
        return result;
    }

    /**
     * The pack goes to one fixed cache file, which is cleared first so a partial file from an
     * earlier run cannot pass the checksum. After extraction, filterExtractedToPack keeps only
     * videos the catalog lists for this pack. On any extraction error the storage directory for
     * the key is removed and the cause is wrapped with pack id, title and byte count.
     */
    public ArrayList<VideoAsset> downloadPack(String storageKey, OnlineLibraryClient.VideoPackItem pack, OnlineLibraryClient client, ProgressListener listener) throws Exception {
        if (pack == null || pack.downloadUrl == null || pack.downloadUrl.length() == 0) {
            throw new IOException("Offline video pack URL is missing from catalog.json.");
        }
        vlog("PACK_DOWNLOAD_START", "storageKey=" + storageKey + " packId=" + (pack.packId == null ? "" : pack.packId) + " title=" + (pack.title == null ? "" : pack.title) + " url=" + (pack.downloadUrl == null ? "" : pack.downloadUrl) + " sha256=" + (pack.sha256 == null ? "" : pack.sha256));
        File tmp = new File(context.getCacheDir(), "tallevel_video_pack_download.ppvpack");
        if (tmp.exists()) tmp.delete();
        if (listener != null) listener.onProgress("Downloading one offline video pack...\n" + (pack.title == null ? "" : pack.title));
        client.downloadToFile(pack.downloadUrl, tmp, progress -> {
            if (listener != null) listener.onProgress("Downloading video pack...\n" + progress);
        });
        vlog("PACK_DOWNLOAD_DONE", "file=" + tmp.getAbsolutePath() + " bytes=" + tmp.length());
        boolean packShaOk = client.verifySha256IfProvided(tmp, pack.sha256);
        vlog("PACK_SHA_CHECK", "provided=" + (pack.sha256 == null ? "" : pack.sha256) + " ok=" + packShaOk + " bytes=" + tmp.length());
        if (!packShaOk) {
            throw new SecurityException("Downloaded video pack checksum does not match catalog.json.");
        }
        try {
            // No PackImportResult is needed here, so null is passed and the pack's own metadata is
            // not collected.
            ArrayList<VideoAsset> raw = extractPackFile(storageKey, tmp, listener, null);
            ArrayList<VideoAsset> filtered = filterExtractedToPack(storageKey, raw, pack);
            vlog("PACK_EXTRACT_OK", "count=" + (filtered == null ? 0 : filtered.size()) + " raw=" + (raw == null ? 0 : raw.size()));
            return filtered;
        } catch (Throwable extractErr) {
            vlog("PACK_EXTRACT_FAIL", briefError(extractErr));
            try { Utils.deleteRecursive(bookVideoDir(storageKey)); } catch (Throwable ignored) {}
            throw new IOException("Offline video pack prepare failed"
                    + (pack.packId != null && pack.packId.length() > 0 ? " | packId=" + pack.packId : "")
                    + (pack.title != null && pack.title.length() > 0 ? " | title=" + pack.title : "")
                    + " | downloadedBytes=" + tmp.length()
                    + " | reason=" + shortError(extractErr), extractErr);
        } finally {
            try { tmp.delete(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Builds match keys from the catalog's valid pack videos and keeps each extracted video that
     * shares at least one key. The files of any other video are deleted, and the manifest is
     * rewritten only if something was removed. An empty catalog list keeps everything, and an
     * unexpected error returns the input unchanged.
     */
    private ArrayList<VideoAsset> filterExtractedToPack(String storageKey, ArrayList<VideoAsset> videos, OnlineLibraryClient.VideoPackItem pack) {
        try {
            if (videos == null) return new ArrayList<VideoAsset>();
            ArrayList<OnlineLibraryClient.VideoItem> allowed = validPackVideos(pack);
            if (allowed == null || allowed.isEmpty()) return videos;

            HashSet<String> allowedKeys = new HashSet<String>();
            for (OnlineLibraryClient.VideoItem item : allowed) {
                if (item == null) continue;
                addVideoMatchKeys(allowedKeys, fromCatalog(item));
            }

            ArrayList<VideoAsset> kept = new ArrayList<VideoAsset>();
            for (VideoAsset video : videos) {
                if (video == null) continue;
                if (videoMatchesAllowed(video, allowedKeys)) {
                    kept.add(video);
                    continue;
                }
                // Videos that are not part of the catalog pack are removed from storage.
                try { encryptedLocalFile(storageKey, video).delete(); } catch (Throwable ignored) {}
                try { legacyPlainLocalFile(storageKey, video).delete(); } catch (Throwable ignored) {}
            }
            if (kept.size() != videos.size()) {
                saveManifest(storageKey, kept);
            }
            return kept;
        } catch (Throwable ignored) {
            return videos == null ? new ArrayList<VideoAsset>() : videos;
        }
    }

    /**
     * Adds up to four keys: "vimeo:" plus the digits of vimeoId, "id:" plus the lower-cased safe
     * videoId, and "file:" keys for the base names of fileName and path. vimeoId "123456", videoId
     * "Intro Clip" and fileName "videos/Intro Clip.mp4" give "vimeo:123456", "id:intro_clip" and
     * "file:intro_clip.mp4".
     */
    private void addVideoMatchKeys(HashSet<String> out, VideoAsset video) {
        if (out == null || video == null) return;
        if (video.vimeoId != null && video.vimeoId.trim().length() > 0) out.add("vimeo:" + video.vimeoId.replaceAll("[^0-9]", ""));
        if (video.videoId != null && video.videoId.trim().length() > 0) out.add("id:" + safeId(video.videoId.trim()).toLowerCase(Locale.US));
        if (video.fileName != null && video.fileName.trim().length() > 0) out.add("file:" + safeId(baseName(video.fileName)).toLowerCase(Locale.US));
        if (video.path != null && video.path.trim().length() > 0) out.add("file:" + safeId(baseName(video.path)).toLowerCase(Locale.US));
    }

    /**
     * An empty allowed set or a null video counts as a match; otherwise one shared key is enough.
     */
    private boolean videoMatchesAllowed(VideoAsset video, HashSet<String> allowedKeys) {
        try {
            if (allowedKeys == null || allowedKeys.isEmpty() || video == null) return true;
            HashSet<String> keys = new HashSet<String>();
            addVideoMatchKeys(keys, video);
            for (String key : keys) {
                if (allowedKeys.contains(key)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * The storage key is read first, because extraction wipes and refills the directory for that
     * key. readPackStorageKey fills the result's metadata, and extraction then updates it and sets
     * the final video count.
     */
    public PackImportResult importPack(File packFile, ProgressListener listener) throws Exception {
        if (packFile == null || !packFile.exists() || packFile.length() == 0) {
            throw new IOException("Selected video pack file was not found.");
        }
        PackImportResult result = new PackImportResult();
        String storageKey = readPackStorageKey(packFile, result);
        ArrayList<VideoAsset> videos = extractPackFile(storageKey, packFile, listener, result);
        result.videoCount = videos.size();
        if (result.storageKey.length() == 0) result.storageKey = storageKey;
        return result;
    }

    /**
     * Protected packs take their key from the reader's metadata, or else from the file name
     * without ".ppvpack". Zip packs take it from manifest.json, whose format may be blank or must
     * equal the expected name. The chosen key also goes to outInfo with the pack id, entitlement,
     * subject, title and declared video count.
     */
    private String readPackStorageKey(File packFile, PackImportResult outInfo) throws Exception {
        if (ProtectedVideoPack2Reader.isPpVideoPack2(packFile)) {
            String fileKey = baseName(packFile.getName()).replaceFirst("\\.ppvpack$", "");
            ProtectedVideoPack2Reader.Metadata meta = ProtectedVideoPack2Reader.readMetadata(context, packFile, fileKey);
            String key = meta.storageKey != null && meta.storageKey.trim().length() > 0 ? safeId(meta.storageKey) : safeId(fileKey.length() > 0 ? fileKey : "videos");
            if (outInfo != null) {
                outInfo.packId = meta.packId != null && meta.packId.length() > 0 ? meta.packId : key;
                outInfo.storageKey = key;
                outInfo.entitlementId = meta.entitlementId == null ? "" : meta.entitlementId;
                outInfo.subjectId = meta.subjectId == null ? "" : meta.subjectId;
                outInfo.title = meta.title == null ? "" : meta.title;
                outInfo.videoCount = meta.videoCount;
            }
            return key;
        }

        ZipFile zip = new ZipFile(packFile);
        try {
            ZipEntry manifestEntry = zip.getEntry("manifest.json");
            if (manifestEntry == null) throw new IOException("Video pack manifest.json was not found.");
            JSONObject root = new JSONObject(readAllText(zip.getInputStream(manifestEntry)));
            String format = root.optString("format", "");
            if (format.length() > 0 && !"TalleVelOfflineVideoPack".equals(format)) {
                throw new IOException("Unsupported offline video pack format.");
            }
            String packId = root.optString("packId", root.optString("id", "")).trim();
            String entitlementId = root.optString("entitlementId", root.optString("licenseId", root.optString("licenseId", ""))).trim();
            String subjectId = root.optString("subjectId", "").trim();
            String title = root.optString("title", "").trim();
            // Storage key is the packId, falling back to the entitlement id with a "-VIDEOS" suffix.
            String key = safeId(packId.length() > 0 ? packId : entitlementId.length() > 0 ? entitlementId + "-VIDEOS" : "videos");
            if (outInfo != null) {
                outInfo.packId = packId.length() > 0 ? packId : key;
                outInfo.storageKey = key;
                outInfo.entitlementId = entitlementId;
                outInfo.subjectId = subjectId;
                outInfo.title = title;
                outInfo.videoCount = root.optInt("videoCount", 0);
            }
            return key;
        } finally {
            try { zip.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * A blank key becomes "videos". Protected packs go to extractProtectedPack2File. For zips the
     * key's directory is wiped first, and any failing entry removes it again, so a zip import
     * either completes or leaves no videos for that key. The manifest is saved only after every
     * entry has been stored.
     */
    private ArrayList<VideoAsset> extractPackFile(String storageKey, File packFile, ProgressListener listener, PackImportResult outInfo) throws Exception {
        if (storageKey == null || storageKey.trim().length() == 0) storageKey = "videos";
        if (ProtectedVideoPack2Reader.isPpVideoPack2(packFile)) {
            return extractProtectedPack2File(storageKey, packFile, listener, outInfo);
        }
        File outDir = bookVideoDir(storageKey);
        Utils.deleteRecursive(outDir);
        Utils.ensureDir(outDir);
        ArrayList<VideoAsset> assets = new ArrayList<VideoAsset>();
        ZipFile zip = new ZipFile(packFile);
        try {
            ZipEntry manifestEntry = zip.getEntry("manifest.json");
            if (manifestEntry == null) throw new IOException("Video pack manifest.json was not found.");
            String manifestText = readAllText(zip.getInputStream(manifestEntry));
            JSONObject root = new JSONObject(manifestText);
            String format = root.optString("format", "");
            if (format.length() > 0 && !"TalleVelOfflineVideoPack".equals(format)) {
                throw new IOException("Unsupported offline video pack format.");
            }
            if (outInfo != null) {
                // Manifest values override what readPackStorageKey put in outInfo, and those
                // earlier values serve as the defaults.
                outInfo.packId = root.optString("packId", outInfo.packId).trim();
                if (outInfo.packId.length() == 0) outInfo.packId = storageKey;
                outInfo.storageKey = storageKey;
                outInfo.subjectId = root.optString("subjectId", outInfo.subjectId).trim();
                outInfo.entitlementId = root.optString("entitlementId", root.optString("licenseId", outInfo.entitlementId)).trim();
                outInfo.title = root.optString("title", outInfo.title).trim();
            }
            JSONArray videos = root.optJSONArray("videos");
            if (videos == null || videos.length() == 0) throw new IOException("Video pack contains no videos.");
            for (int i = 0; i < videos.length(); i++) {
                JSONObject item = videos.optJSONObject(i);
                if (item == null) continue;
                VideoAsset v = fromPackJson(item);
                // Items without a file name get one from videoId, or "video_<index>", plus ".mp4",
                // so every asset has a name for the lookups below.
                if (v.fileName.length() == 0) v.fileName = safeId(v.videoId.length() > 0 ? v.videoId : "video_" + i) + ".mp4";
                assets.add(v);
            }
            int done = 0;
            for (VideoAsset video : assets) {
                done++;
                // The entry name is path, or else "videos/" plus fileName, with backslashes turned
                // into slashes and leading slashes removed. Any name containing ".." is rejected
                // outright, even an ordinary one such as "a..b.mp4". If the exact entry is
                // missing, "videos/" plus the base name is tried.
                String entryName = video.path != null && video.path.length() > 0 ? video.path : "videos/" + video.fileName;
                entryName = entryName.replace('\\', '/');
                while (entryName.startsWith("/")) entryName = entryName.substring(1);
                if (entryName.contains("..")) throw new IOException("Unsafe video entry in pack.");
                ZipEntry entry = zip.getEntry(entryName);
                if (entry == null) {
                    entry = zip.getEntry("videos/" + baseName(video.fileName));
                }
                if (entry == null) throw new IOException("Video file missing inside pack: " + video.fileName);
                video.fileName = baseName(video.fileName.length() > 0 ? video.fileName : entry.getName());
                File temp = new File(context.getCacheDir(), "ppvideo_import_" + System.currentTimeMillis() + "_" + done + ".mp4");
                if (listener != null) listener.onProgress("Extracting video " + done + " / " + assets.size() + "\n" + (video.title.length() > 0 ? video.title : video.videoId));
                try {
                    // copy closes both streams itself, so the temp file is complete and closed
                    // before it is checked.
                    copy(zip.getInputStream(entry), new FileOutputStream(temp));
                    if (!looksLikeVideoFile(temp)) throw new IOException("Extracted file is not a valid MP4 video: " + video.fileName);
                    // The checksum is optional; when given it is compared case-insensitively with
                    // the lower-case hex from sha256.
                    if (video.sha256 != null && video.sha256.trim().length() > 0 && !sha256(temp).equalsIgnoreCase(video.sha256.trim())) {
                        throw new SecurityException("Video checksum does not match pack manifest: " + video.fileName);
                    }
                    File encrypted = encryptedLocalFile(storageKey, video);
                    Utils.ensureDir(encrypted.getParentFile());
                    // Stores the video encrypted as .ppvenc in app-private storage.
                    encryptPlainFileToAtRest(temp, encrypted);
                    try { legacyPlainLocalFile(storageKey, video).delete(); } catch (Throwable ignored) {}
                    video.sizeBytes = encrypted.length();
                } catch (Throwable entryErr) {
                    try { temp.delete(); } catch (Throwable ignored) {}
                    try { Utils.deleteRecursive(outDir); } catch (Throwable ignored) {}
                    throw new IOException("Video pack extract failed at " + done + " / " + assets.size()
                            + " | file=" + video.fileName + " | reason=" + shortError(entryErr), entryErr);
                } finally {
                    try { temp.delete(); } catch (Throwable ignored) {}
                }
            }
            saveManifest(storageKey, assets);
            if (outInfo != null) outInfo.videoCount = assets.size();
            if (listener != null) listener.onProgress("Offline video pack is ready.");
            return assets;
        } finally {
            try { zip.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Clears the key's directory and lists entries before anything else, so an empty pack fails
     * with the directory already empty. Metadata is optional: a read failure is only logged and
     * outInfo keeps its earlier values. Each entry is decrypted by the reader into a plain temp
     * file, checked, then re-encrypted in this class's at-rest format. As with zips, any failing
     * entry removes the whole directory.
     */
    private ArrayList<VideoAsset> extractProtectedPack2File(String storageKey, File packFile, ProgressListener listener, PackImportResult outInfo) throws Exception {
        File outDir = bookVideoDir(storageKey);
        vlog("PPVPACK2_EXTRACT_START", "storageKey=" + storageKey + " packFile=" + packFile.getAbsolutePath() + " bytes=" + packFile.length());
        Utils.deleteRecursive(outDir);
        Utils.ensureDir(outDir);
        ArrayList<ProtectedVideoPack2Reader.VideoEntry> entries = ProtectedVideoPack2Reader.listVideos(context, packFile, storageKey);
        vlog("PPVPACK2_LIST_DONE", "entries=" + (entries == null ? 0 : entries.size()));
        if (entries == null || entries.isEmpty()) throw new IOException("Protected offline video pack contains no videos.");
        ArrayList<VideoAsset> assets = new ArrayList<VideoAsset>();
        ProtectedVideoPack2Reader.Metadata meta = null;
        try {
            meta = ProtectedVideoPack2Reader.readMetadata(context, packFile, storageKey);
            vlog("PPVPACK2_META",
                    "packId=" + (meta.packId == null ? "" : meta.packId)
                    + " storageKey=" + (meta.storageKey == null ? "" : meta.storageKey)
                    + " entitlement=" + (meta.entitlementId == null ? "" : meta.entitlementId)
                    + " subject=" + (meta.subjectId == null ? "" : meta.subjectId)
                    + " title=" + (meta.title == null ? "" : meta.title)
                    + " videoCount=" + meta.videoCount);
        } catch (Throwable metaErr) {
            vlog("PPVPACK2_META_FAIL", briefError(metaErr));
        }
        if (outInfo != null && meta != null) {
            outInfo.packId = meta.packId != null && meta.packId.length() > 0 ? meta.packId : storageKey;
            outInfo.storageKey = storageKey;
            outInfo.entitlementId = meta.entitlementId == null ? "" : meta.entitlementId;
            outInfo.subjectId = meta.subjectId == null ? "" : meta.subjectId;
            outInfo.title = meta.title == null ? "" : meta.title;
            outInfo.videoCount = meta.videoCount;
        }
        int done = 0;
        for (ProtectedVideoPack2Reader.VideoEntry entry : entries) {
            done++;
            if (listener != null) listener.onProgress("Preparing protected video " + done + " / " + entries.size() + " - " + (entry.title != null && entry.title.length() > 0 ? entry.title : entry.videoId));
            vlog("PPVPACK2_VIDEO_BEGIN", "idx=" + done + "/" + entries.size()
                    + " entryIndex=" + entry.index
                    + " rel=" + entry.rel
                    + " fileName=" + entry.fileName
                    + " videoId=" + entry.videoId
                    + " vimeoId=" + entry.vimeoId
                    + " off=" + entry.offset
                    + " clen=" + entry.cipherLength
                    + " nonceLen=" + (entry.nonce == null ? 0 : entry.nonce.length)
                    + " tagLen=" + (entry.tag == null ? 0 : entry.tag.length)
                    + " aad=" + entry.aad
                    + " sha=" + entry.sha256);
            VideoAsset video = new VideoAsset();
            // The entry's videoId wins, then its generic id; the empty-id fallback to vimeoId,
            // title or file name comes after the other fields are filled.
            video.videoId = entry.videoId != null && entry.videoId.length() > 0 ? entry.videoId : (entry.id == null ? "" : entry.id);
            video.vimeoId = entry.vimeoId == null ? "" : entry.vimeoId;
            if (video.vimeoId.length() == 0) video.vimeoId = extractVimeoId(entry.sourceUrl);
            video.title = entry.title == null ? "" : entry.title;
            video.fileName = entry.fileName != null && entry.fileName.length() > 0 ? entry.fileName : baseName(entry.rel);
            if (video.fileName.length() == 0) video.fileName = safeId(video.videoId.length() > 0 ? video.videoId : "video_" + done) + ".mp4";
            video.path = entry.rel == null ? "" : entry.rel;
            video.sha256 = entry.sha256 == null ? "" : entry.sha256;
            video.mimeType = entry.mimeType != null && entry.mimeType.length() > 0 ? entry.mimeType : "video/mp4";
            video.sourceUrl = entry.sourceUrl == null ? "" : entry.sourceUrl;
            if (video.videoId.length() == 0) video.videoId = video.vimeoId.length() > 0 ? video.vimeoId : safeId(video.title.length() > 0 ? video.title : video.fileName);
            File temp = new File(context.getCacheDir(), "ppvideo_ppv2_" + System.currentTimeMillis() + "_" + done + ".mp4");
            try {
                ProtectedVideoPack2Reader.writeVideoPlainToFile(context, packFile, storageKey, entry, temp);
                vlog("PPVPACK2_VIDEO_DECRYPT_OK", "idx=" + done
                        + " plainFile=" + temp.getAbsolutePath() + " plainBytes=" + temp.length() + " file=" + video.fileName);
                if (!looksLikeVideoFile(temp)) throw new IOException("Protected pack video is not a valid MP4 video: " + video.fileName);
                File encrypted = encryptedLocalFile(storageKey, video);
                Utils.ensureDir(encrypted.getParentFile());
                encryptPlainFileToAtRest(temp, encrypted);
                try { legacyPlainLocalFile(storageKey, video).delete(); } catch (Throwable ignored) {}
                video.sizeBytes = encrypted.length();
                assets.add(video);
            } catch (Throwable videoErr) {
                try { temp.delete(); } catch (Throwable ignored) {}
                try { Utils.deleteRecursive(outDir); } catch (Throwable ignored) {}
                vlog("PPVPACK2_VIDEO_FAIL", "idx=" + done + " file=" + video.fileName + " videoId=" + video.videoId + " err=" + briefError(videoErr));
                throw new IOException("Protected video prepare failed at " + done + " / " + entries.size()
                        + " | file=" + video.fileName + " | videoId=" + video.videoId
                        + " | reason=" + shortError(videoErr), videoErr);
            } finally {
                try { temp.delete(); } catch (Throwable ignored) {}
            }
        }
        saveManifest(storageKey, assets);
        if (outInfo != null) outInfo.videoCount = assets.size();
        if (listener != null) listener.onProgress("Protected offline video pack is ready.");
        return assets;
    }

    /**
     * Exception-message form of briefError, cut at 240 characters so the wrapped message stays
     * short.
     */
    private static String shortError(Throwable t) {
        if (t == null) return "unknown";
        String msg = t.getMessage();
        if (msg == null || msg.trim().length() == 0) msg = t.getClass().getSimpleName();
        msg = msg.replace('\n', ' ').replace('\r', ' ').trim();
        if (msg.length() > 240) msg = msg.substring(0, 240);
        return t.getClass().getSimpleName() + ": " + msg;
    }

    /**
     * Copies in 128 KiB chunks and always closes both streams, including on failure, so callers
     * must not reuse either one afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[131072];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            try { in.close(); } catch (Throwable ignored) {}
            try { out.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; it closes the stream through
     * copy.
     */
    private static String readAllText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Streams the file through SHA-256 and returns 64 lower-case hex characters, two per byte;
     * byte 0x0A becomes "0a".
     */
    private static String sha256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[131072];
            int n;
            while ((n = in.read(buffer)) != -1) md.update(buffer, 0, n);
        } finally {
            try { in.close(); } catch (Throwable ignored) {}
        }
        byte[] digest = md.digest();
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Before indexing, each listed video gets a chance to move from a plain copy to an encrypted
     * one. Only videos that are on disk afterwards are added. The map is built completely before
     * it is swapped in under the lock, so readers never see a half-filled map. Any failure leaves
     * the previous map for the key in place.
     */
    public void prepareRuntimeVideoMap(String bookId) {
        try {
            HashMap<String, VideoAsset> map = new HashMap<String, VideoAsset>();
            ArrayList<VideoAsset> videos = loadManifest(bookId);
            for (VideoAsset video : videos) {
                if (video == null) continue;
                try { migrateLegacyPlainFileToEncrypted(bookId, video); } catch (Throwable ignored) {}
                if (!isDownloaded(bookId, video)) continue;
                addKeys(map, video);
            }
            synchronized (runtimeLock) {
                runtimeVideoMaps.put(safeId(bookId), map);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Removing the entry forces the next launchNativeForVimeoId to rebuild it; intercept and
     * hasDownloadedVimeo report nothing until it is prepared again.
     */
    public void clearRuntimeVideoMap(String bookId) {
        try {
            synchronized (runtimeLock) {
                runtimeVideoMaps.remove(safeId(bookId));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A Vimeo id is stored under three forms: the "vimeo:" key plus the two Vimeo page URL forms.
     * The source URL is stored normalized. When two videos share a key, the one added later
     * replaces the earlier one. Videos with neither field cannot be found through the map.
     */
    private void addKeys(HashMap<String, VideoAsset> map, VideoAsset video) {
        if (video.vimeoId != null && video.vimeoId.length() > 0) {
            map.put("vimeo:" + video.vimeoId, video);
            map.put("https://player.vimeo.com/video/" + video.vimeoId, video);
            map.put("https://vimeo.com/" + video.vimeoId, video);
        }
        if (video.sourceUrl != null && video.sourceUrl.length() > 0) {
            map.put(normalize(video.sourceUrl), video);
        }
    }

    /**
     * Returns null to let the WebView load the request normally. That happens for null input, for
     * the online fallback marker, when no runtime map is prepared for the key, and when nothing
     * matches, or when the stored copy cannot be made playable. A match launches the native
     * player and answers with a small HTML page instead of the video.
     */
    public WebResourceResponse intercept(String storageKey, String url) {
        try {
            if (storageKey == null || url == null) return null;
            // onlineFallbackUrl appends this marker, so a request that already chose the online
            // player is never redirected again.
            if (url.indexOf("primepressOnline=1") >= 0) return null;

            HashMap<String, VideoAsset> map = null;
            synchronized (runtimeLock) {
                map = runtimeVideoMaps.get(safeId(storageKey));
            }
            if (map == null || map.isEmpty()) return null;

            VideoAsset video = null;
            // The lookup goes from the Vimeo id in the URL, to the exact normalized URL, to any
            // key that contains the URL or is contained in it. The last step takes the first such
            // key in HashMap order.
            String vid = extractVimeoId(url);
            if (vid.length() > 0) video = map.get("vimeo:" + vid);
            if (video == null) {
                String u = normalize(url);
                video = map.get(u);
                if (video == null) {
                    Iterator<Map.Entry<String, VideoAsset>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, VideoAsset> e = it.next();
                        String k = e.getKey();
                        if (k != null && k.length() > 0 && (u.equals(k) || u.indexOf(k) >= 0 || k.indexOf(u) >= 0)) {
                            video = e.getValue();
                            break;
                        }
                    }
                }
            }
            // The file is checked again here, because it can be removed after the map was built.
            if (video == null || !isDownloaded(storageKey, video)) return null;
            if (!launchNativeOfflinePlayer(storageKey, video)) return null;
            return offlineLaunchResponse(video);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Launches the native offline video player for an installed Vimeo id,
     * building the runtime video map first if it is not prepared yet.
     */
    public boolean launchNativeForVimeoId(String storageKey, String vimeoId) {
        try {
            if (storageKey == null || vimeoId == null || vimeoId.trim().length() == 0) return false;
            HashMap<String, VideoAsset> map = null;
            synchronized (runtimeLock) {
                map = runtimeVideoMaps.get(safeId(storageKey));
            }
            // Unlike intercept, a missing or empty map is built here on demand.
            if (map == null || map.isEmpty()) {
                prepareRuntimeVideoMap(storageKey);
                synchronized (runtimeLock) {
                    map = runtimeVideoMaps.get(safeId(storageKey));
                }
            }
            if (map == null || map.isEmpty()) return false;
            // The id is matched exactly after trimming, with no digit stripping, against keys made
            // by addKeys.
            VideoAsset video = map.get("vimeo:" + vimeoId.trim());
            if (video == null || !isDownloaded(storageKey, video)) return false;
            return launchNativeOfflinePlayer(storageKey, video);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reports whether a Vimeo id is currently installed in the prepared runtime map;
     * it never launches the native player by itself.
     */
    public boolean hasDownloadedVimeo(String storageKey, String vimeoId) {
        try {
            if (storageKey == null || vimeoId == null || vimeoId.trim().length() == 0) return false;
            HashMap<String, VideoAsset> map = null;
            synchronized (runtimeLock) {
                map = runtimeVideoMaps.get(safeId(storageKey));
            }
            // Never builds the map, so this stays false until prepareRuntimeVideoMap has run for
            // the key.
            if (map == null || map.isEmpty()) return false;
            VideoAsset video = map.get("vimeo:" + vimeoId.trim());
            return video != null && isDownloaded(storageKey, video);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True for Vimeo requests while the device really has internet,
     * checked with Android connectivity plus a short socket probe to Vimeo.
     */
    private boolean isOnlinePreferredForRequest(String url) {
        try {
            if (!isVimeoLikeRequest(url)) return false;
            return hasRealInternetConnection();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Answers from the 15-second cache when it is fresh. Otherwise it needs an active network that
     * reports internet capability (API 23+) or is connected (older versions), then a TCP connect
     * to port 443 within 700 ms. A missing ConnectivityManager skips straight to the socket probe,
     * and any exception counts as offline. Each outcome is stored in the cache.
     */
    private boolean hasRealInternetConnection() {
        long now = System.currentTimeMillis();
        if ((now - lastInternetCheckAt) < INTERNET_CHECK_CACHE_MS) {
            return lastInternetReachable;
        }

        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = cm.getActiveNetwork();
                    NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
                    if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        updateInternetCache(now, false);
                        return false;
                    }
                } else {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni == null || !ni.isConnected()) {
                        updateInternetCache(now, false);
                        return false;
                    }
                }
            }

            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress("player.vimeo.com", 443), 700);
                result = true;
            } finally {
                try { socket.close(); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
            result = false;
        }
        updateInternetCache(now, result);
        return result;
    }

    /**
     * Records one check; both fields are volatile, but other threads may briefly see the new time
     * with the old result.
     */
    private static void updateInternetCache(long checkedAt, boolean reachable) {
        lastInternetCheckAt = checkedAt;
        lastInternetReachable = reachable;
    }

    private static boolean isVimeoLikeRequest(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.US);
        return lower.contains("vimeo.com") || lower.contains("player.vimeo.com");
    }

    /**
     * Does nothing when an encrypted copy already exists or the plain file is missing or not a
     * video. The plain file is deleted only after encryption returns, so a failed encryption
     * leaves the original in place.
     */
    private void migrateLegacyPlainFileToEncrypted(String bookId, VideoAsset video) throws Exception {
        File plain = legacyPlainLocalFile(bookId, video);
        File encrypted = encryptedLocalFile(bookId, video);
        if (encrypted.exists()) return;
        if (!plain.exists() || !looksLikeVideoFile(plain)) return;
        encryptPlainFileToAtRest(plain, encrypted);
        try { plain.delete(); } catch (Throwable ignored) {}
    }

    /**
     * A blank key is ignored, so no call can target the parent media directory; the runtime map is
     * cleared after the files.
     */
    public void deleteVideoStorage(String storageKey) {
        try {
            if (storageKey == null || storageKey.trim().length() == 0) return;
            Utils.deleteRecursive(bookVideoDir(storageKey));
            clearRuntimeVideoMap(storageKey);
        } catch (Throwable ignored) {}
    }

    /**
     * A legacy plain copy is returned as it is. An encrypted one is decrypted into
     * cache/ppvideo_playback under safeId(safeId(key) + "_" + plain name) + ".mp4", overwriting
     * any earlier copy of the same video. Key "Pack A" and name "clip.mp4" give
     * "Pack_A_clip.mp4.mp4".
     */
    private File preparePlayableFile(String bookId, VideoAsset video) throws Exception {
        File encrypted = localFile(bookId, video);
        if (!isEncryptedFile(encrypted)) return encrypted;
        File dir = new File(context.getCacheDir(), "ppvideo_playback");
        Utils.ensureDir(dir);
        File out = new File(dir, safeId(safeId(bookId) + "_" + plainLocalFileName(video)) + ".mp4");
        decryptAtRestFileToPlain(encrypted, out);
        return out;
    }

    /**
     * Needs room for the header plus a 16-byte IV, then compares the leading bytes with the
     * header; any read error means not encrypted.
     */
    private boolean isEncryptedFile(File file) {
        if (file == null || !file.exists() || file.length() < ENC_MAGIC.length + 16) return false;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] magic = new byte[ENC_MAGIC.length];
            int r = in.read(magic);
            if (r != magic.length) return false;
            for (int i = 0; i < ENC_MAGIC.length; i++) if (magic[i] != ENC_MAGIC[i]) return false;
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Derives a 32-byte AES-256 key as the SHA-256 of a fixed prefix, the package name and, when
     * available, ANDROID_ID. Stored files therefore decrypt only where the same package name and
     * ANDROID_ID value are seen.
     */
    private byte[] videoKey() throws Exception {
        String raw = "TalleVelVideoAtRestV1:" + context.getPackageName();
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) raw += ":" + androidId;
        } catch (Throwable ignored) {}
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(raw.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The key is derived again on every call; the caller supplies the 16-byte IV that matches
     * CBC's block size.
     */
    private Cipher cipher(int mode, byte[] iv) throws Exception {
        SecretKeySpec key = new SecretKeySpec(videoKey(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Writes header, then a fresh random 16-byte IV, then AES-CBC ciphertext. PKCS5 padding rounds
     * the plain text up to the next full block, so 1000 plain bytes give 1008 cipher bytes and a
     * 1032-byte file. The explicit close writes the final padded block and lets its errors
     * propagate; the finally block only closes again and ignores errors.
     */
    private void encryptPlainFileToAtRest(File plainFile, File encryptedFile) throws Exception {
        Utils.ensureDir(encryptedFile.getParentFile());
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        FileInputStream in = null;
        FileOutputStream raw = null;
        CipherOutputStream out = null;
        try {
            in = new FileInputStream(plainFile);
            raw = new FileOutputStream(encryptedFile);
            raw.write(ENC_MAGIC);
            raw.write(iv);
            out = new CipherOutputStream(raw, cipher(Cipher.ENCRYPT_MODE, iv));
            byte[] buffer = new byte[131072];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            out.close();
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
            try { if (raw != null) raw.close(); } catch (Throwable ignored) {}
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * In-memory form of the same layout; the whole array is encrypted in one write.
     */
    private void encryptPlainBytesToAtRest(byte[] plain, File encryptedFile) throws Exception {
        Utils.ensureDir(encryptedFile.getParentFile());
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        FileOutputStream raw = null;
        CipherOutputStream out = null;
        try {
            raw = new FileOutputStream(encryptedFile);
            raw.write(ENC_MAGIC);
            raw.write(iv);
            out = new CipherOutputStream(raw, cipher(Cipher.ENCRYPT_MODE, iv));
            out.write(plain);
            out.close();
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
            try { if (raw != null) raw.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Checks the header and reads the IV, failing with an IOException if either is short or
     * different, then streams the rest through the cipher. The output file is created or
     * overwritten.
     */
    private void decryptAtRestFileToPlain(File encryptedFile, File plainFile) throws Exception {
        Utils.ensureDir(plainFile.getParentFile());
        FileInputStream rawIn = null;
        CipherInputStream in = null;
        FileOutputStream out = null;
        try {
            rawIn = new FileInputStream(encryptedFile);
            byte[] magic = new byte[ENC_MAGIC.length];
            if (rawIn.read(magic) != magic.length) throw new IOException("Invalid video encryption header.");
            for (int i = 0; i < ENC_MAGIC.length; i++) if (magic[i] != ENC_MAGIC[i]) throw new IOException("Invalid video encryption header.");
            byte[] iv = new byte[16];
            if (rawIn.read(iv) != iv.length) throw new IOException("Invalid video encryption IV.");
            in = new CipherInputStream(rawIn, cipher(Cipher.DECRYPT_MODE, iv));
            out = new FileOutputStream(plainFile);
            byte[] buffer = new byte[131072];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (rawIn != null) rawIn.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Debounced per storage key and file name. A second request for the same video within 2500 ms
     * of the last one is dropped, across all instances, because the fields are static. The stamp
     * is set before decryption, so a repeat within that window is dropped, and reported as
     * launched, even if decryption then fails. False when the stored copy cannot be decrypted.
     */
    private boolean launchNativeOfflinePlayer(final String bookId, final VideoAsset video) {
        try {
            File encrypted = localFile(bookId, video);
            // An empty or missing stored file is refused before the debounce stamp is touched.
            if (encrypted == null || !encrypted.exists() || encrypted.length() <= 0) return false;
            final String storageKey = safeId(bookId);
            final String fileName = plainLocalFileName(video);
            String launchKey = storageKey + ":" + fileName;
            long nowLaunch = System.currentTimeMillis();
            synchronized (OfflineVideoManager.class) {
                if (launchKey.equals(lastNativeLaunchKey) && (nowLaunch - lastNativeLaunchAt) < 2500L) {
                    return true;
                }
                lastNativeLaunchKey = launchKey;
                lastNativeLaunchAt = nowLaunch;
            }
            // Decryption runs on the calling thread before anything is posted, so a large video
            // delays this call, and a failure returns false with no activity started.
            final File playable = preparePlayableFile(bookId, video);
            if (playable == null || !playable.exists()) return false;
            final String playablePath = playable.getAbsolutePath();
            // Only a decrypted cache copy is handed over for deletion when the player closes; a
            // legacy plain file is played in place and must survive.
            final String cleanupPath = isEncryptedFile(encrypted) ? playable.getAbsolutePath() : "";
            final String title = video.title == null || video.title.length() == 0 ? "Offline Video" : video.title;
            // The activity is started from the main looper. NEW_TASK is needed because the context
            // is the application context, not an Activity.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        Intent i = new Intent(context, OfflineVideoPlayerActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("videoPath", playablePath);
                        i.putExtra("title", title);
                        i.putExtra("deleteOnClosePath", cleanupPath);
                        context.startActivity(i);
                        BookViewActivity.requestCloseVideoPopupAfterNativePlayer();
                    } catch (Throwable ignored) {}
                }
            });
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The title is HTML-escaped before it goes into the page; a failure returns null, which lets
     * the WebView load the original request.
     */
    private WebResourceResponse offlineLaunchResponse(VideoAsset video) {
        try {
            String title = video == null || video.title == null || video.title.length() == 0 ? "Offline Video" : video.title;
            // Transparent page that notifies the parent frames that the native player opened, then blanks itself.
            String html = ""
                    + "<!doctype html><html><head>"
                    + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                    + "<style>html,body{margin:0;background:transparent;color:#fff;height:100%;font-family:sans-serif}.box{position:fixed;inset:0;display:flex;align-items:flex-start;justify-content:flex-start;text-align:left}.msg{margin:10px;background:rgba(0,0,0,.55);padding:10px 14px;border-radius:8px;font-size:13px}</style>"
                    + "<script>"
                    + "(function(){"
                    + "function notify(){try{parent.postMessage({tallevelOfflineVideoOpened:true},'*');}catch(e){}try{top.postMessage({tallevelOfflineVideoOpened:true},'*');}catch(e){}}"
                    + "function blank(){try{document.body.innerHTML='';document.documentElement.style.background='transparent';document.body.style.background='transparent';}catch(e){}}"
                    + "notify();setTimeout(notify,120);setTimeout(notify,450);setTimeout(notify,900);"
                    + "setTimeout(function(){notify();try{window.close();}catch(e){}blank();},300);"
                    + "setTimeout(function(){notify();blank();try{location.replace('about:blank');}catch(e){}},1000);"
                    + "})();"
                    + "</script>"
                    + "</head><body><div class='box'><div class='msg'>Opening offline video<br><b>" + escapeHtml(title) + "</b></div></div></body></html>";
            return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds a page with a hidden local video element and an online iframe. A probe fetch of the
     * online URL with a 3200 ms timeout picks one: success shows the iframe, while failure or
     * navigator.onLine false plays the local file. Values go in escaped for HTML attributes or
     * single-quoted JS strings, and the online URL carries the marker that makes intercept pass it
     * through.
     */
    private WebResourceResponse playerResponse(String bookId, VideoAsset video, String sourceUrl) throws Exception {
        String localUrl = localVideoUrl(bookId, video);
        String htmlUrl = escapeHtml(localUrl);
        String jsUrl = escapeJs(localUrl);
        // Tries the online player first and falls back to the local file when the probe fails.
        String html = ""
                + "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>html,body{margin:0;background:#000;height:100%;font-family:sans-serif;color:#fff;overflow:hidden}.stage{position:fixed;inset:0;background:#000}.stage>*{position:absolute;inset:0;width:100%;height:100%;border:0;background:#000}.badge{position:fixed;left:10px;top:10px;color:#fff;background:rgba(0,0,0,.55);padding:6px 10px;border-radius:8px;font-size:12px;z-index:5}.msg{position:fixed;left:0;right:0;bottom:0;background:rgba(0,0,0,.82);padding:12px 14px;text-align:center;z-index:6;font-size:13px}.msg button,.msg a{display:inline-block;margin:6px 4px 0;color:#fff;background:#1f5d99;border:0;padding:8px 14px;border-radius:6px;text-decoration:none}.hidden{display:none!important}</style>"
                + "</head><body><div class='stage'><iframe id='online' allow='autoplay; fullscreen; picture-in-picture' allowfullscreen></iframe><video id='local' class='hidden' controls autoplay playsinline webkit-playsinline preload='auto' src='"
                + htmlUrl
                + "'></video></div><div class='badge'>TalleVel Video \u2014 "
                + escapeHtml(video.title.length() > 0 ? video.title : "Offline Video")
                + "</div><div id='msg' class='msg'>Preparing video...</div><script>(function(){var online='"
                + escapeJs(onlineFallbackUrl(sourceUrl)) + "', local='" + jsUrl + "', vid='"
                + escapeJs(video.vimeoId != null && video.vimeoId.length() > 0 ? video.vimeoId : extractVimeoId(sourceUrl))
                + "';var f=document.getElementById('online'), v=document.getElementById('local'), m=document.getElementById('msg');var switched=false; function text(x){m.innerHTML=x||''; m.className=x?'msg':'msg hidden';}"
                + "function playLocal(reason){if(switched)return; switched=true; try{f.src='about:blank';f.className='hidden';}catch(e){} v.className=''; text('Playing offline video' + (reason?' \u2014 '+reason:'')); try{var p=v.play(); if(p&&p.catch)p.catch(function(){text('Tap play to start offline video');});}catch(e){} setTimeout(function(){text('');},1600);}"
                + "function playOnline(){try{v.pause();}catch(e){} v.className='hidden'; f.className=''; text('Opening online video...'); f.src=online; setTimeout(function(){if(!switched)text('');},1800);}"
                + "v.addEventListener('error',function(){text('Offline video could not start.<br><a href=\"'+online+'\">Open online video</a>');});"
                + "function onlineProbe(cb){var done=false; function finish(ok){if(done)return;done=true;cb(!!ok);} setTimeout(function(){finish(false);},3200);try{if(navigator.onLine===false){finish(false);return;}}catch(e){}try{var u=online+(online.indexOf('?')>=0?'&':'?')+'ppProbe='+(Date.now()); fetch(u,{mode:'no-cors',cache:'no-store'}).then(function(){finish(true);}).catch(function(){finish(false);});}catch(e){finish(false);}}"
                + "onlineProbe(function(ok){ if(ok){ playOnline(); } else { playLocal('offline mode'); } });})();</script></body></html>";
        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }

    private String localVideoUrl(String bookId, VideoAsset video) throws Exception {
        String encodedName = URLEncoder.encode(localFileName(video), "UTF-8").replace("+", "%20");
        String baseUrl = this.localMediaBaseUrl;
        if (baseUrl != null && baseUrl.length() > 0) {
            return this.localMediaBaseUrl + "/__ppvideo/" + encodedName;
        }
        return "file://" + localFile(bookId, video).getAbsolutePath().replace("'", "%27");
    }

    /**
     * Blank input falls back to the Vimeo home page. Otherwise the normalized URL gets
     * "?primepressOnline=1", or "&primepressOnline=1" when it already has a query.
     */
    private static String onlineFallbackUrl(String url) {
        if (url == null || url.trim().length() == 0) return "https://vimeo.com";
        String normalized = normalize(url);
        return normalized + (normalized.indexOf('?') >= 0 ? "&" : "?") + "primepressOnline=1";
    }

    /**
     * URL-decodes the input (keeping it as it is if decoding fails), drops any fragment, turns
     * JSON-escaped "\/" into "/" and trims, so escaped and plain forms of one URL give the same
     * map key.
     */
    private static String normalize(String url) {
        if (url == null) return "";
        try { url = URLDecoder.decode(url, "UTF-8"); } catch (Throwable ignored) {}
        int h = url.indexOf('#');
        if (h >= 0) url = url.substring(0, h);
        return url.replace("\\/", "/").trim();
    }

    /**
     * Returns the first run of digits after the player's video path, "vimeo.com/" or
     * "vimeo.com/video/", matched case-insensitively; a path ending "vimeo.com/video/123456?h=x"
     * gives "123456". Other URLs and null give "".
     */
    public static String extractVimeoId(String url) {
        if (url == null) return "";
        Matcher m = Pattern.compile("(?:player\\.vimeo\\.com/video/|vimeo\\.com/(?:video/)?)([0-9]+)", Pattern.CASE_INSENSITIVE).matcher(url);
        if (m.find()) return m.group(1);
        return "";
    }

    /**
     * Escapes backslashes first so the ones added for quotes are not doubled, and replaces line
     * breaks with spaces; the result is meant for single-quoted JS strings.
     */
    private static String escapeJs(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ");
    }

    /**
     * Replaces "&" first so the entities produced by the later replacements are not escaped again.
     */
    private static String escapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Every string defaults to a non-null value, and the builders in this class keep them that
     * way, so most code calls length() without null checks.
     */
    public static class VideoAsset {
        public String videoId = "";
        public String vimeoId = "";
        public String title = "";
        public String fileName = "";
        public String path = "";
        public String sha256 = "";
        public String downloadUrl = "";
        public String mimeType = "video/mp4";
        public String sourceUrl = "";
        public long sizeBytes = 0L;
    }

    /**
     * Filled by readPackStorageKey and then by extraction; all strings default to empty, and
     * videoCount ends as the number of videos actually stored.
     */
    public static class PackImportResult {
        public String packId = "";
        public String storageKey = "";
        public String subjectId = "";
        public String entitlementId = "";
        public String title = "";
        public int videoCount = 0;
    }

    /**
     * Progress text is often a headline and a detail separated by a newline, such as "Downloading
     * video 2 / 5\n<title>".
     */
    public interface ProgressListener {
        void onProgress(String message);
    }
}
