/*
 * Sends JSON POST requests to the activation server and turns the replies into plain result
 * objects. Both public calls go through post(), which builds the URL from serverUrl(), writes the
 * body, and returns the parsed JSON of a 2xx reply or of an error reply that has a body. On an
 * error reply it forces "ok" to false. Fields are read with opt defaults, so a missing key becomes
 * false, "" or 0 rather than an error. HTTP 429 is reported as RateLimitedException, separate from
 * other failures.
 */
package com.tallevel.reader;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client of the activation server (R.string.tallevel_pairing_server_url). */
public class OnlineActivationClient {

    private static final int TIMEOUT_MS = 15000;

    private final Context context;

    public OnlineActivationClient(Context context) {
        // Keeps the application context, so a client made from an Activity does not hold that
        // Activity.
        this.context = context.getApplicationContext();
    }

    /** The server answered HTTP 429. */
    public static class RateLimitedException extends IOException {
        /**
         * Extends IOException, so callers that catch IOException also catch a rate limit, unless
         * they catch this type first.
         */
        public RateLimitedException(String message) { super(message); }
    }

    public static class LicenseItem {
        public String targetId;
        public String licenseCode;
        public String source;
        public String schoolCode;
        public String title;
        public String expiresAt;
    }

    public static class LicenseRestriction {
        public String targetId;
        public String bookId;
        public String status;
    }

    public static class DeviceSyncResult {
        public boolean ok;
        public boolean blocked;
        public String error;
        public long serverTimeMillis;
        public ArrayList<LicenseItem> licenses = new ArrayList<>();
        public ArrayList<LicenseRestriction> restrictions = new ArrayList<>();
    }

    public static class LicenseCheckResult {
        public boolean blocked;
        public String message;
        public long serverTimeMillis;
        public String currentState;
        public boolean revoked;
        public boolean expired;
        public boolean activationFound;
        public String licenseCode;
        public String licenseSource;
        public long expiresAtMs;
    }

    public DeviceSyncResult syncDeviceEntitlementsDetailed(String deviceId, String clientVersion) throws Exception {
        JSONObject body = new JSONObject().put("deviceId", deviceId).put("clientVersion", clientVersion);
        JSONObject json = post("/api/sync-device", body);
        DeviceSyncResult r = new DeviceSyncResult();
        // A refusal reply gets ok=false from post(), and the other fields keep whatever the server
        // sent.
        r.ok = json.optBoolean("ok", false);
        r.blocked = json.optBoolean("blocked", false);
        r.error = json.optString("error", "");
        r.serverTimeMillis = json.optLong("serverTime", 0L);
        JSONArray licenses = json.optJSONArray("licenses");
        // A missing "licenses" array gives an empty list; elements that are not objects are
        // skipped.
        for (int i = 0; licenses != null && i < licenses.length(); i++) {
            JSONObject o = licenses.optJSONObject(i);
            if (o == null) continue;
            LicenseItem item = new LicenseItem();
            item.targetId = o.optString("targetId", "");
            item.licenseCode = o.optString("licenseCode", "");
            item.source = o.optString("source", "");
            item.schoolCode = o.optString("schoolCode", "");
            item.title = o.optString("title", "");
            item.expiresAt = o.optString("expiresAt", "");
            r.licenses.add(item);
        }
        JSONArray restrictions = json.optJSONArray("restrictions");
        // Same rules as the licenses loop: no array gives an empty list, and non-object elements
        // are skipped.
        for (int i = 0; restrictions != null && i < restrictions.length(); i++) {
            JSONObject o = restrictions.optJSONObject(i);
            if (o == null) continue;
            LicenseRestriction item = new LicenseRestriction();
            item.targetId = o.optString("targetId", "");
            item.bookId = o.optString("bookId", "");
            item.status = o.optString("status", "");
            r.restrictions.add(item);
        }
        return r;
    }

    public LicenseCheckResult checkLicense(String deviceId, String targetId, String purpose) throws Exception {
        JSONObject body = new JSONObject().put("deviceId", deviceId).put("targetId", targetId).put("purpose", purpose);
        JSONObject json = post("/api/license-check", body);
        LicenseCheckResult r = new LicenseCheckResult();
        r.blocked = json.optBoolean("blocked", false);
        // Uses "message" when present, otherwise the "error" text, otherwise "".
        r.message = json.optString("message", json.optString("error", ""));
        r.serverTimeMillis = json.optLong("serverTime", 0L);
        r.currentState = json.optString("currentState", "");
        r.revoked = json.optBoolean("revoked", false);
        r.expired = json.optBoolean("expired", false);
        r.activationFound = json.optBoolean("activationFound", false);
        r.licenseCode = json.optString("licenseCode", "");
        r.licenseSource = json.optString("licenseSource", "");
        // 0 when expiresAt is absent or cannot be parsed, so callers must treat 0 as no expiry
        // time.
        r.expiresAtMs = parseIsoMillis(json.optString("expiresAt", ""));
        return r;
    }

    private String serverUrl() {
        // Trailing slashes are stripped so each path, which starts with "/", joins with exactly
        // one slash; "host//" followed by "/api/license-check" becomes "host/api/license-check".
        String url = context.getString(R.string.tallevel_pairing_server_url).trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        // A blank setting, or one still containing that marker text, throws IllegalStateException
        // before any connection is opened.
        if (url.length() == 0 || url.contains("YOUR-PAIRING-SERVER")) throw new IllegalStateException("The activation server is not set.");
        return url;
    }

    /** A 2xx answer, or another status with a JSON body (the server's refusal). 429 throws. */
    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = LegacyHttpsCompat.open(new URL(serverUrl() + path));
        InputStream in = null;
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            // The body must be fully written and the stream closed before getResponseCode() sends
            // the request and reads the status.
            try { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } finally { Utils.closeQuietly(out); }
            int code = conn.getResponseCode();
            // 429 is checked before any body is read, so a rate-limit reply never reaches the JSON
            // parser.
            if (code == 429) throw new RateLimitedException("The activation server is busy. Try again later.");
            in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream() returns null when the error reply has no body, and that case
            // becomes an IOException carrying the status.
            if (in == null) throw new IOException("Activation server error. HTTP " + code);
            // A body that is not JSON throws here, and the finally block still closes the stream.
            JSONObject json = new JSONObject(new String(Utils.readAll(in), StandardCharsets.UTF_8));
            // Forces ok=false, so a refusal body cannot report success; a body with its own "ok":
            // true is overwritten.
            if (code < 200 || code >= 300) json.put("ok", false);
            return json;
        } finally {
            Utils.closeQuietly(in);
            // Runs on success and on every exception, so the connection is released either way.
            conn.disconnect();
        }
    }

    private static long parseIsoMillis(String text) {
        if (text == null || text.trim().length() == 0) return 0L;
        // SimpleDateFormat's Z expects offsets like +0000 or +0530, so a trailing "Z" becomes
        // "+0000" and "+05:30" becomes "+0530".
        String s = text.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // Tries the form with fractional seconds first, then the one without; the first that
        // parses wins.
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"}) {
            try { return new SimpleDateFormat(pattern, Locale.US).parse(s).getTime(); } catch (Throwable ignored) {}
        }
        // 0 when neither pattern matches; parse errors are swallowed above.
        return 0L;
    }
}
