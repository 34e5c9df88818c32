/*
 * Rewrites direct audio-file URLs from one file host onto the configured AUDIO_CDN_PATTERN base
 * followed by the decoded, re-encoded file name, and exposes that base as a quoted JavaScript
 * string literal. rewrite checks isEnabled before anything else, so its result depends first on
 * that switch.
 */
package com.tallevel.reader;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps direct MediaFire audio links onto a CDN path built from the audio file name.
 * The mapping is currently disabled.
 */
public final class AudioCdnMapper {
    private static final Pattern AUDIO_NAME = Pattern.compile("([^/?#]+\\.(?:mp3|m4a|ogg|wav|aac))(?:[/?#]|$)", Pattern.CASE_INSENSITIVE);

    private AudioCdnMapper() {}

    public static boolean isEnabled() {
        return false;
    }

    public static boolean isMediaFireAudioUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.US);
        return lower.contains("mediafire.com") && (
                lower.contains(".mp3") || lower.contains(".m4a") || lower.contains(".ogg") || lower.contains(".wav") || lower.contains(".aac")
        );
    }

    /**
     * Any exception, a non-matching URL or a missing file name returns the input unchanged.
     * Trailing slashes are stripped from the base so exactly one "/" joins it to the file name.
     */
    public static String rewrite(String url, String token) {
        try {
            if (!isEnabled() || !isMediaFireAudioUrl(url)) return url;
            String fileName = extractFileName(url);
            if (fileName == null || fileName.trim().length() == 0) return url;
            String safeFile = encodePathSegment(safeDecode(fileName));
            safeToken(token);
            return BuildConfig.AUDIO_CDN_PATTERN.replaceAll("/+$", "") + "/" + safeFile;
        } catch (Throwable ignored) {
            return url;
        }
    }

    public static String extractFileName(String url) {
        if (url == null) return null;
        try {
            // Turns JSON-escaped "\/" into "/" before matching, and the loop keeps the last match
            // in the URL.
            String value = url.replace("\\/", "/");
            Matcher m = AUDIO_NAME.matcher(value);
            String last = null;
            while (m.find()) last = m.group(1);
            return last;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String jsPatternLiteral() {
        try {
            return js(BuildConfig.AUDIO_CDN_PATTERN);
        } catch (Throwable ignored) {
            return "''";
        }
    }

    /**
     * Protects a literal "+" as %2B because URLDecoder would otherwise turn it into a space; if
     * decoding fails, the raw value is kept.
     */
    private static String safeDecode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Throwable ignored) { return value; }
    }

    /**
     * URLEncoder produces form encoding, so "+" for spaces becomes %20 and encoded slashes are
     * restored: "Track 1.mp3" becomes "Track%201.mp3".
     */
    private static String encodePathSegment(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%2F", "/");
        } catch (Throwable ignored) { return value; }
    }

    private static String safeToken(String token) {
        if (token == null) return "";
        return token.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Wraps value in single quotes and escapes backslashes, single quotes, CR and LF so the result
     * can sit inside JavaScript source.
     */
    private static String js(String value) {
        StringBuilder out = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') out.append("\\\\");
            else if (c == '\'') out.append("\\'");
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else out.append(c);
        }
        out.append("'");
        return out.toString();
    }
}
