/*
 * Static helpers for base64 and PEM decoding, stream copying, file and folder handling, JSON and
 * raw-resource reading, and SHA-256. readAll builds on copy, and readJson, readRawText and
 * writeText build on readAll, ensureDir and closeQuietly. The helpers that open a stream close it
 * themselves, while copy and readAll leave the caller's stream open.
 */
package com.tallevel.reader;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class Utils {

    private Utils() {}

    // The PEM body between the BEGIN and END lines, base64-decoded.
    public static byte[] base64Pem(String pem) {
        StringBuilder body = new StringBuilder();
        // Splits on \n or \r\n; blank lines and any line starting with "-----", which includes the
        // BEGIN and END lines, are skipped.
        for (String line : pem.split("\r?\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("-----")) continue;
            body.append(t);
        }
        return Base64.decode(body.toString(), Base64.DEFAULT);
    }

    public static byte[] base64UrlDecode(String text) {
        // URL-safe alphabet, with no padding and no line wrapping expected.
        return Base64.decode(text, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        // Errors from close() are swallowed, so it can be called from finally blocks without
        // hiding the original exception.
        try { c.close(); } catch (Throwable ignored) {}
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }

    public static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        // Children are deleted first because a directory must be empty before delete() succeeds;
        // listFiles() returns null for a plain file.
        if (children != null) for (File c : children) deleteRecursive(c);
        f.delete();
    }

    public static void ensureDir(File dir) throws IOException {
        // A null folder is a no-op, and so is one that already exists; mkdirs failing throws.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create folder: " + dir);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * The whole file is read into memory before parsing.
     */
    public static JSONObject readJson(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        try { return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)); } finally { closeQuietly(in); }
    }

    public static String readRawText(Context context, int rawId) throws IOException {
        InputStream in = context.getResources().openRawResource(rawId);
        try { return new String(readAll(in), StandardCharsets.UTF_8); } finally { closeQuietly(in); }
    }

    public static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    public static void writeText(File file, String text) throws IOException {
        ensureDir(file.getParentFile());
        // Replaces any existing content of the file.
        FileOutputStream out = new FileOutputStream(file);
        try { out.write(text.getBytes(StandardCharsets.UTF_8)); } finally { closeQuietly(out); }
    }
}
