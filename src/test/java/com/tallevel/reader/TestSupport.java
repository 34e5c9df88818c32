/*
 * Lets the Robolectric tests pack a sample book, wait for results posted back to the main looper,
 * inspect the view tree by text or class, and read raw HTTP responses. The tree helpers search
 * depth-first in child order, so the earliest view in that order wins when several match.
 */
package com.tallevel.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallevel.stubs.Packer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests. */
final class TestSupport {

    private TestSupport() {}

    /**
     * The book id serves as both id and title, whereas buildSample takes the title from
     * index.html. The folder path is relative to the working directory.
     */
    static File packSample(String bookId, File out) throws Exception {
        Packer.packBook(new File("stubs/sample/books/" + bookId), bookId, bookId, out);
        return out;
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post back. */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Each pass idles the main looper first, so posted callbacks run before the condition is
        // checked. It then sleeps 25 ms to let worker threads progress, and gives up after 30
        // seconds.
        long end = System.currentTimeMillis() + 30_000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** The first view under root (or root) whose text is text, inside the view tagged tag if given. */
    static TextView find(View root, Object tag, String text) {
        // Text views are skipped until the tagged view is reached. The search then restarts
        // beneath it with tag null, so with tag "x" and two views showing "OK", only the one under
        // "x" is returned.
        if (tag != null && tag.equals(root.getTag())) return find(root, null, text);
        if (tag == null && root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), tag, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the given class under root (or root). */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text on screen, one per line. */
    static String screenText(View root) {
        // The children of a TextView are not visited, and a view that is neither text nor group
        // adds nothing. Texts "A" then "B" give "A\nB\n".
        if (root instanceof TextView) return ((TextView) root).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) sb.append(screenText(((ViewGroup) root).getChildAt(i)));
        }
        return sb.toString();
    }

    static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    static byte[] body(HttpURLConnection c) throws Exception {
        // getInputStream throws for error statuses, so only the bodies of successful responses
        // come back. The stream is closed after reading.
        try (InputStream in = c.getInputStream()) { return Utils.readAll(in); }
    }
}
