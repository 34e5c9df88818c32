/*
 * Checks a remote JSON manifest for a newer build of the app, then offers, downloads, verifies and
 * launches the installer for it. checkNow runs fetchManifest on a worker thread and filters the
 * result through isApplicableNewerUpdate. It then posts showUpdateDialog to the main thread
 * through mainHandler. The dialog's button leads to downloadAndInstall, which downloads on another
 * worker thread, checks the optional SHA-256 and calls startInstall back on the main thread.
 * Automatic checks are limited to one per 24 hours by a timestamp kept in the "updates"
 * preferences, and a forced update's dialog is shown again after a failed download or a dismissed
 * install-permission prompt.
 */
package com.tallevel.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdateManager {

    /**
     * Parsed manifest fields; after fetchManifest, a versionCode of 0 together with an empty
     * apkUrl marks an entry that cannot be installed.
     */
    private static class UpdateInfo {
        String latestVersion;
        int versionCode;
        String apkUrl;
        String sha256;
        boolean forceUpdate;
        String releaseNotes;
    }

    private final Activity activity;
    /**
     * Bound to the main looper so worker threads can hand dialog, toast and progress updates back
     * to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AppUpdateManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the installed versionCode, using the long form on API 28+ and the int field below
     * that; any lookup failure yields 0, so every positive server versionCode then counts as
     * newer.
     */
    private int currentVersionCode() {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Prefers the trimmed installed versionName and falls back to the build-time VERSION_NAME when
     * that name is blank or the lookup fails.
     */
    private String currentVersionName() {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0
            );
            if (pi.versionName != null && pi.versionName.trim().length() > 0) {
                return pi.versionName.trim();
            }
            return BuildConfig.VERSION_NAME;
        } catch (Throwable ignored) {
            return BuildConfig.VERSION_NAME;
        }
    }

    /**
     * Returns the branch encoded as a trailing letter: "2.0w" gives "w", "2.0E" gives "e", and
     * "2.0" or null give an empty branch.
     */
    private String versionBranch(String value) {
        if (value == null) return "";
        String v = value.trim().toLowerCase(Locale.US);
        if (v.endsWith("w")) return "w";
        if (v.endsWith("e")) return "e";
        return "";
    }

    /**
     * Splits a version into four numeric slots. It drops a leading "v" and the branch letter, then
     * keeps only the digits of each dot-separated part; missing or digit-free parts become 0, and
     * parts past the fourth are ignored. Example: "v1.2.10w" becomes "1.2.10", then [1, 2, 10, 0].
     */
    private int[] semanticParts(String value) {
        int[] parts = new int[]{0, 0, 0, 0};
        if (value == null) return parts;

        String v = value.trim().toLowerCase(Locale.US);
        if (v.startsWith("v")) v = v.substring(1);

        // Remove w/e branch suffix but keep the numeric semantic version.
        if (v.endsWith("w") || v.endsWith("e")) {
            v = v.substring(0, v.length() - 1);
        }

        String[] bits = v.split("\\.");
        for (int i = 0; i < bits.length && i < 4; i++) {
            try {
                String digits = bits[i].replaceAll("[^0-9]", "");
                parts[i] = digits.length() == 0 ? 0 : Integer.parseInt(digits);
            } catch (Throwable ignored) {
                parts[i] = 0;
            }
        }
        return parts;
    }

    /**
     * Compares slot by slot as numbers, so "1.10" is newer than "1.9" ([1,10,0,0] against
     * [1,9,0,0] returns 1); versions that differ only in branch letter compare equal.
     */
    private int compareSemanticVersions(String a, String b) {
        int[] av = semanticParts(a);
        int[] bv = semanticParts(b);
        for (int i = 0; i < av.length; i++) {
            if (av[i] < bv[i]) return -1;
            if (av[i] > bv[i]) return 1;
        }
        return 0;
    }

    /**
     * Accepts an entry only with a non-blank APK URL and version, a compatible branch, a higher
     * semantic version and, when versionCode is positive, a higher versionCode.
     */
    private boolean isApplicableNewerUpdate(UpdateInfo info) {
        if (info == null || info.apkUrl == null || info.apkUrl.trim().length() == 0) return false;
        if (info.latestVersion == null || info.latestVersion.trim().length() == 0) return false;

        String current = currentVersionName();
        String currentBranch = versionBranch(current);
        String latestBranch = versionBranch(info.latestVersion);

        // Ignore manifest entries that belong to a different build branch.
        if (latestBranch.length() > 0 && currentBranch.length() > 0 && !latestBranch.equals(currentBranch)) {
            // Installed "1.4w" with manifest "1.5e" is rejected here, while an installed build
            // without a suffix passes this check for any branch.
            return false;
        }

        // An e build is never moved to a release without a branch suffix.
        if ("e".equals(currentBranch) && latestBranch.length() == 0) {
            // Installed "1.4e" with manifest "1.5" ends here.
            return false;
        }

        // An equal or older semantic version is rejected here, whatever its versionCode.
        if (compareSemanticVersions(info.latestVersion, current) <= 0) return false;

        // A server versionCode, when given, must also be newer than the installed one.
        if (info.versionCode > 0 && info.versionCode <= currentVersionCode()) return false;
        return true;
    }

    /**
     * Appends the installed build's branch letter when the manifest version has none, so manifest
     * "1.5" on installed "1.4w" displays "1.5w"; a null entry or a blank version gives an empty
     * string.
     */
    private String displayLatestVersion(UpdateInfo info) {
        String latest = info == null || info.latestVersion == null ? "" : info.latestVersion.trim();
        String branch = versionBranch(currentVersionName());
        if (latest.length() > 0 && versionBranch(latest).length() == 0 && branch.length() > 0) {
            return latest + branch;
        }
        return latest;
    }

    /**
     * Passing manual as true skips the 24-hour limit and reports both "no update" and errors to
     * the user; automatic checks stay silent unless an update applies. Network and parsing run on
     * a named worker thread, and each UI call is posted to the main thread.
     */
    public void checkNow(boolean manual) {
        if (!manual && !shouldAutoCheckToday()) return;
        new Thread(() -> {
            try {
                UpdateInfo info = fetchManifest();
                // Reached only after the manifest was fetched and parsed, so a failed automatic
                // check is retried on the next call; manual checks also restart the 24-hour
                // window.
                markAutoChecked();
                if (isApplicableNewerUpdate(info)) {
                    mainHandler.post(() -> {
                        showStatus("Update available");
                        showUpdateDialog(info);
                    });
                } else if (manual) {
                    mainHandler.post(() -> {
                        showStatus("No updates available");
                        toast("You are using the latest version.");
                    });
                }
            } catch (Throwable t) {
                if (manual) {
                    mainHandler.post(() -> {
                        showStatus("Unable to check for updates");
                        toast("Unable to check for updates. Please check your Internet connection and try again.");
                    });
                }
            }
        }, "TalleVelUpdateCheck").start();
    }

    /**
     * True when more than 86,400,000 ms (24 hours) have passed since last_check; the 0 default
     * lets the first check run, and a preferences failure also allows the check.
     */
    private boolean shouldAutoCheckToday() {
        try {
            SharedPreferences sp = activity.getSharedPreferences("updates", Context.MODE_PRIVATE);
            long last = sp.getLong("last_check", 0L);
            return System.currentTimeMillis() - last > 24L * 60L * 60L * 1000L;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Saved with apply, which writes in the background; failures are ignored and leave the
     * previous timestamp in place.
     */
    private void markAutoChecked() {
        try {
            activity.getSharedPreferences("updates", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("last_check", System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the manifest URL from resources, fetches it with a cache-busting query and maps
     * alternative key names onto UpdateInfo; a blank URL, a non-2xx response or invalid JSON
     * throws, which checkNow treats as a failed check.
     */
    private UpdateInfo fetchManifest() throws Exception {
        String urlText = activity.getString(R.string.tallevel_android_update_url).trim();
        if (urlText.length() == 0) throw new IOException("Update URL is not configured.");

        String safeUrl = cacheBust(urlText);
        String json = httpGetText(safeUrl);
        JSONObject o = new JSONObject(json);

        UpdateInfo info = new UpdateInfo();
        // first takes the earliest non-blank alias, so latestVersion wins over versionName, which
        // wins over version.
        info.latestVersion = first(
                o.optString("latestVersion", ""),
                o.optString("versionName", ""),
                o.optString("version", "")
        );
        info.versionCode = o.optInt("versionCode", 0);
        info.apkUrl = first(
                o.optString("apkUrl", ""),
                o.optString("downloadUrl", ""),
                o.optString("url", "")
        );
        // Lowercased to match the lowercase hex produced by sha256File.
        info.sha256 = o.optString("sha256", "").trim().toLowerCase(Locale.US);
        info.forceUpdate = o.optBoolean("forceUpdate", false);

        // releaseNotes may be an array, which becomes one bullet line per non-blank item, or a
        // single string.
        Object notes = o.opt("releaseNotes");
        if (notes instanceof JSONArray) {
            JSONArray arr = (JSONArray) notes;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                String item = arr.optString(i, "").trim();
                if (item.length() > 0) sb.append("• ").append(item).append("\n");
            }
            info.releaseNotes = sb.toString().trim();
        } else {
            info.releaseNotes = o.optString("releaseNotes", "").trim();
        }

        // Clearing apkUrl makes isApplicableNewerUpdate reject the entry, because it requires a
        // non-blank APK URL.
        if (info.versionCode <= 0 || info.apkUrl.length() == 0) {
            // The version name remains useful for display, but automatic install requires a
            // valid versionCode and APK URL.
            info.versionCode = 0;
            info.apkUrl = "";
        }

        return info;
    }

    /**
     * The message combines the current and display versions, any notes and a forced-update line. A
     * forced update cannot be cancelled and its negative button finishes the activity, while
     * "Later" only closes the dialog. Must run on the main thread.
     */
    private void showUpdateDialog(UpdateInfo info) {
        String msg = "A new version is available.\n\n"
                + "Current: " + currentVersionName() + "\n"
                + "New: " + displayLatestVersion(info) + "\n";
        if (info.releaseNotes != null && info.releaseNotes.trim().length() > 0) {
            msg += "\nWhat's new:\n" + info.releaseNotes.trim() + "\n";
        }
        if (info.forceUpdate) msg += "\nThis update is required to continue using the app.";

        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(info.forceUpdate ? "Update required" : "New version available")
                .setMessage(msg)
                .setPositiveButton("Download Update", (d, w) -> downloadAndInstall(info));
        if (info.forceUpdate) {
            b.setNegativeButton("Exit", (d, w) -> activity.finish());
            b.setCancelable(false);
        } else {
            b.setNegativeButton("Later", null);
            b.setCancelable(true);
        }
        b.show();
    }

    /**
     * On API 26+ without install permission, shows a prompt that opens the unknown-sources
     * settings for this package, then returns, so the user must press Download Update again
     * afterwards. The dismiss listener reopens a forced update's dialog whichever button closed
     * the prompt.
     */
    private void downloadAndInstall(UpdateInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity)
                        .setTitle("Allow app updates")
                        .setMessage("Android needs your permission before TalleVel Reader can install update APK files. Enable 'Allow from this source', then return and press Download Update again.")
                        .setPositiveButton("Open Settings", (d, w) -> {
                            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                            try { activity.startActivity(i); } catch (Throwable t) { alert("Settings unavailable", safeError(t)); }
                        })
                        .setNegativeButton("Cancel", null)
                        .setOnDismissListener(d -> { if (info.forceUpdate) showUpdateDialog(info); })
                        .show();
                return;
            }
        }

        // Not cancellable; it is dismissed by the worker's success or failure post.
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setTitle("Downloading update");
        pd.setMessage("Starting download...");
        pd.setCancelable(false);
        pd.show();

        new Thread(() -> {
            try {
                File out = UpdateApkProvider.apkFile(activity);
                if (out.exists()) out.delete();
                downloadToFile(info.apkUrl, out, pd);

                // The hash check runs only when the manifest supplied sha256, and a mismatch goes
                // through the same failure path as a download error.
                if (info.sha256 != null && info.sha256.length() > 0) {
                    mainHandler.post(() -> pd.setMessage("Verifying update file..."));
                    String actual = sha256File(out);
                    if (!actual.equalsIgnoreCase(info.sha256)) {
                        throw new IOException("Update file verification failed. Please try again.");
                    }
                }

                mainHandler.post(() -> {
                    pd.dismiss();
                    startInstall(out);
                });
            } catch (Throwable t) {
                // For a forced update the required dialog is reopened before the alert, so it
                // stays beneath the error message.
                mainHandler.post(() -> {
                    pd.dismiss();
                    if (info.forceUpdate) showUpdateDialog(info);
                    alert("Update failed", safeError(t));
                });
            }
        }, "TalleVelUpdateDownload").start();
    }

    /**
     * Opens the system installer on the provider URI of the downloaded APK; the read-grant flag
     * lets the installer open that content URI, and a failure to start it is shown as an alert.
     */
    private void startInstall(File apkFile) {
        try {
            Uri uri = UpdateApkProvider.apkUri(activity);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            activity.startActivity(i);
        } catch (Throwable t) {
            alert("Install failed", "The update APK was downloaded but Android could not open the installer.\n\n" + safeError(t));
        }
    }

    /**
     * Streams the URL into out through 1 MiB buffers, following redirects and rejecting any
     * non-2xx status. Progress text is posted at most every 500 ms, and the first chunk always
     * posts because last starts at 0. Sizes are whole MiB: 5,500,000 of 12,000,000 bytes shows
     * "Downloaded 5 / 11 MB", while an unknown length (-1) or one under 1 MiB shows only the
     * amount downloaded. Streams and connection are closed on success and on failure.
     */
    private void downloadToFile(String urlText, File out, ProgressDialog pd) throws Exception {
        Utils.ensureDir(out.getParentFile());
        HttpURLConnection c = (HttpURLConnection) new URL(urlText).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "TalleVelReader/" + currentVersionName());

        InputStream in = null;
        OutputStream outStream = null;
        try {
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);

            long total = c.getContentLengthLong();
            in = new BufferedInputStream(c.getInputStream(), 1048576);
            outStream = new BufferedOutputStream(new FileOutputStream(out), 1048576);
            byte[] buf = new byte[1048576];
            long done = 0;
            int n;
            long last = 0;
            while ((n = in.read(buf)) != -1) {
                outStream.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - last > 500) {
                    // Copied into new locals because the posted lambda can capture only
                    // effectively final values.
                    long doneMb = done / 1048576L;
                    long totalMb = total > 0 ? total / 1048576L : -1;
                    mainHandler.post(() -> pd.setMessage(totalMb > 0 ? "Downloaded " + doneMb + " / " + totalMb + " MB" : "Downloaded " + doneMb + " MB"));
                    last = now;
                }
            }
            outStream.flush();
        } finally {
            Utils.closeQuietly(in);
            Utils.closeQuietly(outStream);
            c.disconnect();
        }
    }

    /**
     * Reads the whole body as UTF-8 text, with shorter timeouts than the APK download; on a
     * non-2xx status the connection is closed before throwing.
     */
    private String httpGetText(String urlText) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlText).openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(15000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "TalleVelReader/" + currentVersionName());
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new IOException("HTTP " + code);
        }
        InputStream in = c.getInputStream();
        try {
            return new String(Utils.readAll(in), StandardCharsets.UTF_8);
        } finally {
            Utils.closeQuietly(in);
            c.disconnect();
        }
    }

    private String cacheBust(String urlText) {
        return urlText + (urlText.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
    }

    /**
     * Hashes the file in 1 MiB chunks and returns 64 lowercase hex characters, two per digest
     * byte.
     */
    private String sha256File(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new BufferedInputStream(new FileInputStream(file), 1048576);
        byte[] buf = new byte[1048576];
        int n;
        try { while ((n = in.read(buf)) != -1) md.update(buf, 0, n); }
        finally { Utils.closeQuietly(in); }
        byte[] bytes = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    /**
     * Returns the first non-blank value trimmed, or an empty string when none qualifies, so
     * callers never receive null.
     */
    private String first(String... values) {
        if (values == null) return "";
        for (String v : values) if (v != null && v.trim().length() > 0) return v.trim();
        return "";
    }

    /**
     * Status text appears only when the host is MainActivity; other activities and any exception
     * are ignored.
     */
    private void showStatus(String s) {
        try { if (activity instanceof MainActivity) ((MainActivity) activity).showStatusShort(s); } catch (Throwable ignored) {}
    }

    private void toast(String s) { Toast.makeText(activity, s, Toast.LENGTH_LONG).show(); }
    private void alert(String title, String message) { new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show(); }
    /**
     * Falls back to "Unknown error" when there is no throwable or no message.
     */
    private String safeError(Throwable t) { return t == null || t.getMessage() == null ? "Unknown error" : t.getMessage(); }
}
