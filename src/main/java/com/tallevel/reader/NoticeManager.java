/*
 * Gives the app a list of server notices the user has not dismissed. list asks fetch for a fresh
 * body from the configured server, falls back to readCache when that fails, then parses it and
 * filters out blank or dismissed keys. fetch stores each body that parses through writeCache, so
 * the cache file always holds the last good answer. Dismissed keys are kept as a string set in
 * private SharedPreferences, which both dismiss and list read. Every failure is swallowed, so
 * callers get an empty list or a silent no-op instead of an exception.
 */
package com.tallevel.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager {

    private static final String PREFS = "tallevel-notices";
    private static final String KEY_DISMISSED = "dismissedKeys";
    private static final int TIMEOUT_MS = 12000;
    private static final String CACHE_FILE = "notices_cache.json";

    /**
     * All fields start non-null, and parse fills them only through str, so parsed notices never
     * carry null strings.
     */
    public static class Notice {
        public String key = "";
        public String title = "";
        public String message = "";
        public String level = "info";
    }

    private final Context context;

    public NoticeManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Never throws: any failure on the way ends with whatever was collected so far, usually an
     * empty list.
     */
    public List<Notice> list(String deviceId) {
        ArrayList<Notice> out = new ArrayList<>();
        try {
            String json = fetch(deviceId);
            // Used when the server is unconfigured, unreachable, answers outside 2xx or with a body
            // that does not parse.
            if (json == null) json = readCache();
            if (json == null) return out;
            List<Notice> parsed = parse(json);
            if (parsed == null) return out;
            Set<String> dismissed = dismissedKeys();
            for (Notice n : parsed) {
                // str has already trimmed the key, so it is empty only when both dismissKey and id
                // are missing or blank. Such a notice could never be dismissed, so it is dropped.
                if (n.key == null || n.key.trim().length() == 0) continue;
                if (dismissed.contains(n.key)) continue;
                out.add(n);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    public void dismiss(String key) {
        try {
            if (key == null || key.trim().length() == 0) return;
            // A fresh set is written back instead of changing the stored one in place. add returns
            // false for a key already present, so a duplicate dismissal skips the write.
            Set<String> current = new HashSet<>(dismissedKeys());
            if (current.add(key.trim())) {
                prefs().edit().putStringSet(KEY_DISMISSED, current).apply();
            }
        } catch (Throwable ignored) {
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private Set<String> dismissedKeys() {
        try {
            Set<String> items = prefs().getStringSet(KEY_DISMISSED, null);
            // The set from getStringSet must not be modified, so callers get their own copy.
            return items == null ? new HashSet<String>() : new HashSet<String>(items);
        } catch (Throwable ignored) {
        }
        return new HashSet<String>();
    }

    private String serverUrl() {
        try {
            String url = context.getString(R.string.tallevel_pairing_server_url);
            if (url == null) return "";
            url = url.trim();
            while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            // A URL containing this marker is treated as if no server were set, so no request is
            // made.
            if (url.contains("YOUR-PAIRING-SERVER")) return "";
            return url;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private String fetch(String deviceId) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            String base = serverUrl();
            if (base.length() == 0) return null;
            // A null device id is sent as an empty parameter value instead of aborting the
            // request.
            String q = "?deviceId=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8");
            conn = LegacyHttpsCompat.open(new URL(base + "/api/notices" + q));
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            in = conn.getInputStream();
            String body = new String(Utils.readAll(in), StandardCharsets.UTF_8);
            // Only a body that parses is cached, so a malformed response cannot replace the last
            // usable copy, and it counts as no answer so list falls back to that copy.
            if (parse(body) == null) return null;
            writeCache(body);
            return body;
        } catch (Throwable ignored) {
            return null;
        } finally {
            Utils.closeQuietly(in);
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private List<Notice> parse(String body) {
        try {
            // Returning null here separates an unusable body from a valid one with no notices.
            // {"notices":[]} or an object without that array yields an empty list, which fetch
            // still caches.
            if (body == null || body.trim().length() == 0) return null;
            JSONObject obj = new JSONObject(body);
            JSONArray arr = obj.optJSONArray("notices");
            ArrayList<Notice> out = new ArrayList<>();
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                Notice n = new Notice();
                n.key = str(item, "dismissKey");
                // When dismissKey is missing, id serves as the key, e.g. {"id":"a7"} gets key
                // "a7".
                if (n.key.length() == 0) n.key = str(item, "id");
                n.title = str(item, "title");
                n.message = str(item, "message");
                n.level = str(item, "level");
                if (n.level.length() == 0) n.level = "info";
                // A notice with only a title shows that title as its message too.
                if (n.message.length() == 0 && n.title.length() > 0) n.message = n.title;
                out.add(n);
            }
            return out;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String str(JSONObject o, String name) {
        try {
            String v = o.optString(name, "");
            return v == null ? "" : v.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private File cacheFile() {
        return new File(context.getFilesDir(), CACHE_FILE);
    }

    private String readCache() {
        FileInputStream in = null;
        try {
            File file = cacheFile();
            // With no cache file, list ends up returning an empty list.
            if (!file.exists()) return null;
            in = new FileInputStream(file);
            return new String(Utils.readAll(in), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return null;
        } finally {
            Utils.closeQuietly(in);
        }
    }

    // Writes to a temporary file first, then replaces the cache file with it.
    private void writeCache(String body) {
        FileOutputStream out = null;
        File tmp = null;
        try {
            tmp = new File(context.getFilesDir(), CACHE_FILE + ".tmp");
            out = new FileOutputStream(tmp);
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The temp file is closed before the rename so its bytes are complete. Clearing out
            // keeps finally from closing it twice.
            Utils.closeQuietly(out);
            out = null;
            File dst = cacheFile();
            // If the old cache cannot be removed, it is kept and the new copy is thrown away. The
            // target is deleted first because renameTo may fail when it still exists.
            if (dst.exists() && !dst.delete()) {
                tmp.delete();
                return;
            }
            if (!tmp.renameTo(dst)) {
                tmp.delete();
            }
        } catch (Throwable ignored) {
        } finally {
            Utils.closeQuietly(out);
        }
    }
}
