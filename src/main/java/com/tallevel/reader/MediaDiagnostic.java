package com.tallevel.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** A plain media log per name, kept under the app's files. */
public class MediaDiagnostic {

    private final Context context;
    private final File file;

    public MediaDiagnostic(Context context, String name) {
        this.context = context.getApplicationContext();
        String safe = (name == null || name.trim().length() == 0 ? "media" : name.trim()).replaceAll("[^A-Za-z0-9_.-]", "_");
        this.file = new File(new File(this.context.getFilesDir(), "media_diag"), safe + ".log");
    }

    public File getInternalFile() {
        return file;
    }

    /** Starts the log with the app version and the Android version. */
    public synchronized void start() {
        write("TalleVel Reader " + BuildConfig.VERSION_NAME + " on Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n", false);
    }

    public synchronized void log(String tag, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        write(time + " [" + tag + "] " + (message == null ? "" : message) + "\n", true);
    }

    public String formatHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return "{}";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public String networkSummary() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return "offline";
            return "connected type=" + info.getTypeName() + (info.isRoaming() ? " roaming" : "");
        } catch (Throwable t) {
            return "unknown";
        }
    }

    public synchronized String readTail(int maxChars) {
        if (!file.exists()) return "";
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long start = Math.max(0L, raf.length() - Math.max(0, maxChars));
            byte[] data = new byte[(int) (raf.length() - start)];
            raf.seek(start);
            raf.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public synchronized void copyFullTo(OutputStream out) throws IOException {
        if (!file.exists()) return;
        FileInputStream in = new FileInputStream(file);
        try { Utils.copy(in, out); } finally { Utils.closeQuietly(in); }
    }

    private void write(String text, boolean append) {
        FileOutputStream out = null;
        try {
            Utils.ensureDir(file.getParentFile());
            out = new FileOutputStream(file, append);
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        } finally {
            Utils.closeQuietly(out);
        }
    }
}
