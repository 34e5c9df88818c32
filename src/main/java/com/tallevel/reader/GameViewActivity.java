/*
 * Runs a game package in a full-screen landscape WebView: onCreate checks the gamePath extra,
 * starts a BookCacheServer over that directory and loads its index.html. The WebViewClient lets
 * top-level navigation go only to local schemes and loopback hosts, and re-injects viewport CSS
 * after each page load. The native Back overlay, the system back key, the failure dialog and a
 * dead renderer all lead to closeGameAndFinish. That method uses the shared closing flag so
 * teardown runs once, destroys the WebView, stops the server and, in a process whose name ends in
 * ":game", kills that process 250 ms after finish().
 */
package com.tallevel.reader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

/**
 * WebView game player. Serves the extracted game package through a local {@link BookCacheServer} and, when running
 * in the ":game" process, kills that process shortly after the player closes.
 */
public class GameViewActivity extends Activity {
    private static final String TAG = "PPGameView";

    /**
     * Set to null by shutdownWebViewAndServer before the view is destroyed, so lifecycle callbacks
     * that check it skip a destroyed view.
     */
    private WebView webView;
    /**
     * Created only after the game path check passes; it stays null on the not-found path, which
     * shutdownWebViewAndServer tolerates.
     */
    private BookCacheServer server;
    private TextView nativeBackButton;
    /**
     * Pixel insets recorded by the safeRoot insets listener; only left and top are read, to push
     * the back button clear of system bars and cutouts.
     */
    private int safeInsetLeft = 0;
    private int safeInsetTop = 0;
    private int safeInsetRight = 0;
    private int safeInsetBottom = 0;
    private FrameLayout safeRoot;
    /**
     * Set once by closeGameAndFinish and never cleared; WebViewClient callbacks and lifecycle
     * methods read it to skip work once teardown has begun. Volatile makes a write on one thread
     * visible to reads on any other.
     */
    private volatile boolean closing = false;
    /**
     * Bound to the main looper so the delayed process kill runs on the UI thread after finish()
     * has been queued.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keep games in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate process=" + currentProcessName() + " pid=" + Process.myPid());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Applied here, then again on focus gain, on resume and after each page load, because the
        // system can bring the bars back in between.
        enterImmersiveGameMode();
        try {
            String title = getIntent().getStringExtra("title");
            String gamePath = getIntent().getStringExtra("gamePath");
            if (title != null) setTitle(title);
            // The view is built before the path check, so the failure dialog shows over the black
            // root and its buttons run the same teardown as a normal exit.
            buildWebView();
            if (gamePath == null || !new File(gamePath).exists()) {
                fail("Game package was not found.");
                return;
            }
            server = new BookCacheServer(new File(gamePath), true);
            // start() returns the base URL that is joined with "/index.html"; if it throws, the
            // catch below shows the stack trace in the failure dialog.
            String base = server.start();
            Log.i(TAG, "load start url=" + base + "/index.html");
            webView.loadUrl(base + "/index.html");
        } catch (Throwable t) {
            fail(details(t));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after the dialog closes or after bars were swiped into
        // view, hides the bars again.
        if (hasFocus) enterImmersiveGameMode();
    }

    private void enterImmersiveGameMode() {
        try {
            // API 30 and above hide the bars through WindowInsetsController, and a swipe shows
            // them only briefly; older versions use the deprecated fullscreen and immersive-sticky
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
                final WindowInsetsController wic = getWindow().getInsetsController();
                if (wic != null) {
                    wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    wic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            // API 28 and above let content extend into short-edge display cutouts instead of being
            // letterboxed around them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        } catch (Throwable ignored) {
        }
    }

    private void buildWebView() {
        TalleVelApp.configureWebViewDataDirectory(this);
        webView = new WebView(this);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // File and content access stay on, but pages loaded from file URLs may not read other file
        // URLs or reach other origins.
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setLoadsImagesAutomatically(true);
        s.setBlockNetworkImage(false);
        s.setBlockNetworkLoads(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setTextZoom(100);
        s.setSaveFormData(false);
        s.setGeolocationEnabled(false);
        // With no cache, every resource is requested again from the local server on each load.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Game audio and video may start without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // An https page may not load any http subresource.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) s.setOffscreenPreRaster(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // setRenderPriority is deprecated; the try keeps a failing call from stopping the WebView
        // setup.
        try { s.setRenderPriority(WebSettings.RenderPriority.HIGH); } catch (Throwable ignored) {}

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    if (request != null && request.getUrl() != null && request.isForMainFrame()) {
                        final String url = request.getUrl().toString();
                        if (!isAllowedTopLevelGameNavigation(url)) {
                            showBlockedNavigationToast();
                            return true;
                        }
                    }
                } catch (Throwable ignored) {}
                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (!isAllowedTopLevelGameNavigation(url)) {
                        showBlockedNavigationToast();
                        return true;
                    }
                } catch (Throwable ignored) {}
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(TAG, "page started closing=" + closing + " url=" + shortUrl(url));
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "page finished closing=" + closing + " url=" + shortUrl(url));
                // The about:blank load done during teardown also fires this callback; skipping it
                // keeps the script off a closing view.
                if (closing) return;
                injectGameSafeAreaCss(view);
                enterImmersiveGameMode();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.w(TAG, "received error code=" + errorCode + " desc=" + description + " url=" + shortUrl(failingUrl));
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // If the game WebView renderer dies, close only this game player/process.
                Log.e(TAG, "renderer gone didCrash=" + (detail != null && detail.didCrash()));
                closeGameAndFinish(false);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        safeRoot = new FrameLayout(this);
        safeRoot.setBackgroundColor(0xff000000);
        try {
            safeRoot.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    try {
                        // Null insets count as zero on every side; the insets are returned
                        // unchanged so child views still receive them.
                        safeInsetLeft = insets == null ? 0 : insets.getSystemWindowInsetLeft();
                        safeInsetTop = insets == null ? 0 : insets.getSystemWindowInsetTop();
                        safeInsetRight = insets == null ? 0 : insets.getSystemWindowInsetRight();
                        safeInsetBottom = insets == null ? 0 : insets.getSystemWindowInsetBottom();
                        positionNativeBackButton();
                    } catch (Throwable ignored) {}
                    return insets;
                }
            });
        } catch (Throwable ignored) {}
        // The WebView fills the root; the back button is added after it, so it is drawn above the
        // game.
        safeRoot.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addNativeBackButton();
        setContentView(safeRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds an 86 x 42 dp semi-transparent label pinned to the top-left corner; clicking it
     * closes the game as a user action.
     */
    private void addNativeBackButton() {
        try {
            if (safeRoot == null) return;
            nativeBackButton = new TextView(this);
            nativeBackButton.setText("\u2039 Back");
            nativeBackButton.setTextColor(0xffffffff);
            nativeBackButton.setTextSize(14f);
            nativeBackButton.setTypeface(null, android.graphics.Typeface.BOLD);
            nativeBackButton.setGravity(android.view.Gravity.CENTER);
            nativeBackButton.setPadding(dpLocal(10), 0, dpLocal(10), 0);
            nativeBackButton.setBackgroundColor(0x99000000);
            nativeBackButton.setClickable(true);
            nativeBackButton.setFocusable(true);
            nativeBackButton.setElevation(dpLocal(18));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpLocal(86), dpLocal(42), android.view.Gravity.LEFT | android.view.Gravity.TOP);
            nativeBackButton.setLayoutParams(lp);
            safeRoot.addView(nativeBackButton);
            nativeBackButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { closeGameAndFinish(true); }
            });
            positionNativeBackButton();
        } catch (Throwable ignored) {}
    }

    private void positionNativeBackButton() {
        try {
            if (nativeBackButton == null) return;
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) nativeBackButton.getLayoutParams();
            if (lp == null) return;
            // Margins are the system inset plus 8 dp on the left and 6 dp on the top; at density
            // 2.0 with a 48 px left inset, leftMargin is 16 + 48 = 64 px.
            lp.leftMargin = Math.max(dpLocal(8), safeInsetLeft + dpLocal(8));
            lp.topMargin = Math.max(dpLocal(6), safeInsetTop + dpLocal(6));
            nativeBackButton.setLayoutParams(lp);
        } catch (Throwable ignored) {}
    }


    private boolean isAllowedTopLevelGameNavigation(String url) {
        if (url == null) return false;
        try {
            final String raw = url.trim();
            if (raw.length() == 0) return false;
            final String lower = raw.toLowerCase(Locale.US);
            // These pseudo-URLs are allowed by prefix before parsing, since they carry no host to
            // check.
            if (lower.equals("about:blank") || lower.startsWith("javascript:") || lower.startsWith("data:") || lower.startsWith("blob:")) return true;
            final Uri uri = Uri.parse(raw);
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            // A URL with no scheme, such as a relative path, is refused.
            if (scheme == null) return false;
            final String s = scheme.toLowerCase(Locale.US);
            // Games may navigate inside file://, content:// or the local HTTP server.
            if ("file".equals(s) || "content".equals(s)) return true;
            if ("http".equals(s) || "https".equals(s)) {
                if (host == null) return false;
                final String h = host.toLowerCase(Locale.US);
                // The host must equal one of these literal loopback names exactly, after
                // lowercasing; any other host, including a LAN address, is blocked.
                return "127.0.0.1".equals(h) || "localhost".equals(h) || "::1".equals(h);
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void showBlockedNavigationToast() {
        try {
            Toast.makeText(this, "External link blocked inside reader", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    /**
     * The script makes sure a viewport meta tag with viewport-fit=cover and user-scalable=no
     * exists. It reuses a single style element found by its id, so repeated page loads overwrite
     * its rules instead of adding copies. Errors inside the page are swallowed by the script's own
     * try.
     */
    private void injectGameSafeAreaCss(WebView view) {
        if (view == null) return;
        try {
            final String js = "(function(){"
                    + "try{"
                    + "var m=document.querySelector('meta[name=viewport]');"
                    + "if(!m){m=document.createElement('meta');m.name='viewport';document.head&&document.head.appendChild(m);}"
                    + "m.setAttribute('content','width=device-width, initial-scale=1, viewport-fit=cover, user-scalable=no');"
                    + "var s=document.getElementById('tallevel-game-safe-style');"
                    + "if(!s){s=document.createElement('style');s.id='tallevel-game-safe-style';(document.head||document.documentElement).appendChild(s);}"
                    + "s.innerHTML='html,body{margin:0!important;width:100%!important;height:100%!important;overflow:hidden!important;} body{touch-action:manipulation;}';"
                    + "}catch(e){}"
                    + "})();";
            view.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    private int dpLocal(int dp) {
        try {
            // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px. If the
            // display metrics can't be read, the dp value is returned unchanged.
            return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
        } catch (Throwable ignored) {
            return dp;
        }
    }

    /**
     * Shows a generic message to the user; the copy button puts the full report, usually a stack
     * trace, on the clipboard. Both buttons end in closeGameAndFinish, and a null message becomes
     * "Unknown error".
     */
    private void fail(final String msg) {
        final String report = msg == null ? "Unknown error" : msg;
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Game could not open")
                .setMessage("Game could not open on this device. Please close it and try again. If it happens again, copy the technical report and send it to support.")
                .setPositiveButton("Close", (d, w) -> closeGameAndFinish(true));
        b.setNegativeButton("Copy technical report", (d, w) -> {
            try {
                final ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("TalleVel game report", report));
                Toast.makeText(GameViewActivity.this, "Technical report copied", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
            closeGameAndFinish(true);
        });
        b.show();
    }

    private String details(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String s = sw.toString();
        // Caps the report at 3500 characters plus a "\n..." marker so the clipboard text stays
        // bounded.
        if (s.length() > 3500) s = s.substring(0, 3500) + "\n...";
        return s;
    }

    @Override
    public void onBackPressed() {
        // The back key closes the whole player instead of going back in the WebView history.
        closeGameAndFinish(true);
    }

    /**
     * Teardown happens first, then finish(), then, only in the ":game" process, a kill 250 ms
     * later. In any other process the activity just finishes. The closing guard turns every later
     * call into a no-op.
     */
    private void closeGameAndFinish(final boolean userInitiated) {
        if (closing) return;
        closing = true;
        Log.i(TAG, "closeGameAndFinish user=" + userInitiated + " process=" + currentProcessName());
        try { shutdownWebViewAndServer(); } catch (Throwable ignored) {}
        try { finish(); } catch (Throwable ignored) {}

        // Kill the separate game process shortly after finishing, giving the window removal time to complete.
        if (isGameProcess()) {
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        Log.i(TAG, "kill isolated game process pid=" + Process.myPid());
                        Process.killProcess(Process.myPid());
                    } catch (Throwable ignored) {}
                }
            }, 250);
        }
    }

    private void shutdownWebViewAndServer() {
        // The field is cleared before any teardown step, so a second call, for example from
        // onDestroy after closeGameAndFinish, finds null and skips the view.
        final WebView wv = webView;
        webView = null;
        if (wv != null) {
            // Each step has its own try so one failure does not skip the rest; loading about:blank
            // stops the game page, and the view is detached from its parent before destroy().
            try { wv.stopLoading(); } catch (Throwable ignored) {}
            try { wv.loadUrl("about:blank"); } catch (Throwable ignored) {}
            try { wv.onPause(); } catch (Throwable ignored) {}
            try { wv.pauseTimers(); } catch (Throwable ignored) {}
            try { wv.clearHistory(); } catch (Throwable ignored) {}
            try { wv.clearCache(true); } catch (Throwable ignored) {}
            try { wv.setWebChromeClient(null); } catch (Throwable ignored) {}
            try { wv.setWebViewClient(new WebViewClient()); } catch (Throwable ignored) {}
            try {
                final ViewParent p = wv.getParent();
                if (p instanceof ViewGroup) ((ViewGroup) p).removeView(wv);
            } catch (Throwable ignored) {}
            try { wv.removeAllViews(); } catch (Throwable ignored) {}
            try { wv.destroy(); } catch (Throwable ignored) {}
        }
        if (server != null) {
            // The server is stopped and its reference dropped, so a later call skips it.
            try { server.stop(); } catch (Throwable ignored) {}
            server = null;
        }
    }

    @Override
    protected void onPause() {
        // Once closing has begun the view is already paused or destroyed, so it is left alone.
        if (webView != null && !closing) {
            try { webView.onPause(); } catch (Throwable ignored) {}
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enterImmersiveGameMode();
        if (webView != null && !closing) {
            try { webView.onResume(); } catch (Throwable ignored) {}
            // resumeTimers restarts the process-wide WebView timers that teardown's pauseTimers
            // stops; it is skipped while closing.
            try { webView.resumeTimers(); } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy closing=" + closing + " process=" + currentProcessName());
        // Covers finishes the activity did not start itself; after closeGameAndFinish both fields
        // are already null, so only the log line does anything.
        try { shutdownWebViewAndServer(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /**
     * Finds this process by matching its pid in the running-process list; returns "" if the list,
     * the service or any match is missing.
     */
    private String currentProcessName() {
        try {
            final int pid = Process.myPid();
            final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                final List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                if (procs != null) {
                    for (ActivityManager.RunningAppProcessInfo p : procs) {
                        if (p != null && p.pid == pid) return p.processName;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    private boolean isGameProcess() {
        try {
            final String p = currentProcessName();
            // The ":game" suffix marks the separate game process; the "" fallback gives false, so
            // no kill is scheduled.
            return p != null && p.endsWith(":game");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String shortUrl(String url) {
        if (url == null) return "";
        // Log URLs are cut to 180 characters plus "...", which keeps long data: URLs from flooding
        // the log.
        return url.length() > 180 ? url.substring(0, 180) + "..." : url;
    }
}
