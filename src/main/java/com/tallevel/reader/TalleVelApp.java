package com.tallevel.reader;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

public class TalleVelApp extends Application {

    private static boolean webViewDirectoryConfigured;

    /**
     * A WebView data directory may be used by one process only, so the game's process (":game")
     * gets its own suffix. It can be set once per process, before the first WebView.
     */
    public static synchronized void configureWebViewDataDirectory(Context context) {
        if (webViewDirectoryConfigured || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        webViewDirectoryConfigured = true;
        try {
            String process = Application.getProcessName();
            if (process != null && !process.equals(context.getPackageName())) {
                WebView.setDataDirectorySuffix(process.substring(process.lastIndexOf(':') + 1));
            }
        } catch (Throwable ignored) {}
    }
}
