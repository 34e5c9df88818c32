/*
 * Shows a downloaded book in a full-screen WebView. onCreate reads the book identifiers from the
 * launching intent, starts a local BookCacheServer over the prepared zip, gets the offline audio
 * and video maps ready, and then loads index.html from the server's base URL. Each time a page
 * finishes loading, scripts are injected into it; they rewrite media URLs, send downloaded Vimeo
 * videos and audio links to native players, and report page media events through JavaScript
 * bridges into a MediaDiagnostic log. While the activity is resumed, a license watch on the UI
 * handler checks the local activation status every second and syncs with the server now and then,
 * closing the book when the license is no longer active.
 */
package com.tallevel.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state lives in fields that several callbacks share. The UI thread, WebView request threads,
 * JavaScript bridge threads, MediaPlayer callbacks and the license worker all read these fields or
 * call audioDiag, so code that touches them can run on any of those threads.
 */
public class BookViewActivity extends Activity {
    /**
     * The version string is written into the first diagnostic line, the share subject, the saved
     * log's file name and the client label sent with the device entitlement sync.
     */
    private static final String TALLEVEL_ANDROID_VERSION = "2.7.273w";
    /**
     * Static, so the flag outlives the instance that set it and any instance's onResume can pick
     * it up. onResume clears the flag before it runs the close script, so one request produces one
     * cleanup burst.
     */
    private static volatile boolean closeVideoPopupPending = false;

    private WebView webView;
    private FrameLayout safeRoot;
    /**
     * Created only when the zip named in the intent exists. onDestroy stops it and sets it to
     * null.
     */
    private BookCacheServer server;
    private OfflineMediaManager offlineMediaManager;
    private OfflineVideoManager offlineVideoManager;
    /**
     * Main-looper handler that runs the license watch, the delayed popup-close passes and the
     * native video launch. Some callers create it again if it is null, so a maintainer should not
     * count on it being set only here.
     */
    private Handler uiHandler;
    /**
     * True on API 23 and lower. It turns off zoom controls, raises render priority, injects CSS
     * that shortens animations and shows a one-time toast.
     */
    private boolean legacyPerformanceMode = false;
    private LicenseManager licenseManager;
    private OnlineActivationClient onlineClient;
    private ExecutorService licenseWorker;
    /**
     * At most one player is current. playAudioNative releases the old one through stopNativeAudio
     * before it creates a new one. The completion and error listeners clear this field only while
     * it still points at their own player.
     */
    private MediaPlayer nativeAudioPlayer;
    /**
     * Label inside the bottom audio bar. setNativeAudioVisible reaches the bar itself through this
     * label's parent, so the label must stay a direct child of the bar.
     */
    private TextView nativeAudioStatus;
    /**
     * Together with lastNativeAudioAt, this suppresses a second play request for the same URL that
     * arrives within 1200 ms, for example a navigation and a bridge call fired by one tap.
     */
    private String lastNativeAudioUrl;
    private long lastNativeAudioAt = 0L;
    private String bookId;
    /**
     * The license is checked against this id. It is the trimmed licenseTargetId extra when that
     * extra is non-blank, and bookId otherwise.
     */
    private String licenseTargetId;
    /**
     * Minimum left and right padding in pixels, chosen once from the screen's short side.
     * applyBookSafeMargins falls back to 8dp when it is still zero.
     */
    private int baseBookSafeMarginPx = 0;
    /**
     * The key used for every offline video lookup: manifest loading, interception and native
     * launch. Audio lookups use bookId instead.
     */
    private String videoStorageKey;
    /**
     * The base URL returned by server.start(). It prefixes index.html, allows navigations back
     * into the book and marks /__ppmedia/ URLs as inline audio. It stays null when no zip was
     * found, which turns off those checks and the offline media rewrite.
     */
    private String bookServerBaseUrl;
    /**
     * Together with lastLiveLicenseSyncAt, this allows at most one server sync at a time and at
     * most one start every 10 seconds.
     */
    private boolean liveLicenseSyncRunning = false;
    private long lastLiveLicenseSyncAt = 0L;

    /**
     * Closes this reader when the app broadcasts the activation-gate action. Registered once, in
     * onCreate.
     */
    private BroadcastReceiver activationGateReceiver;


    /**
     * Created in initAudioDiagnosticLog, or lazily by audioDiag if that has not happened yet.
     * Every diagnostic read and write goes through it when it is present.
     */
    private MediaDiagnostic mediaDiagnostic;

    /**
     * Internal log file path, refreshed after each log call. The read and save paths fall back to
     * it only when mediaDiagnostic is null.
     */
    private File audioDiagnosticFile;

    /**
     * Setup order matters here: the handler and the performance mode come first, the identifiers
     * and diagnostics next, then the WebView, and only then the server and the first page load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because later steps, such as the video bridge and the license watch, post
        // work to it.
        uiHandler = new Handler(Looper.getMainLooper());

        // Full-screen reader without system status/navigation bars; keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The immersive flags are applied before setContentView and again on focus, resume and
        // configuration changes, because the system can bring the bars back.
        enterImmersiveBookMode();

        // Must be set before buildWebView, which reads it to pick the zoom and render settings.
        legacyPerformanceMode = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;

        try {
            String title        = getIntent().getStringExtra("title");
            String zipPath      = getIntent().getStringExtra("zipPath");
            bookId              = getIntent().getStringExtra("bookId");
            // Called right after bookId is assigned, because MediaDiagnostic is built with the
            // book id. Any audioDiag call made before this point would lazily create a diagnostic
            // with a null id.
            initAudioDiagnosticLog();
            String videoPackId  = getIntent().getStringExtra("videoPackId");
            String entitlementId = getIntent().getStringExtra("entitlementId");
            String targetFromIntent = getIntent().getStringExtra("licenseTargetId");
            // A blank or missing extra falls back to the book id. For example, "  AB12-SB "
            // becomes "AB12-SB", while "" or null gives bookId.
            licenseTargetId = (targetFromIntent != null && targetFromIntent.trim().length() > 0)
                ? targetFromIntent.trim()
                : bookId;
            licenseManager = new LicenseManager(this);
            onlineClient = new OnlineActivationClient(this);
            licenseWorker = Executors.newSingleThreadExecutor();

            registerActivationGateReceiver();

            // Priority: an explicit videoPackId is used as given ("VP1" gives "VP1"). Otherwise an
            // entitlementId gets a "-VIDEOS" suffix ("E7" gives "E7-VIDEOS"). With neither, the
            // book id itself is the video key.
            if (videoPackId != null && videoPackId.trim().length() > 0) {
                videoStorageKey = videoPackId.trim();
            } else if (entitlementId != null && entitlementId.trim().length() > 0) {
                videoStorageKey = entitlementId.trim() + "-VIDEOS";
            } else {
                videoStorageKey = bookId;
            }

            offlineMediaManager = new OfflineMediaManager(this);
            offlineVideoManager = new OfflineVideoManager(this);

            if (title != null) setTitle(title);
            // Built before the server starts so that the WebView, its bridges and its clients
            // exist before the first loadUrl.
            buildWebView();

            // The zip must already be prepared on disk. A null or missing path goes straight to
            // the failure dialog without loading anything.
            if (zipPath != null && new File(zipPath).exists()) {
                server = new BookCacheServer(new File(zipPath), false, offlineMediaManager, bookId, offlineVideoManager, videoStorageKey);
                // start() returns the base URL that every local page and media URL is built from.
                bookServerBaseUrl = server.start();

                // Local media is served by the book server; prepare the runtime maps before loading the book.
                offlineMediaManager.setLocalMediaBaseUrl(bookServerBaseUrl);
                offlineVideoManager.setLocalMediaBaseUrl(bookServerBaseUrl);
                // Both maps are keyed the same way the interceptors query them later: audio by
                // bookId, video by videoStorageKey.
                offlineMediaManager.prepareRuntimeAudioMap(bookId);
                offlineVideoManager.prepareRuntimeVideoMap(videoStorageKey);
                // Records, before any page runs, how many manifest items are downloaded, so the
                // log can be compared with the snapshot taken at page finish.
                logAudioManifestSnapshot("after-prepare-runtime-map");

                if (legacyPerformanceMode) {
                    showLegacyNotice();
                }

                // The book's entry page. Everything else loads relative to this URL or through the
                // interceptors.
                webView.loadUrl(bookServerBaseUrl + "/index.html");
            } else {
                fail("Prepared book cache was not found.");
            }
        } catch (Throwable t) {
            fail(details(t));
        }
    }

    /**
     * Dialogs, toasts and a swipe can bring the system bars back. Hiding them again when focus
     * returns keeps the reader full screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterImmersiveBookMode();
    }

    /**
     * Padding is reset to the base margins with zero insets until the inset listener delivers the
     * new window insets, and layout is requested so the WebView resizes to the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        enterImmersiveBookMode();
        try { applyBookSafeMargins(0, 0, 0, 0); } catch(Throwable ignored) {}
        try { if (webView != null) webView.requestLayout(); } catch(Throwable ignored) {}
    }

    /**
     * API 30 and later use the insets controller, which lets a swipe show the bars for a moment.
     * Older versions use the fullscreen flag and the immersive-sticky flags. From API 28 the
     * window may draw into the short-edge cutout. Failures are swallowed because this runs from
     * many lifecycle callbacks.
     */
    private void enterImmersiveBookMode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Creates the WebView, configures it, registers its bridges and clients, and wraps it in a
     * padded FrameLayout together with the native overlays. onCreate calls it once, before any
     * page is loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void buildWebView() {
        // This static switch affects every WebView in the process. It is on only when the app is
        // built as debuggable.
        try { WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); } catch (Throwable ignored) {}

        // The WebView sits inside a padded FrameLayout that follows the window insets.
        webView = new WebView(this);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);

        // DOM storage and database for the book's saved state.
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);

        // File and content URLs may be loaded, but pages loaded from file URLs cannot read other
        // files or reach other origins.
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);

        s.setLoadsImagesAutomatically(true);
        s.setBlockNetworkImage(false);
        s.setBlockNetworkLoads(false);

        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        // Keep the text rendering scale fixed across devices.
        s.setTextZoom(100);
        // Form data and geolocation are turned off. The reader keeps its state in DOM storage
        // instead.
        s.setSaveFormData(false);
        s.setGeolocationEnabled(false);

        // Media may autoplay without a gesture; mixed content is allowed in compatibility mode.
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Without a required gesture, media elements that scripts or the native bridge start or
        // silence behave the same as ones the user tapped.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode decides, per resource type, whether an http resource may load inside
        // a page from the https or loopback origin.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            s.setOffscreenPreRaster(false);
        }

        // Legacy devices lose zoom entirely and get a higher render priority. Newer devices keep
        // pinch zoom without the on-screen zoom buttons.
        if (legacyPerformanceMode) {
            s.setBuiltInZoomControls(false);
            s.setDisplayZoomControls(false);
            try { s.setRenderPriority(WebSettings.RenderPriority.HIGH); } catch (Throwable ignored) {}
        } else {
            s.setBuiltInZoomControls(true);
            s.setDisplayZoomControls(false);
        }

        // Registered before any page loads, because the injected offline-video script calls
        // window.TalleVelVideoBridge.playVimeo. Changing either name breaks the page scripts that
        // look these objects up.
        try { webView.addJavascriptInterface(new TalleVelVideoBridge(), "TalleVelVideoBridge"); } catch (Throwable ignored) {}
        try { webView.addJavascriptInterface(new TalleVelAudioBridge(), "TalleVelAudioBridge"); } catch (Throwable ignored) {}

        // Diagnostics bridge, exposed under both names. It does not modify playback.
        try {
            // The same object is registered under both names because the injected scripts look up
            // TalleVelMediaDiag first and fall back to TalleVelAudioDiag. A rename here
            // silently stops their logging.
            TalleVelAudioDiagnosticBridge diagBridge = new TalleVelAudioDiagnosticBridge();
            webView.addJavascriptInterface(diagBridge, "TalleVelAudioDiag");
            webView.addJavascriptInterface(diagBridge, "TalleVelMediaDiag");
        } catch (Throwable ignored) {}

        webView.setWebViewClient(new WebViewClient() {
            // Audio links opened in the WebView stay inside the book and are handed to the native player.

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    if (request != null && request.getUrl() != null) {
                        String u = request.getUrl().toString();
                        try {
                            // The logging sits in its own try block, so a failure while formatting
                            // the log line cannot skip the interception below.
                            if (looksAudioDiagnosticUrl(u)) {
                                audioDiag("native-request method=" + request.getMethod()
                                        + " mainFrame=" + request.isForMainFrame()
                                        + " hasGesture=" + request.hasGesture()
                                        + " headers=" + diagHeaders(request.getRequestHeaders())
                                        + " network=" + diagNetwork()
                                        + " url=" + diagTrim(u, 1200));
                            }
                        } catch (Throwable ignored) {}
                        // A URL that both managers could claim is therefore served by the video
                        // manager.
                        if (offlineVideoManager != null) {
                            WebResourceResponse res = offlineVideoManager.intercept(videoStorageKey, u);
                            if (res != null) { audioDiag("native-intercept-video url=" + diagTrim(u, 700)); return res; }
                        }
                        if (offlineMediaManager != null) {
                            WebResourceResponse res = offlineMediaManager.intercept(bookId, u);
                            if (res != null) { audioDiag("native-intercept-audio-local2766 mime=" + safeMime(res) + " url=" + diagTrim(u, 700)); return res; }
                        }
                    }
                } catch (Throwable ignored) {}
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    if (url != null) {
                        try { if (looksAudioDiagnosticUrl(url)) audioDiag("native-request-legacy url=" + diagTrim(url, 700)); } catch (Throwable ignored) {}
                        if (offlineVideoManager != null) {
                            WebResourceResponse res = offlineVideoManager.intercept(videoStorageKey, url);
                            if (res != null) { audioDiag("native-intercept-video-legacy url=" + diagTrim(url, 700)); return res; }
                        }
                        if (offlineMediaManager != null) {
                            WebResourceResponse res = offlineMediaManager.intercept(bookId, url);
                            if (res != null) { audioDiag("native-intercept-audio-local2766-legacy mime=" + safeMime(res) + " url=" + diagTrim(url, 700)); return res; }
                        }
                    }
                } catch (Throwable ignored) {}
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Audio links are played natively before the frame check, so an audio link is
                // taken over even when it loads in a subframe. Only main-frame navigations are
                // held to the local allow-list; subframes load freely.
                try {
                    if (request != null && request.getUrl() != null) {
                        String u = request.getUrl().toString();
                        try { if (looksAudioDiagnosticUrl(u)) audioDiag("native-override mainFrame=" + request.isForMainFrame() + " hasGesture=" + request.hasGesture() + " url=" + diagTrim(u, 700)); } catch (Throwable ignored) {}
                        if (handleInlineAudioNavigation(view, u)) { audioDiag("native-override-play-inline url=" + diagTrim(u, 700)); return true; }
                        // Top-level navigation must not leave the local book.
                        if (request.isForMainFrame() && !isAllowedTopLevelWebViewNavigation(u)) {
                            audioDiag("native-override-blocked-mainframe url=" + diagTrim(u, 700));
                            showBlockedNavigationToast();
                            return true;
                        }
                    }
                } catch (Throwable ignored) {}
                // Returning false lets WebView load the URL itself. An exception in the checks
                // above also ends up here and lets the navigation through.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This overload has no frame information, so every navigation that reaches it is
                // checked as if it were in the main frame.
                try {
                    try { if (looksAudioDiagnosticUrl(url)) audioDiag("native-override-legacy url=" + diagTrim(url, 700)); } catch (Throwable ignored) {}
                    if (handleInlineAudioNavigation(view, url)) { audioDiag("native-override-play-inline-legacy url=" + diagTrim(url, 700)); return true; }
                    if (!isAllowedTopLevelWebViewNavigation(url)) {
                        audioDiag("native-override-blocked-mainframe-legacy url=" + diagTrim(url, 700));
                        showBlockedNavigationToast();
                        return true;
                    }
                } catch (Throwable ignored) {}
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try { audioDiag("page-started url=" + diagTrim(url, 1200)); } catch(Throwable ignored) {}
                try { super.onPageStarted(view, url, favicon); } catch(Throwable ignored) {}
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                try { if (looksAudioDiagnosticUrl(url)) audioDiag("load-resource network=" + diagNetwork() + " url=" + diagTrim(url, 1200)); } catch(Throwable ignored) {}
                try { super.onLoadResource(view, url); } catch(Throwable ignored) {}
            }

            // The scripts run in this order: the Vimeo https fix, the audio CDN rewrite, the
            // offline video and offline audio rewrites, and then the diagnostics. Each rewrite
            // wraps the setAttribute installed before it, so a later wrapper sees the value first
            // and passes its result down the chain. Each inline script guards itself with a window
            // flag, so a repeated finish on the same document does not install it twice.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                audioDiag("page-finished url=" + diagTrim(url, 700));
                logAudioManifestSnapshot("on-page-finished");
                injectVimeoHttpsFix(view);
                injectAudioCdnRewrite(view);
                injectOfflineVideoRewrite(view);
                injectOfflineMediaRewrite(view);
                injectMediaDiagnostic(view);
                if (legacyPerformanceMode) injectLegacyPerformanceCss(view);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Failures are logged only when the URL looks like media or the description
                // mentions audio, which keeps ordinary page errors out of the log.
                try { if (looksAudioDiagnosticUrl(failingUrl) || String.valueOf(description).toLowerCase().contains("audio")) audioDiag("received-error-legacy code=" + errorCode + " desc=" + diagTrim(description, 400) + " url=" + diagTrim(failingUrl, 900)); } catch(Throwable ignored) {}
                try { super.onReceivedError(view, errorCode, description, failingUrl); } catch(Throwable ignored) {}
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                try {
                    String u = request == null || request.getUrl() == null ? "" : request.getUrl().toString();
                    if (looksAudioDiagnosticUrl(u)) {
                        // A null response is logged as empty fields rather than skipped, so the
                        // failing URL and the network summary are still recorded.
                        audioDiag("received-http-error status=" + (errorResponse == null ? "" : errorResponse.getStatusCode())
                                + " reason=" + diagTrim(errorResponse == null ? "" : errorResponse.getReasonPhrase(), 200)
                                + " responseHeaders=" + diagHeaders(errorResponse == null ? null : errorResponse.getResponseHeaders())
                                + " requestHeaders=" + diagHeaders(request == null ? null : request.getRequestHeaders())
                                + " network=" + diagNetwork()
                                + " url=" + diagTrim(u, 1200));
                    }
                } catch(Throwable ignored) {}
                try { super.onReceivedHttpError(view, request, errorResponse); } catch(Throwable ignored) {}
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                try { audioDiag("received-ssl-error url=" + diagTrim(error == null ? "" : error.getUrl(), 900) + " primary=" + (error == null ? "" : error.getPrimaryError())); } catch(Throwable ignored) {}
                // Without a handler call here, the superclass's default handling cancels the load,
                // so a certificate error is logged and the resource is not loaded.
                try { super.onReceivedSslError(view, handler, error); } catch(Throwable ignored) {}
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                try {
                    WebView.HitTestResult hit = view == null ? null : view.getHitTestResult();
                    audioDiag("chrome-create-window dialog=" + isDialog + " userGesture=" + isUserGesture
                            + " hitType=" + (hit == null ? -1 : hit.getType())
                            + " extra=" + diagTrim(hit == null ? null : hit.getExtra(), 700));
                } catch(Throwable ignored) {}
                return false;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                try { audioDiag("chrome-show-custom-view class=" + (view == null ? "" : view.getClass().getName()) + " w=" + (view == null ? -1 : view.getWidth()) + " h=" + (view == null ? -1 : view.getHeight())); } catch(Throwable ignored) {}
                try { super.onShowCustomView(view, callback); } catch(Throwable ignored) {}
            }

            @Override
            public void onHideCustomView() {
                try { audioDiag("chrome-hide-custom-view"); } catch(Throwable ignored) {}
                try { super.onHideCustomView(); } catch(Throwable ignored) {}
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the 10, 50, 80 and 100 percent milestones are logged, so each page load
                // adds at most four lines.
                try { if (newProgress == 10 || newProgress == 50 || newProgress == 80 || newProgress == 100) audioDiag("chrome-progress value=" + newProgress); } catch(Throwable ignored) {}
                try { super.onProgressChanged(view, newProgress); } catch(Throwable ignored) {}
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                try {
                    if (consoleMessage != null) {
                        String msg = String.valueOf(consoleMessage.message());
                        String level = String.valueOf(consoleMessage.messageLevel());
                        if (looksAudioDiagnosticUrl(msg) || msg.toLowerCase().contains("error") || msg.toLowerCase().contains("reject") || !"LOG".equalsIgnoreCase(level)) {
                            audioDiag("console level=" + level + " line=" + consoleMessage.lineNumber() + " source=" + diagTrim(consoleMessage.sourceId(), 500) + " msg=" + diagTrim(msg, 1600));
                        }
                    }
                } catch (Throwable ignored) {}
                return super.onConsoleMessage(consoleMessage);
            }
        });

        try {
            // Download requests are only logged. With nothing else done, the page never saves a
            // file this way.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                try { audioDiag("download-listener mime=" + diagTrim(mimetype, 120) + " len=" + contentLength + " url=" + diagTrim(url, 900)); } catch(Throwable ignored) {}
            });
        } catch(Throwable ignored) {}


        safeRoot = new FrameLayout(this);
        // This grey shows in the padding around the WebView that applyBookSafeMargins sets.
        safeRoot.setBackgroundColor(0xFF9A9A9A);

        // Horizontal safe margin scaled to the screen size.
        baseBookSafeMarginPx = computeResponsiveSafeMarginPx();
        applyBookSafeMargins(0, 0, 0, 0);

        // Follow the real window insets; top/bottom get only a small inset.
        try {
            // The insets are passed on unchanged, so child views still receive them. Only this
            // container's padding reacts to them.
            safeRoot.setOnApplyWindowInsetsListener((v, insets) -> {
                try {
                    int left = insets == null ? 0 : insets.getSystemWindowInsetLeft();
                    int top = insets == null ? 0 : insets.getSystemWindowInsetTop();
                    int right = insets == null ? 0 : insets.getSystemWindowInsetRight();
                    int bottom = insets == null ? 0 : insets.getSystemWindowInsetBottom();
                    applyBookSafeMargins(left, top, right, bottom);
                } catch (Throwable ignored) {}
                return insets;
            });
        } catch (Throwable ignored) {}

        // Added before the back button and the audio bar, so those later children, which also have
        // elevation, draw on top of the page.
        safeRoot.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        addFloatingBackButton();
        addNativeAudioStatusBar();

        setContentView(safeRoot, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    // Native Back button drawn over the reader.
    private void addFloatingBackButton() {
        try {
            if (safeRoot == null) return;
            TextView back = new TextView(this);
            back.setText("‹ Back");
            back.setTextColor(0xFFFFFFFF);
            back.setTextSize(14);
            back.setTypeface(null, Typeface.BOLD);
            back.setGravity(Gravity.CENTER);
            back.setPadding(dpLocal(10), 0, dpLocal(10), 0);
            back.setBackgroundColor(0x88000000);
            back.setElevation(dpLocal(10));

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpLocal(82), dpLocal(40), Gravity.TOP | Gravity.LEFT);
            lp.leftMargin = dpLocal(10);
            lp.topMargin = dpLocal(8);
            safeRoot.addView(back, lp);

            // A tap closes the reader the same way the system Back key does.
            back.setOnClickListener(v -> finish());
            // Long press opens the media diagnostics in copyable form.
            back.setOnLongClickListener(v -> { showAudioDiagnosticReport(); return true; });
        } catch (Throwable ignored) {}
    }


    // Status bar with a Stop button for the native audio player.
    private void addNativeAudioStatusBar() {
        try {
            if (safeRoot == null) return;
            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(dpLocal(10), 0, dpLocal(8), 0);
            bar.setBackgroundColor(0xDD11253A);
            bar.setElevation(dpLocal(12));

            TextView label = new TextView(this);
            label.setText("Audio playing");
            label.setTextColor(0xFFFFFFFF);
            label.setTextSize(12);
            label.setSingleLine(true);

            TextView stop = new TextView(this);
            stop.setText("Stop");
            stop.setTextColor(0xFFFFFFFF);
            stop.setTextSize(12);
            stop.setGravity(Gravity.CENTER);
            stop.setTypeface(null, Typeface.BOLD);
            stop.setPadding(dpLocal(12), 0, dpLocal(12), 0);
            stop.setBackgroundColor(0xFF0B5D86);

            // The label takes the remaining width (weight 1) next to the fixed 76dp Stop button.
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            bar.addView(label, labelLp);
            bar.addView(stop, new LinearLayout.LayoutParams(dpLocal(76), dpLocal(34)));
            bar.setVisibility(View.GONE);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpLocal(48), Gravity.BOTTOM | Gravity.LEFT);
            lp.leftMargin = dpLocal(12);
            lp.rightMargin = dpLocal(12);
            lp.bottomMargin = dpLocal(8);
            safeRoot.addView(bar, lp);
            nativeAudioStatus = label;
            stop.setOnClickListener(v -> stopNativeAudio());
            // The empty listener makes the bar clickable, so taps on it are consumed instead of
            // reaching the page underneath.
            bar.setOnClickListener(v -> {});
        } catch (Throwable ignored) {}
    }

    /**
     * Posted to the UI thread because MediaPlayer listeners and bridge calls can run elsewhere. A
     * null text keeps the current label and only changes visibility.
     */
    private void setNativeAudioVisible(final boolean visible, final String text) {
        try {
            if (safeRoot == null) return;
            runOnUiThread(() -> {
                try {
                    View bar = nativeAudioStatus == null ? null : (View) nativeAudioStatus.getParent();
                    if (nativeAudioStatus != null && text != null) nativeAudioStatus.setText(text);
                    if (bar != null) bar.setVisibility(visible ? View.VISIBLE : View.GONE);
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Idempotent: with no player it only hides the bar and logs. stop and release are guarded
     * separately, so a player in a bad state is still released and the field is still cleared.
     */
    private void stopNativeAudio() {
        try {
            if (nativeAudioPlayer != null) {
                try { nativeAudioPlayer.stop(); } catch (Throwable ignored) {}
                try { nativeAudioPlayer.release(); } catch (Throwable ignored) {}
                nativeAudioPlayer = null;
            }
            setNativeAudioVisible(false, null);
            audioDiag("native-audio-stop");
        } catch (Throwable ignored) {}
    }

    /**
     * Dedup, replacement of the old player, listener wiring and the data source choice all run on
     * the UI thread, so calls from bridge threads and WebView callbacks are serialized. A blank
     * URL is dropped before posting.
     */
    private void playAudioNative(String url, String reason) {
        try {
            final String clean = url == null ? "" : url.trim();
            if (clean.length() == 0) return;
            runOnUiThread(() -> {
                final String playUrl = clean;
                try {
                    long now = System.currentTimeMillis();
                    // Example: a play at t=1000 ms records the URL. The same URL at t=1800 is
                    // skipped (800 < 1200) and leaves the timestamp at 1000. At t=2300 the gap is
                    // 1300, so it plays again. A different URL always plays.
                    if (playUrl.equals(lastNativeAudioUrl) && now - lastNativeAudioAt < 1200L) {
                        audioDiag("native-audio-play-dedup reason=" + diagTrim(reason, 120) + " url=" + diagTrim(playUrl, 700));
                        return;
                    }
                    lastNativeAudioUrl = playUrl;
                    lastNativeAudioAt = now;
                    // Releases the previous player and hides the bar before the new player is
                    // created, so two sources never play at once.
                    stopNativeAudio();
                    MediaPlayer mp = new MediaPlayer();
                    try {
                        mp.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build());
                    } catch (Throwable ignored) {}
                    // Playback starts only after prepareAsync finishes. The bar is shown here, not
                    // earlier, so a URL that fails to prepare never shows "Audio playing".
                    mp.setOnPreparedListener(player -> {
                        try {
                            audioDiag("native-audio-prepared duration=" + player.getDuration() + " url=" + diagTrim(playUrl, 1200));
                            player.start();
                            setNativeAudioVisible(true, "Audio playing");
                            audioDiag("native-audio-started pos=" + player.getCurrentPosition() + " url=" + diagTrim(playUrl, 1200));
                        } catch (Throwable t) {
                            audioDiag("native-audio-start-error " + diagTrim(String.valueOf(t), 600));
                        }
                    });
                    mp.setOnBufferingUpdateListener((player, percent) -> audioDiag("native-audio-buffering percent=" + percent + " pos=" + safePlayerPosition(player) + " url=" + diagTrim(playUrl, 1200)));
                    mp.setOnInfoListener((player, what, extra) -> { audioDiag("native-audio-info what=" + what + " extra=" + extra + " pos=" + safePlayerPosition(player) + " url=" + diagTrim(playUrl, 1200)); return false; });
                    mp.setOnCompletionListener(player -> {
                        try { player.release(); } catch (Throwable ignored) {}
                        // The identity check keeps a late completion from an old player from
                        // clearing a newer player that replaced it.
                        if (nativeAudioPlayer == player) nativeAudioPlayer = null;
                        setNativeAudioVisible(false, null);
                        audioDiag("native-audio-complete url=" + diagTrim(playUrl, 700));
                    });
                    mp.setOnErrorListener((player, what, extra) -> {
                        audioDiag("native-audio-error what=" + what + " extra=" + extra + " url=" + diagTrim(playUrl, 700));
                        try { player.release(); } catch (Throwable ignored) {}
                        if (nativeAudioPlayer == player) nativeAudioPlayer = null;
                        setNativeAudioVisible(false, null);
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener for this failure.
                        return true;
                    });
                    nativeAudioPlayer = mp;
                    audioDiag("native-audio-prepare reason=" + diagTrim(reason, 120) + " url=" + diagTrim(playUrl, 700));
                    // A /__ppmedia/ URL whose file is already on disk is played straight from the
                    // file descriptor. Any other URL, including a /__ppmedia/ one whose file is
                    // missing, is handed to MediaPlayer as a URL.
                    File localFile = resolveLocalPpMediaFile(playUrl);
                    if (localFile != null && localFile.exists()) {
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(localFile);
                            // The explicit offset and length cover the whole file. The API allows
                            // the stream to be closed as soon as setDataSource returns, which the
                            // finally block below does.
                            mp.setDataSource(fis.getFD(), 0L, localFile.length());
                            audioDiag("native-audio-local-file2766 file=" + diagTrim(localFile.getName(), 220) + " size=" + localFile.length());
                        } finally {
                            try { if (fis != null) fis.close(); } catch (Throwable ignored) {}
                        }
                    } else {
                        mp.setDataSource(playUrl);
                    }
                    mp.prepareAsync();
                } catch (Throwable t) {
                    audioDiag("native-audio-prepare-error " + diagTrim(String.valueOf(t), 500) + " url=" + diagTrim(playUrl, 700));
                    setNativeAudioVisible(false, null);
                }
            });
        } catch (Throwable ignored) {}
    }


    // Media diagnostics are saved internally so the user can read, copy or export them as a .log file.
    private static final int REQUEST_SAVE_MEDIA_DIAG = 27193;


    /**
     * Marks the FlipBuilder video popup to be closed once this activity returns
     * to the foreground after the native video player.
     */
    public static void requestCloseVideoPopupAfterNativePlayer() {
        closeVideoPopupPending = true;
    }

    /**
     * Maps a /__ppmedia/ URL to a file directly inside this book's media folder. Example:
     * ".../__ppmedia/Track%201.mp3?x=1#t" is cut to "Track%201.mp3", decoded to "Track 1.mp3" and
     * looked up in bookMediaDir(bookId). It returns null for any other URL, a missing or empty
     * file, or a failure.
     */
    private File resolveLocalPpMediaFile(String url) {
        try {
            if (url == null || offlineMediaManager == null || bookId == null) return null;
            String u = url.trim();
            int marker = u.indexOf("/__ppmedia/");
            if (marker < 0) return null;
            String rel = u.substring(marker + "/__ppmedia/".length());
            int q = rel.indexOf('?');
            if (q >= 0) rel = rel.substring(0, q);
            int h = rel.indexOf('#');
            if (h >= 0) rel = rel.substring(0, h);
            rel = URLDecoder.decode(rel, "UTF-8");
            // Names containing a slash, a backslash or ".." are refused after decoding, so only
            // direct children of the media folder resolve. This also refuses a plain name such as
            // "a..mp3".
            if (rel.contains("/") || rel.contains("\\") || rel.contains("..")) return null;
            File f = new File(offlineMediaManager.bookMediaDir(bookId), rel);
            if (f.exists() && f.isFile() && f.length() > 0L) return f;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Starts the diagnostic session for this book and writes a header line with the build string,
     * so every later line in the log belongs to this session.
     */
    private void initAudioDiagnosticLog() {
        try {
            mediaDiagnostic = new MediaDiagnostic(this, bookId);
            mediaDiagnostic.start();
            audioDiagnosticFile = mediaDiagnostic.getInternalFile();
            audioDiag("diagnostic-build version=" + TALLEVEL_ANDROID_VERSION + " mode=MEDIA_DIAG");
        } catch (Throwable ignored) {}
    }

    /**
     * Called from the UI thread, WebView request threads, bridge threads and MediaPlayer
     * callbacks; synchronized keeps the lazy creation and the writes from interleaving. Null
     * messages are logged as empty, and failures are swallowed so logging never breaks the caller.
     */
    private synchronized void audioDiag(String message) {
        try {
            if (mediaDiagnostic == null) mediaDiagnostic = new MediaDiagnostic(this, bookId);
            mediaDiagnostic.log("MEDIA", message == null ? "" : message);
            audioDiagnosticFile = mediaDiagnostic.getInternalFile();
        } catch (Throwable ignored) {}
    }


    /**
     * Without a diagnostic object the raw map is stringified, and any failure yields "{}". The
     * network summary falls back to "unknown" in the same way.
     */
    private String diagHeaders(Map<String, String> headers) { try { return mediaDiagnostic == null ? String.valueOf(headers) : mediaDiagnostic.formatHeaders(headers); } catch (Throwable ignored) { return "{}"; } }
    private String diagNetwork() { try { return mediaDiagnostic == null ? "unknown" : mediaDiagnostic.networkSummary(); } catch (Throwable ignored) { return "unknown"; } }

    /**
     * Returns -1 for a null player, or when the player's current state makes getCurrentPosition
     * throw.
     */
    private int safePlayerPosition(MediaPlayer player) { try { return player == null ? -1 : player.getCurrentPosition(); } catch (Throwable ignored) { return -1; } }
    /**
     * Opened by a long press on Back. The last 12000 characters go to the clipboard first, then a
     * scrollable dialog shows them. Share sends a longer 60000-character tail, and Save exports
     * the full log through the document picker.
     */
    private void showAudioDiagnosticReport() {
        try {
            String text = readLastAudioDiagnostic(12000);
            if (text == null || text.trim().length() == 0) text = "";
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("TalleVel audio", text));
                Toast.makeText(this, "Audio info copied", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
            TextView tv = new TextView(this);
            tv.setText(text);
            tv.setTextSize(11);
            tv.setPadding(dpLocal(12), dpLocal(10), dpLocal(12), dpLocal(10));
            tv.setMovementMethod(new ScrollingMovementMethod());
            new AlertDialog.Builder(this)
                    .setTitle("Media diagnostics")
                    .setMessage("The latest log was copied. Use Share for a quick report or Save for the complete file.")
                    .setView(tv)
                    .setNegativeButton("Share", (d,w) -> shareAudioDiagnosticText(readLastAudioDiagnostic(60000)))
                    .setNeutralButton("Save", (d,w) -> saveMediaDiagnosticFile())
                    .setPositiveButton("Close", null)
                    .show();
        } catch (Throwable t) {
            Toast.makeText(this, "Diagnostic not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The diagnostic object's readTail comes first. The file fallback reads the last bytes, with a
     * floor of 1000. Example: a 5000-byte file with maxChars 12000 reads all 5000 bytes from
     * offset 0, while maxChars 500 still reads the last 1000 bytes.
     */
    private String readLastAudioDiagnostic(int maxChars) {
        try {
            if (mediaDiagnostic != null) return mediaDiagnostic.readTail(maxChars);
            if (audioDiagnosticFile == null || !audioDiagnosticFile.exists()) return "";
            RandomAccessFile raf = new RandomAccessFile(audioDiagnosticFile, "r");
            long len = raf.length();
            int want = (int) Math.min(Math.max(1000, maxChars), len);
            raf.seek(Math.max(0, len - want));
            byte[] buf = new byte[want];
            raf.readFully(buf);
            raf.close();
            return new String(buf, "UTF-8");
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * A null text makes the share read its own 20000-character tail. If no app accepts the
     * chooser, the toast points to the copy that the dialog already placed on the clipboard.
     */
    private void shareAudioDiagnosticText(String text) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "TalleVel Android media diagnostic " + TALLEVEL_ANDROID_VERSION);
            share.putExtra(Intent.EXTRA_TEXT, text == null ? readLastAudioDiagnostic(20000) : text);
            startActivity(Intent.createChooser(share, "Share audio diagnostic"));
        } catch (Throwable t) {
            try { Toast.makeText(this, "Share failed. Log was copied to clipboard.", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
        }
    }

    /**
     * The suggested name replaces every character outside letters, digits, '.', '_' and '-' with
     * '_'. The picker's answer arrives in onActivityResult under REQUEST_SAVE_MEDIA_DIAG.
     */
    private void saveMediaDiagnosticFile() {
        try {
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            create.addCategory(Intent.CATEGORY_OPENABLE);
            create.setType("text/plain");
            String safe = TALLEVEL_ANDROID_VERSION.replaceAll("[^A-Za-z0-9._-]", "_");
            create.putExtra(Intent.EXTRA_TITLE, "PPMediaDiag_" + safe + ".log");
            startActivityForResult(create, REQUEST_SAVE_MEDIA_DIAG);
        } catch (Throwable t) {
            Toast.makeText(this, "Could not open the file saver.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SAVE_MEDIA_DIAG || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try (OutputStream os = getContentResolver().openOutputStream(data.getData())) {
            if (os == null) throw new IOException("Output stream is unavailable");
            if (mediaDiagnostic != null) {
                mediaDiagnostic.copyFullTo(os);
            } else if (audioDiagnosticFile != null && audioDiagnosticFile.exists()) {
                try (InputStream is = new FileInputStream(audioDiagnosticFile)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = is.read(buf)) >= 0) os.write(buf, 0, n);
                }
            }
            Toast.makeText(this, "Media log saved", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(this, "Media log could not be saved", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Injects the bundled pp_media_diag.js asset on every page finish. An empty read means the
     * asset is missing or unreadable and is logged as such. The script's result value is logged
     * when evaluation completes.
     */
    private void injectMediaDiagnostic(WebView view) {
        try {
            if (view == null) return;
            String js = readAssetText("pp_media_diag.js");
            if (js.length() == 0) {
                audioDiag("media-diag-js-missing");
                return;
            }
            view.evaluateJavascript(js, v -> audioDiag("media-diag-js-evaluated result=" + diagTrim(v, 300)));
        } catch (Throwable t) {
            audioDiag("media-diag-js-error " + diagTrim(String.valueOf(t), 600));
        }
    }


    /**
     * Reads the whole asset as UTF-8. Any failure returns "", which callers treat as "missing".
     */
    private String readAssetText(String name) {
        InputStream is = null;
        try {
            is = getAssets().open(name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        } catch (Throwable ignored) {
            return "";
        } finally {
            try { if (is != null) is.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Logs the offline audio manifest for one phase. A detail line is written for each of the
     * first 40 items only, while the downloaded/total summary counts every item. Null items are
     * skipped but still count in the total.
     */
    private void logAudioManifestSnapshot(String source) {
        try {
            if (offlineMediaManager == null || bookId == null) {
                audioDiag("manifest-snapshot phase=" + source + " unavailable");
                return;
            }
            ArrayList<OfflineMediaManager.MediaItem> items = offlineMediaManager.loadManifest(bookId);
            int count = items == null ? 0 : items.size();
            int ready = 0;
            if (items != null) {
                File mediaDir = offlineMediaManager.bookMediaDir(bookId);
                audioDiag("manifest-snapshot phase=" + source + " count=" + count + " dir=" + diagTrim(mediaDir == null ? "" : mediaDir.getAbsolutePath(), 500));
                for (int i = 0; i < items.size(); i++) {
                    OfflineMediaManager.MediaItem item = items.get(i);
                    if (item == null) continue;
                    boolean ok = offlineMediaManager.isDownloaded(bookId, item);
                    if (ok) ready++;
                    File file = item.fileName == null ? null : new File(mediaDir, item.fileName);
                    String local = offlineMediaManager.localMediaUrl(item);
                    if (i < 40) {
                        audioDiag("manifest-item index=" + (i + 1)
                                + " downloaded=" + ok
                                + " file=" + diagTrim(item.fileName, 160)
                                + " exists=" + (file != null && file.exists())
                                + " size=" + (file == null || !file.exists() ? 0L : file.length())
                                + " local=" + diagTrim(local, 300)
                                + " original=" + diagTrim(item.originalUrl, 700)
                                + " resolved=" + diagTrim(item.resolvedUrl, 700));
                    }
                }
            }
            audioDiag("manifest-summary phase=" + source + " downloaded=" + ready + "/" + count);
        } catch (Throwable t) {
            audioDiag("manifest-snapshot-error phase=" + source + " error=" + diagTrim(String.valueOf(t), 400));
        }
    }

    /**
     * Newlines become spaces so each diagnostic entry stays on one line. Example: "abcdef" with
     * max 4 gives "abcd...". A value at or under max is returned unchanged, and null gives "".
     */
    private String diagTrim(String value, int max) {
        try {
            if (value == null) return "";
            String clean = value.replace('\n', ' ').replace('\r', ' ');
            if (clean.length() <= max) return clean;
            return clean.substring(0, Math.max(0, max)) + "...";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A case-insensitive substring test that decides what gets logged. Words like "audio", "video"
     * or "sound" anywhere in the text match, so some non-media URLs and console messages are
     * logged too.
     */
    private boolean looksAudioDiagnosticUrl(String value) {
        if (value == null) return false;
        try {
            String u = value.toLowerCase();
            return u.contains("__ppmedia") || u.contains("__ppvideo") || u.contains("mediafire") || u.contains("vimeo") ||
                    u.contains(".mp3") || u.contains(".m4a") || u.contains(".aac") || u.contains(".wav") || u.contains(".ogg") || u.contains(".opus") ||
                    u.contains(".mp4") || u.contains(".m4v") || u.contains(".mov") || u.contains(".webm") || u.contains(".m3u8") ||
                    u.contains("audio") || u.contains("video") || u.contains("sound") || u.contains("speaker");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String safeMime(WebResourceResponse res) {
        if (res == null) return "";
        try { return String.valueOf(res.getMimeType()); } catch (Throwable ignored) { return ""; }
    }


    /**
     * Example: a 1080x2340 screen at density 3 has a short side of 360dp and gets 6dp (18 px). A
     * 1200 px short side at density 2 is 600dp and gets 8dp. Anything wider gets 10dp. Missing
     * metrics give a short side of 0 and therefore 6dp.
     */
    private int computeResponsiveSafeMarginPx() {
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm == null || dm.density <= 0 ? 1f : dm.density;
            int shortPx = dm == null ? 0 : Math.min(dm.widthPixels, dm.heightPixels);
            int shortDp = (int) (shortPx / density);
            // Smaller screens get a smaller safe margin.
            if (shortDp <= 360) return dpLocal(6);
            if (shortDp <= 600) return dpLocal(8);
            return dpLocal(10);
        } catch (Throwable ignored) {
            return dpLocal(8);
        }
    }

    /**
     * Left and right take the larger of the base margin and the inset, while top and bottom are
     * capped at 2dp. Example at density 3 with an 18 px base: a 90 px left cutout gives 90, no
     * right inset gives 18, and a 72 px top inset gives 6.
     */
    private void applyBookSafeMargins(int left, int top, int right, int bottom) {
        try {
            if (safeRoot == null) return;
            int margin = baseBookSafeMarginPx > 0 ? baseBookSafeMarginPx : dpLocal(8);
            int safeLeft = Math.max(margin, Math.max(0, left));
            int safeRight = Math.max(margin, Math.max(0, right));
            // Top and bottom get at most 2dp; no navigation-bar reserve.
            int safeTop = Math.max(0, Math.min(dpLocal(2), Math.max(0, top)));
            int safeBottom = Math.max(0, Math.min(dpLocal(2), Math.max(0, bottom)));
            safeRoot.setPadding(safeLeft, safeTop, safeRight, safeBottom);
        } catch (Throwable ignored) {}
    }

    /**
     * On API 23 and later it requires an active network with the internet capability. Older
     * versions ask whether the active network is connected. A missing manager or a failure counts
     * as available.
     */
    private boolean isNetworkProbablyAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network net = cm.getActiveNetwork();
                if (net == null) return false;
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                return ni != null && ni.isConnected();
            }
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Takes over an audio-looking navigation. The WebView is told the URL was handled, so it never
     * loads the URL, and the native player plays it instead.
     */
    private boolean handleInlineAudioNavigation(WebView view, String url) {
        try {
            if (url == null) return false;
            String clean = url.trim();
            if (!isLikelyInlineAudioUrl(clean)) return false;
            audioDiag("handle-inline-audio-navigation url=" + diagTrim(clean, 700));
            // The audio link is not opened in the WebView; it goes to the native player.
            playAudioUrlInline(view, clean);
            return true;
        } catch(Throwable ignored) {}
        return false;
    }

    /**
     * Video markers are checked first. For example, "clip.mp4?x=song.mp3" is not audio. Any URL
     * under the book server's /__ppmedia/ path counts as audio whatever its extension; elsewhere
     * only .mp3, .m4a, .wav and .ogg match.
     */
    private boolean isLikelyInlineAudioUrl(String url) {
        if (url == null) return false;
        try {
            String clean = url.trim();
            String lower = clean.toLowerCase();
            // Video links are never treated as audio.
            if (lower.contains("vimeo.com") || lower.contains("player.vimeo.com") || lower.contains(".mp4") || lower.contains(".m3u8")) return false;
            // Trailing slashes are stripped from the base first, so a base ending in "/" still
            // matches "<base>/__ppmedia/" rather than "<base>//__ppmedia/".
            if (bookServerBaseUrl != null && clean.startsWith(bookServerBaseUrl.replaceAll("/+$","") + "/__ppmedia/")) return true;
            return lower.contains(".mp3") || lower.contains(".m4a") || lower.contains(".wav") || lower.contains(".ogg");
        } catch(Throwable ignored) {}
        return false;
    }


    /**
     * Starts native playback, then silences every page media element, so the page and the native
     * player do not play the same clip at once.
     */
    private void playAudioUrlInline(WebView view, String url) {
        try {
            if (url == null) return;
            final String src = url;
            playAudioNative(src, "navigation");
            if (view != null) {
                // Silence every WebView media element while the native player handles the audio.
                view.evaluateJavascript("(function(){try{var v=document.querySelectorAll('video,audio');for(var i=0;i<v.length;i++){try{v[i].pause();v[i].removeAttribute('autoplay');v[i].muted=true;v[i].removeAttribute('src');v[i].load&&v[i].load();}catch(e){}}}catch(e){}})();", null);
            }
        } catch(Throwable ignored) {}
    }

    private boolean isAllowedTopLevelWebViewNavigation(String url) {
        if (url == null) return false;
        try {
            String clean = url.trim();
            if (clean.length() == 0) return false;
            String lower = clean.toLowerCase(Locale.US);

            // Allow only the current book's local loopback URL and internal/safe WebView pages.
            if (lower.equals("about:blank") || lower.startsWith("javascript:") ||
                    lower.startsWith("data:") || lower.startsWith("blob:")) return true;

            // A plain prefix match against the exact base string, so only the book server that
            // this activity started is allowed by this rule.
            if (bookServerBaseUrl != null && bookServerBaseUrl.length() > 0 && clean.startsWith(bookServerBaseUrl)) {
                return true;
            }

            Uri uri = Uri.parse(clean);
            String scheme = uri == null ? null : uri.getScheme();
            String host = uri == null ? null : uri.getHost();
            if (scheme == null) return false;
            String cleanScheme = scheme.toLowerCase(Locale.US);

            // Common local WebView pages.
            if ("file".equals(cleanScheme) || "content".equals(cleanScheme)) return true;

            // Allow only localhost HTTP(S). Everything else, including external web pages,
            // mailto, intent, market, Vimeo, and external content links, must stay confined.
            if ("http".equals(cleanScheme) || "https".equals(cleanScheme)) {
                if (host == null) return false;
                String cleanHost = host.toLowerCase(Locale.US);
                return "127.0.0.1".equals(cleanHost) || "localhost".equals(cleanHost) || "::1".equals(cleanHost);
            }

            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void showBlockedNavigationToast() {
        try { Toast.makeText(this, "External link blocked inside reader", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    }


    private void injectVimeoHttpsFix(WebView view) {
        try {
            if (view == null) return;
            String js =
                "(function(){"
                + "if(window.__TalleVelVimeoHttpsFixV27193)return;"
                + "window.__TalleVelVimeoHttpsFixV27193=true;"
                + "function log(ev,o){try{var b=window.TalleVelMediaDiag||window.TalleVelAudioDiag;if(b&&b.log)b.log('VIMEO_'+ev,JSON.stringify(o||{}).slice(0,1400))}catch(e){}}"
                + "function norm(u){try{u=String(u||'');var o=u;"
                + "if(/^http:\\/\\/(player\\.)?vimeo\\.com\\//i.test(u))u=u.replace(/^http:\\/\\//i,'https://');"
                + "else if(/^\\/\\/(player\\.)?vimeo\\.com\\//i.test(u))u='https:'+u;"
                + "if(u!==o)log('HTTPS_NORMALIZED',{from:o,to:u});return u}catch(e){return u||''}}"
                + "function attr(el,a){try{if(!el||!el.getAttribute)return;var v=el.getAttribute(a);if(!v)return;var n=norm(v);if(n&&n!==v)el.setAttribute(a,n)}catch(e){}}"
                + "function scan(root){try{root=root||document;var els=root.querySelectorAll?root.querySelectorAll('iframe,embed,object,a,source,video') : [];for(var i=0;i<els.length;i++){attr(els[i],'src');attr(els[i],'href');attr(els[i],'data')}}catch(e){log('SCAN_ERROR',{error:String(e)})}}"
                + "try{var oldOpen=window.open;if(oldOpen&&!window.__ppVimeoHttpsOpen){window.__ppVimeoHttpsOpen=true;window.open=function(u,n,f){u=norm(u);return oldOpen.call(window,u,n,f)}}}catch(e){log('OPEN_PATCH_ERROR',{error:String(e)})}"
                + "try{var oldSet=Element.prototype.setAttribute;if(!Element.prototype.__ppVimeoHttpsSet){Element.prototype.__ppVimeoHttpsSet=true;Element.prototype.setAttribute=function(a,v){try{if(a&&String(a).match(/^(src|href|data)$/i))v=norm(v)}catch(e){}return oldSet.call(this,a,v)}}}catch(e){log('SET_PATCH_ERROR',{error:String(e)})}"
                + "try{var d=Object.getOwnPropertyDescriptor(HTMLIFrameElement.prototype,'src')||Object.getOwnPropertyDescriptor(HTMLFrameElement.prototype,'src');if(d&&d.set&&!HTMLIFrameElement.prototype.__ppVimeoHttpsSrc){Object.defineProperty(HTMLIFrameElement.prototype,'__ppVimeoHttpsSrc',{value:true});Object.defineProperty(HTMLIFrameElement.prototype,'src',{get:d.get,set:function(v){return d.set.call(this,norm(v))}})}}catch(e){log('IFRAME_SRC_PATCH_ERROR',{error:String(e)})}"
                + "try{var d2=Object.getOwnPropertyDescriptor(HTMLAnchorElement.prototype,'href');if(d2&&d2.set&&!HTMLAnchorElement.prototype.__ppVimeoHttpsHref){Object.defineProperty(HTMLAnchorElement.prototype,'__ppVimeoHttpsHref',{value:true});Object.defineProperty(HTMLAnchorElement.prototype,'href',{get:d2.get,set:function(v){return d2.set.call(this,norm(v))}})}}catch(e){log('ANCHOR_HREF_PATCH_ERROR',{error:String(e)})}"
                + "try{var mo=new MutationObserver(function(ms){scan(document)});mo.observe(document.documentElement||document,{childList:true,subtree:true,attributes:true,attributeFilter:['src','href','data']})}catch(e){log('OBSERVER_ERROR',{error:String(e)})}"
                + "scan(document);setTimeout(function(){scan(document)},50);setTimeout(function(){scan(document)},300);setTimeout(function(){scan(document)},900);"
                + "log('INSTALLED',{href:location.href});"
                + "}())";
            view.evaluateJavascript(js, null);
        } catch (Throwable t) {
            audioDiag("vimeo-https-fix-error " + diagTrim(String.valueOf(t), 600));
        }
    }

    /**
     * Runs only when AudioCdnMapper is enabled, and rewrites only MediaFire URLs that name an
     * audio file. fname takes the last audio-looking path segment. A pattern with placeholders
     * gets {filename} URL-encoded, {rawFilename} decoded and {bookId} with unsafe characters
     * replaced by '_'. A pattern without placeholders gets "/" plus the encoded name appended
     * after its trailing slashes are removed.
     */
    private void injectAudioCdnRewrite(WebView view) {
        try {
            if (view == null || !AudioCdnMapper.isEnabled()) return;
            String mapJs = AudioCdnMapper.jsPatternLiteral();
            // JSONObject.quote turns the id into a valid JavaScript string literal, and a null id
            // becomes an empty string rather than the word null.
            String safeBook = bookId == null ? "" : bookId;
            String js =
                "(function(){"
                + "if(window.__TalleVelAudioCdnV27195)return;"
                + "window.__TalleVelAudioCdnV27195=true;"
                + "var PATTERN=" + mapJs + ";"
                + "var BOOK_ID=" + JSONObject.quote(safeBook) + ";"
                + "function log(ev,o){try{var b=window.TalleVelMediaDiag||window.TalleVelAudioDiag;if(b&&b.log)b.log('AUDIO_CDN_'+ev,JSON.stringify(o||{}).slice(0,1400))}catch(e){}}"
                + "function dec(s){try{return decodeURIComponent(String(s||'').replace(/\\+/g,'%2B'))}catch(e){return String(s||'')}}"
                + "function enc(s){try{return encodeURIComponent(String(s||'')).replace(/%2F/ig,'/')}catch(e){return String(s||'')}}"
                + "function safeBook(s){return String(s||'').replace(/[^A-Za-z0-9._-]/g,'_')}"
                + "function mfAudio(u){u=String(u||'');var l=u.toLowerCase();return l.indexOf('mediafire.com')>=0&&(l.indexOf('.mp3')>=0||l.indexOf('.m4a')>=0||l.indexOf('.ogg')>=0||l.indexOf('.wav')>=0||l.indexOf('.aac')>=0)}"
                + "function fname(u){try{u=String(u||'').replace(/\\\\\\//g,'/');var re=/([^\\/?#]+\\.(?:mp3|m4a|ogg|wav|aac))(?:[\\/?#]|$)/ig,m,last='';while((m=re.exec(u))!==null)last=m[1];return last}catch(e){return ''}}"
                + "function map(u){try{if(!PATTERN||!mfAudio(u))return u;var raw=fname(u);if(!raw)return u;var name=dec(raw),en=enc(name),out;"
                + "if(PATTERN.indexOf('{filename}')>=0||PATTERN.indexOf('{rawFilename}')>=0||PATTERN.indexOf('{bookId}')>=0){out=PATTERN.split('{filename}').join(en).split('{rawFilename}').join(name).split('{bookId}').join(safeBook(BOOK_ID))}else{out=PATTERN.replace(/\\/+$/,'')+'/'+en}"
                + "if(out&&out!==u)log('REWRITE',{from:u,to:out,file:name});return out||u}catch(e){log('ERROR',{error:String(e)});return u}}"
                + "function patch(el,a){try{if(!el||!el.getAttribute)return;var v=el.getAttribute(a);var m=map(v);if(v&&m&&m!==v){el.setAttribute(a,m);if(a==='src'&&el.load)try{el.load()}catch(e){}}}catch(e){}}"
                + "function scan(){try{var els=document.querySelectorAll('audio,video,source,a,iframe,embed,object');for(var i=0;i<els.length;i++){patch(els[i],'src');patch(els[i],'href');patch(els[i],'data')}}catch(e){log('SCAN_ERROR',{error:String(e)})}}"
                + "try{var oldSet=Element.prototype.setAttribute;if(!Element.prototype.__ppAudioCdnSet){Element.prototype.__ppAudioCdnSet=true;Element.prototype.setAttribute=function(a,v){try{if(a&&String(a).match(/^(src|href|data)$/i))v=map(v)}catch(e){}return oldSet.call(this,a,v)}}}catch(e){log('SET_PATCH_ERROR',{error:String(e)})}"
                + "try{var d=Object.getOwnPropertyDescriptor(HTMLMediaElement.prototype,'src');if(d&&d.set&&!HTMLMediaElement.prototype.__ppAudioCdnSrc){Object.defineProperty(HTMLMediaElement.prototype,'__ppAudioCdnSrc',{value:true});Object.defineProperty(HTMLMediaElement.prototype,'src',{get:d.get,set:function(v){return d.set.call(this,map(v))}})}}catch(e){log('MEDIA_SRC_PATCH_ERROR',{error:String(e)})}"
                + "try{var OldAudio=window.Audio;if(OldAudio&&!window.__ppAudioCdnAudio){window.__ppAudioCdnAudio=true;window.Audio=function(u){return new OldAudio(map(u))};window.Audio.prototype=OldAudio.prototype}}catch(e){log('AUDIO_PATCH_ERROR',{error:String(e)})}"
                + "try{var oldOpen=window.open;if(oldOpen&&!window.__ppAudioCdnOpen){window.__ppAudioCdnOpen=true;window.open=function(u,n,f){return oldOpen.call(window,map(u),n,f)}}}catch(e){log('OPEN_PATCH_ERROR',{error:String(e)})}"
                + "try{var oldFetch=window.fetch;if(oldFetch&&!window.__ppAudioCdnFetch){window.__ppAudioCdnFetch=true;window.fetch=function(input,init){try{if(typeof input==='string')input=map(input);else if(input&&input.url)input=new Request(map(input.url),input)}catch(e){}return oldFetch.call(this,input,init)}}}catch(e){log('FETCH_PATCH_ERROR',{error:String(e)})}"
                + "try{var oldXhrOpen=XMLHttpRequest.prototype.open;if(oldXhrOpen&&!XMLHttpRequest.prototype.__ppAudioCdnXhr){XMLHttpRequest.prototype.__ppAudioCdnXhr=true;XMLHttpRequest.prototype.open=function(m,u){arguments[1]=map(u);return oldXhrOpen.apply(this,arguments)}}}catch(e){log('XHR_PATCH_ERROR',{error:String(e)})}"
                + "try{var mo=new MutationObserver(function(){scan()});mo.observe(document.documentElement||document,{childList:true,subtree:true,attributes:true,attributeFilter:['src','href','data']})}catch(e){log('OBSERVER_ERROR',{error:String(e)})}"
                + "document.addEventListener('click',function(ev){try{scan();var e=ev.target;for(var i=0;e&&i<8;i++,e=e.parentElement){patch(e,'src');patch(e,'href');patch(e,'data')}}catch(x){}},true);"
                + "scan();setTimeout(scan,50);setTimeout(scan,250);setTimeout(scan,900);"
                + "log('INSTALLED',{pattern:PATTERN,bookId:BOOK_ID});"
                + "}())";
            view.evaluateJavascript(js, null);
        } catch (Throwable t) {
            audioDiag("audio-cdn-rewrite-error " + diagTrim(String.valueOf(t), 600));
        }
    }

    /**
     * Its methods are called by page script on a WebView-owned thread, so the work is moved to the
     * UI thread. There the popup is closed first, the native Vimeo player is launched 90 ms later,
     * and the pending flag is set so onResume runs the delayed close passes when the player
     * returns.
     */
    private class TalleVelVideoBridge {
        @JavascriptInterface
        public void playVimeo(final String vimeoId) {
            try {
                if (offlineVideoManager == null || videoStorageKey == null) return;
                runOnUiThread(() -> {
                    try {
                        // Close the page's video popup first, then launch the native player after a short delay.
                        closeFlipBuilderVideoPopup();
                        if (uiHandler == null) uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.postDelayed(() -> {
                            try {
                                offlineVideoManager.launchNativeForVimeoId(videoStorageKey, vimeoId);
                                requestCloseVideoPopupAfterNativePlayer();
                            } catch (Throwable inner) {}
                        }, 90L);
                    } catch (Throwable ignored) {}
                });
            } catch (Throwable ignored) {}
        }
    }

    /** Bridge from WebView audio links to the native Android player. */
    private class TalleVelAudioBridge {
        @JavascriptInterface public void play(String url, String reason) { try { playAudioNative(url, reason); } catch(Throwable ignored) {} }
        @JavascriptInterface public void stop() { try { runOnUiThread(() -> stopNativeAudio()); } catch(Throwable ignored) {} }
    }

    /** Diagnostics-only bridge: the page's media events are written to the native log. */
    public class TalleVelAudioDiagnosticBridge {
        @JavascriptInterface
        public void log(String event, String detail) {
            audioDiag("js-" + diagTrim(event, 80) + " " + diagTrim(detail, 1500));
        }
    }

    /**
     * Builds the list of Vimeo ids whose videos are downloaded and injects a script that sends
     * those ids to the native player. When the manifest is empty or has no such id, nothing is
     * injected. Inside the script, idOf takes a 6 to 12 digit id from a Vimeo path or from a
     * "videoId=" style label. For example, a src of player.vimeo.com/video/123456789 gives
     * "123456789".
     */
    private void injectOfflineVideoRewrite(final WebView view) {
        try {
            if (offlineVideoManager == null || videoStorageKey == null) return;
            ArrayList<OfflineVideoManager.VideoAsset> items = offlineVideoManager.loadManifest(videoStorageKey);
            if (items == null || items.isEmpty()) return;
            JSONArray ids = new JSONArray();
            for (OfflineVideoManager.VideoAsset v : items) {
                if (v != null && offlineVideoManager.isDownloaded(videoStorageKey, v) && v.vimeoId != null && v.vimeoId.length() > 0) ids.put(v.vimeoId);
            }
            // Nothing to take over. Vimeo links then behave as ordinary page content, subject to
            // the navigation rules.
            if (ids.length() == 0) return;
            // For videos that are downloaded, keep the WebView from opening Vimeo:
            // • patch window.open / iframe src / setAttribute('src')
            // • auto-click known close buttons / dispatch Escape
            // • remove the left-over black overlay around the iframe
            // • launch the native player through TalleVelVideoBridge instead
            String js =
                "(function(){"
                + "if(window.__TalleVelOfflineVideoV2735)return;"
                + "window.__TalleVelOfflineVideoV2735=true;"
                + "var IDS=" + ids.toString() + ";"
                + "function idOf(u){u=String(u||'');"
                + "try{u=decodeURIComponent(u)}catch(e){}"
                + "u=u.split(String.fromCharCode(92)).join('/');"
                + "var m=u.match(new RegExp('(?:player\\.vimeo\\.com/video/|vimeo\\.com/(?:video/)?)'+'([0-9]{6,12})','i'));"
                + "if(m)return m[1];"
                + "m=u.match(new RegExp('(?:videoId|video_id|vimeoId|vimeo_id|Video ID)[\\\\s:=]+([0-9]{6,12})','i'));"
                + "return m?m[1]:'';"
                + "}"
                + "function hasLocal(id){return id&&IDS.indexOf(String(id))>=0}"
                + "function isVimeo(u){return hasLocal(idOf(u))}"
                + "function vis(e){try{var s=getComputedStyle(e),r=e.getBoundingClientRect();return s.display!=='none'&&s.visibility!=='hidden'&&r.width>8&&r.height>8}catch(x){return false}}"
                + "function txt(e){try{return String((e.innerText||e.textContent||e.value||e.title||e.alt||e.getAttribute('aria-label')||e.className||e.id||'')).toLowerCase()}catch(x){return ''}}"
                + "function closeish(e){var t=txt(e);return t==='×'||t==='x'||t.indexOf('close')>=0||t.indexOf('cancel')>=0||t.indexOf('اغلاق')>=0}"
                + "function fireEsc(){try{document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27,which:27,bubbles:true}))}catch(e){}}"
                + "function removeAround(el){try{var vw=innerWidth||document.documentElement.clientWidth||0,vh=innerHeight||document.documentElement.clientHeight||0;var e=el;for(var d=0;e&&d<10;d++,e=e.parentElement){var r=e.getBoundingClientRect(),s=getComputedStyle(e);var full=(r.width>vw*.55&&r.height>vh*.45)||(r.width>300&&r.height>220);var floating=(s.position==='fixed'||s.position==='absolute'||parseInt(s.zIndex||'0')>5);if(full&&floating){e.style.display='none';e.style.visibility='hidden';try{e.remove()}catch(x){}return true}}}catch(e){}return false}"
                + "function closeVideoPopup(){"
                + "try{fireEsc();"
                + "var vw=innerWidth||document.documentElement.clientWidth||0;"
                + "var all=document.querySelectorAll('button,a,div,span,img,input');"
                + "for(var i=0;i<all.length;i++){var c=all[i];if(!vis(c)||!closeish(c))continue;var r=c.getBoundingClientRect();if(r.top<160&&r.right>vw-220){try{c.click();return true}catch(e){}}}"
                + "}catch(e){}"
                + "try{var media=document.querySelectorAll('iframe,embed,object,video');for(var j=0;j<media.length;j++){var m=media[j];var u=m.src||m.data||m.getAttribute('src')||m.getAttribute('data')||'';if(String(u).toLowerCase().indexOf('vimeo')>=0||String(u).indexOf('about:blank')>=0){if(removeAround(m))return true;}}}catch(e){}"
                + "try{var els=document.querySelectorAll('div,section,article');var vw2=innerWidth||0,vh2=innerHeight||0;for(var k=0;k<els.length;k++){var e=els[k];if(!vis(e))continue;var r=e.getBoundingClientRect(),s=getComputedStyle(e),bg=String(s.backgroundColor||'').replace(/\\s+/g,'').toLowerCase();if(r.width>vw2*.65&&r.height>vh2*.55&&(s.position==='fixed'||s.position==='absolute'||parseInt(s.zIndex||'0')>5)&&(bg.indexOf('rgb(0,0,0')>=0||bg.indexOf('rgba(0,0,0')>=0||e.querySelector('iframe,embed,object,video'))){e.style.display='none';e.style.visibility='hidden';try{e.remove()}catch(x){}return true}}}catch(e){}"
                + "return false;"
                + "}"
                + "function launch(u,el){try{var id=idOf(u);if(!hasLocal(id))return false; if(window.__ppvLaunching&&Date.now()-window.__ppvLaunching<1200)return true; window.__ppvLaunching=Date.now(); /* v2.7.87w: remove the FlipBuilder popup before Android pauses this WebView. */ try{if(el){if(el.tagName==='IFRAME'||el.tagName==='EMBED'||el.tagName==='OBJECT'||el.tagName==='VIDEO')removeAround(el);else closeVideoPopup();}}catch(e){} try{closeVideoPopup();}catch(e){} try{if(window.TalleVelVideoBridge&&TalleVelVideoBridge.playVimeo){TalleVelVideoBridge.playVimeo(id);}}catch(e){} setTimeout(closeVideoPopup,30);setTimeout(closeVideoPopup,160);setTimeout(closeVideoPopup,450);setTimeout(closeVideoPopup,900);return true;}catch(e){return false}}"
                + "try{var oldOpen=window.open;if(oldOpen&&!window.__ppvOpenPatched){window.__ppvOpenPatched=true;window.open=function(u,n,f){if(isVimeo(u)){launch(u,null);return null}return oldOpen.apply(window,arguments)}}}catch(e){}"
                + "try{var oldSet=Element.prototype.setAttribute;if(!Element.prototype.__ppvSetPatched){Element.prototype.__ppvSetPatched=true;Element.prototype.setAttribute=function(a,v){try{if(a&&String(a).match(/^(src|href|data)$/i)&&isVimeo(v)){launch(v,this);return oldSet.call(this,a,'about:blank')}}catch(e){}return oldSet.call(this,a,v)}}}catch(e){}"
                + "try{var desc=Object.getOwnPropertyDescriptor(HTMLIFrameElement.prototype,'src')||Object.getOwnPropertyDescriptor(HTMLFrameElement.prototype,'src');if(desc&&desc.set&&!HTMLIFrameElement.prototype.__ppvSrcPatched){Object.defineProperty(HTMLIFrameElement.prototype,'__ppvSrcPatched',{value:true});Object.defineProperty(HTMLIFrameElement.prototype,'src',{get:desc.get,set:function(v){try{if(isVimeo(v)){launch(v,this);return desc.set.call(this,'about:blank')}}catch(e){}return desc.set.call(this,v)}})}}catch(e){}"
                + "function scan(){try{var els=document.querySelectorAll('iframe,a,embed,object,video');for(var i=0;i<els.length;i++){var e=els[i];var u=e.getAttribute('src')||e.getAttribute('href')||e.getAttribute('data')||e.src||e.href||e.data||'';if(isVimeo(u)){launch(u,e);}}}catch(e){}}"
                + "try{var mo=new MutationObserver(function(){scan()});mo.observe(document.documentElement||document,{childList:true,subtree:true,attributes:true,attributeFilter:['src','href','data']})}catch(e){}"
                + "try{window.addEventListener('message',function(ev){try{if(ev&&ev.data&&ev.data.tallevelOfflineVideoOpened)closeVideoPopup();}catch(e){}},false)}catch(e){}"
                + "scan();setTimeout(scan,120);setTimeout(scan,450);setTimeout(scan,1200);"
                + "})();";
            view.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    /**
     * Diagnostics-only probe: logs clicks, media playback, window.open, src changes
     * and large overlays. It does not change playback.
     */
    private void injectAudioDiagnostic(final WebView view) {
        try {
            if (view == null) return;
            String js =
                "(function(){"
                + "if(window.__TalleVelAudioDiagnosticV2752)return;"
                + "window.__TalleVelAudioDiagnosticV2752=true;"
                + "function safe(o){try{return JSON.stringify(o).slice(0,1400)}catch(e){return String(o).slice(0,1400)}}"
                + "function log(ev,o){try{if(window.TalleVelAudioDiag&&TalleVelAudioDiag.log)TalleVelAudioDiag.log(ev,safe(o))}catch(e){}}"
                + "function su(u){try{u=String(u||'');return u.length>420?u.slice(0,420)+'...':u}catch(e){return ''}}"
                + "function txt(e){try{return String((e.innerText||e.textContent||e.value||e.title||e.alt||e.getAttribute('aria-label')||e.className||e.id||'')).slice(0,160)}catch(x){return ''}}"
                + "function attrs(e){try{return {tag:String(e.tagName||''),id:e.id||'',cls:String(e.className||'').slice(0,120),text:txt(e),href:su(e.href||e.getAttribute&&e.getAttribute('href')),src:su(e.src||e.getAttribute&&e.getAttribute('src')),data:su(e.data||e.getAttribute&&e.getAttribute('data')),onclick:su(e.getAttribute&&e.getAttribute('onclick'))}}catch(x){return {}}}"
                + "function looks(u){u=String(u||'').toLowerCase();return u.indexOf('__ppmedia')>=0||u.indexOf('mediafire')>=0||u.indexOf('.mp3')>=0||u.indexOf('.m4a')>=0||u.indexOf('.wav')>=0||u.indexOf('.ogg')>=0||u.indexOf('audio')>=0||u.indexOf('sound')>=0||u.indexOf('speaker')>=0}"
                + "log('installed',{href:location.href,title:document.title,ua:navigator.userAgent});"
                + "document.addEventListener('click',function(ev){try{var arr=[],e=ev.target;for(var i=0;e&&i<8;i++,e=e.parentElement){var a=attrs(e);arr.push(a);if(looks(a.href)||looks(a.src)||looks(a.data)||looks(a.onclick)||String(a.tag).match(/AUDIO|VIDEO|IFRAME|EMBED|OBJECT|A/i))break;}log('click',{x:ev.clientX,y:ev.clientY,path:arr});setTimeout(checkLarge,250);setTimeout(checkLarge,900)}catch(x){log('click-error',String(x))}},true);"
                + "document.addEventListener('play',function(ev){try{log('media-play',attrs(ev.target));checkLarge()}catch(x){}},true);"
                + "try{var oldOpen=window.open;if(oldOpen&&!window.__ppDiagOpen){window.__ppDiagOpen=true;window.open=function(u,n,f){log('window-open',{url:su(u),name:n,features:f,looks:looks(u)});setTimeout(checkLarge,300);return oldOpen.call(window,u,n,f)}}}catch(e){log('patch-open-error',String(e))}"
                + "try{var oldSet=Element.prototype.setAttribute;if(!Element.prototype.__ppDiagSet){Element.prototype.__ppDiagSet=true;Element.prototype.setAttribute=function(a,v){try{if(a&&String(a).match(/^(src|href|data)$/i)&&(looks(v)||String(this.tagName||'').match(/AUDIO|VIDEO|IFRAME|EMBED|OBJECT/i))){log('set-attr',{tag:this.tagName,attr:a,value:su(v),el:attrs(this)});setTimeout(checkLarge,350)}}catch(e){}return oldSet.apply(this,arguments)}}}catch(e){log('patch-setattr-error',String(e))}"
                + "function checkLarge(){try{var vw=innerWidth||document.documentElement.clientWidth||0,vh=innerHeight||document.documentElement.clientHeight||0;var els=document.querySelectorAll('audio,video,iframe,embed,object,div,section');var n=0;for(var i=0;i<els.length&&n<6;i++){var e=els[i],r=e.getBoundingClientRect(),s=getComputedStyle(e);if(r.width<20||r.height<20)continue;var full=(r.width>vw*.45&&r.height>vh*.30)||(r.width>300&&r.height>180);var media=String(e.tagName||'').match(/AUDIO|VIDEO|IFRAME|EMBED|OBJECT/i)||e.querySelector&&e.querySelector('audio,video,iframe,embed,object');var floating=(s.position==='fixed'||s.position==='absolute'||parseInt(s.zIndex||'0')>10);var desc=attrs(e);if(full&&(media||floating||looks(desc.id)||looks(desc.cls)||looks(desc.src)||looks(desc.data))){n++;log('large-overlay',{rect:{x:Math.round(r.left),y:Math.round(r.top),w:Math.round(r.width),h:Math.round(r.height)},pos:s.position,z:s.zIndex,bg:s.backgroundColor,el:desc})}}}catch(e){log('large-error',String(e))}}"
                + "try{var mo=new MutationObserver(function(ms){try{for(var i=0;i<ms.length&&i<20;i++){var m=ms[i];if(m.type==='childList'){for(var j=0;j<m.addedNodes.length&&j<10;j++){var n=m.addedNodes[j];if(n&&n.nodeType===1){var a=attrs(n);if(String(a.tag).match(/AUDIO|VIDEO|IFRAME|EMBED|OBJECT/i)||looks(a.href)||looks(a.src)||looks(a.data)||looks(a.cls)||looks(a.id)){log('node-added',a)}}}}else if(m.type==='attributes'){var a2=attrs(m.target);if(looks(a2.href)||looks(a2.src)||looks(a2.data)||String(a2.tag).match(/AUDIO|VIDEO|IFRAME|EMBED|OBJECT/i))log('attr-change',{attr:m.attributeName,el:a2})}}setTimeout(checkLarge,120)}catch(e){log('mutation-error',String(e))}});mo.observe(document.documentElement||document,{childList:true,subtree:true,attributes:true,attributeFilter:['src','href','data','class','style']})}catch(e){log('observer-error',String(e))}"
                + "setTimeout(checkLarge,500);setTimeout(checkLarge,1600);setInterval(checkLarge,5000);"
                + "})();";
            view.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }


    /**
     * Click/play diagnostics only; does not change playback.
     */
    private void injectAudioClickDiagnosticOnly(final WebView view) {
        try {
            if (view == null) return;
            String js =
                "(function(){"
                + "if(window.__TalleVelAudioClickDiag2761)return;"
                + "window.__TalleVelAudioClickDiag2761=true;"
                + "function safe(o){try{return JSON.stringify(o).slice(0,1400)}catch(e){return String(o).slice(0,1400)}}"
                + "function log(ev,o){try{if(window.TalleVelAudioDiag&&TalleVelAudioDiag.log)TalleVelAudioDiag.log(ev,safe(o))}catch(e){}}"
                + "function su(u){try{u=String(u||'');return u.length>360?u.slice(0,360)+'...':u}catch(e){return ''}}"
                + "function attrs(e){try{return {tag:String(e.tagName||''),id:e.id||'',cls:String(e.className||'').slice(0,120),text:String((e.innerText||e.textContent||e.value||e.title||e.alt||e.getAttribute('aria-label')||'')).slice(0,140),href:su(e.href||e.getAttribute&&e.getAttribute('href')),src:su(e.src||e.getAttribute&&e.getAttribute('src')),data:su(e.data||e.getAttribute&&e.getAttribute('data')),onclick:su(e.getAttribute&&e.getAttribute('onclick'))}}catch(x){return {}}}"
                + "function looks(u){u=String(u||'').toLowerCase();return u.indexOf('__ppmedia')>=0||u.indexOf('mediafire')>=0||u.indexOf('.mp3')>=0||u.indexOf('.m4a')>=0||u.indexOf('.wav')>=0||u.indexOf('.ogg')>=0||u.indexOf('audio')>=0||u.indexOf('sound')>=0||u.indexOf('speaker')>=0}"
                + "document.addEventListener('click',function(ev){try{var arr=[],e=ev.target;for(var i=0;e&&i<10;i++,e=e.parentElement){var a=attrs(e);arr.push(a);if(looks(a.href)||looks(a.src)||looks(a.data)||looks(a.onclick)||String(a.tag).match(/AUDIO|VIDEO|IFRAME|EMBED|OBJECT|A/i))break;}log('click2761',{x:ev.clientX,y:ev.clientY,path:arr});}catch(x){log('click2761-error',String(x))}},true);"
                + "document.addEventListener('play',function(ev){try{log('media-play2761',attrs(ev.target))}catch(x){}},true);"
                + "})();";
            view.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    /**
     * Maps downloaded media URLs to their local URLs by patching media src,
     * setAttribute, Audio, window.open, fetch and XMLHttpRequest in the page.
     */
    private void injectOfflineMediaRewrite(WebView view) {
        try {
            // Needs the book server's base URL as well, so nothing is injected when the book
            // opened without a server.
            if (offlineMediaManager == null || bookId == null || bookServerBaseUrl == null) return;
            ArrayList<OfflineMediaManager.MediaItem> items = offlineMediaManager.loadManifest(bookId);
            if (items == null || items.isEmpty()) return;

            JSONObject map = new JSONObject();
            for (OfflineMediaManager.MediaItem item : items) {
                if (item == null) continue;
                if (!offlineMediaManager.isDownloaded(bookId, item)) continue;
                String localUrl = offlineMediaManager.localMediaUrl(item);
                if (localUrl == null) continue;
                // JSONObject.put replaces an existing key, so when two items share a URL, the item
                // later in the manifest decides its local target.
                if (item.originalUrl != null && item.originalUrl.length() > 0) map.put(item.originalUrl, localUrl);
                if (item.resolvedUrl != null && item.resolvedUrl.length() > 0) map.put(item.resolvedUrl, localUrl);
            }
            if (map.length() == 0) return;

            // Lookup tries an exact match on the decoded, fragment-free URL first. After that, the
            // first key in iteration order where either URL contains the other wins, so a short
            // URL can match a longer key, unless it is empty or ends in '/' (a fragment or root
            // link).
            String js =
                "(function(){"
                + "if(window.__TalleVelOfflineAudioV2766)return;"
                + "window.__TalleVelOfflineAudioV2766=true;"
                + "var PP_MEDIA_MAP=" + map.toString() + ";"
                + "try{if(window.TalleVelAudioDiag&&TalleVelAudioDiag.log)TalleVelAudioDiag.log('offline-audio-installed2766',String(Object.keys(PP_MEDIA_MAP||{}).length));}catch(e){}"
                + "function clean(u){if(!u)return '';u=String(u);try{u=decodeURIComponent(u)}catch(e){}return u.split('#')[0];}"
                + "function escSlash(u){return String(u).split('\\\\/').join('/');}"
                + "function mapUrl(u){"
                + "if(!u)return u;var c=clean(escSlash(u));"
                + "if(PP_MEDIA_MAP[c])return PP_MEDIA_MAP[c];"
                + "for(var k in PP_MEDIA_MAP){try{"
                + "var ck=clean(k); if(c===ck||c.indexOf(ck)>=0||(c&&c.slice(-1)!=='/'&&ck.indexOf(c)>=0)) return PP_MEDIA_MAP[k];"
                + "}catch(e){}}"
                + "return u;"
                + "}"
                + "function patchAttr(el,a){try{if(!el||!el.getAttribute)return;"
                + "var v=el.getAttribute(a);var m=mapUrl(v);"
                + "if(v&&m&&m!==v){el.setAttribute(a,m); if(a==='src'&&el.load)try{el.load();}catch(e){}}"
                + "}catch(e){}}"
                + "function scan(){try{var els=document.querySelectorAll('audio,video,source,a,iframe,embed,object');for(var i=0;i<els.length;i++){patchAttr(els[i],'src');patchAttr(els[i],'href');patchAttr(els[i],'data');}}catch(e){}}"
                + "try{var desc=Object.getOwnPropertyDescriptor(HTMLMediaElement.prototype,'src');"
                + "if(desc&&desc.set&&!HTMLMediaElement.prototype.__ppSrcPatched){Object.defineProperty(HTMLMediaElement.prototype,'__ppSrcPatched',{value:true});Object.defineProperty(HTMLMediaElement.prototype,'src',{get:desc.get,set:function(v){return desc.set.call(this,mapUrl(v));}});}}catch(e){}"
                + "try{var oldSet=Element.prototype.setAttribute;if(!Element.prototype.__ppSetAttrPatched){Element.prototype.__ppSetAttrPatched=true;Element.prototype.setAttribute=function(a,v){if(a&&String(a).match(/^(src|href|data)$/i))v=mapUrl(v);return oldSet.call(this,a,v);};}}catch(e){}"
                + "try{var OldAudio=window.Audio;if(OldAudio&&!window.__ppAudioPatched){window.__ppAudioPatched=true;window.Audio=function(u){return new OldAudio(mapUrl(u));};window.Audio.prototype=OldAudio.prototype;}}catch(e){}"
                + "try{var oldOpen=window.open;if(oldOpen&&!window.__ppOpenPatched){window.__ppOpenPatched=true;window.open=function(u,n,f){return oldOpen.call(window,mapUrl(u),n,f);};}}catch(e){}"
                + "try{var oldFetch=window.fetch;if(oldFetch&&!window.__ppFetchPatched){window.__ppFetchPatched=true;window.fetch=function(input,init){try{if(typeof input==='string')input=mapUrl(input);else if(input&&input.url)input=new Request(mapUrl(input.url),input);}catch(e){}return oldFetch.call(this,input,init);};}}catch(e){}"
                + "try{var oldXhrOpen=XMLHttpRequest.prototype.open;if(oldXhrOpen&&!XMLHttpRequest.prototype.__ppXhrPatched){XMLHttpRequest.prototype.__ppXhrPatched=true;XMLHttpRequest.prototype.open=function(m,u){arguments[1]=mapUrl(u);return oldXhrOpen.apply(this,arguments);};}}catch(e){}"
                + "try{var mo=new MutationObserver(function(){scan();});mo.observe(document.documentElement||document,{childList:true,subtree:true,attributes:true,attributeFilter:['src','href','data']});}catch(e){}"
                + "scan(); setTimeout(scan,200); setTimeout(scan,800); setTimeout(scan,2000);"
                + "document.addEventListener('click',function(ev){try{scan();var e=ev.target;for(var i=0;e&&i<8;i++,e=e.parentElement){patchAttr(e,'src');patchAttr(e,'href');patchAttr(e,'data');}}catch(x){}},true);"
                + "})();";
            final String finalJs = js;
            view.evaluateJavascript(finalJs, null);
        } catch (Throwable ignored) {}
    }

    /**
     * Treats a video element as audio when its source looks like audio, or when it has no real
     * picture (80% or less of 40x40) and either runs under an hour or is a large box. Such
     * elements cannot go fullscreen; play is sent to a fixed bottom audio box instead, and the
     * surrounding overlay is shrunk to a 58px strip. Same-origin iframes are patched recursively,
     * and documents are rescanned every 1200 ms.
     */
    private void injectFullscreenAudioOverlayGuard(WebView view) {
        try {
            if (view == null) return;
            String js =
                "(function(){"
                + "if(window.__TalleVelAudioOverlayGuardV2752)return;"
                + "window.__TalleVelAudioOverlayGuardV2752=true;"
                + "function log(e,o){try{if(window.TalleVelAudioDiag)TalleVelAudioDiag.log(e,JSON.stringify(o||{}).slice(0,1400))}catch(x){}}"
                + "function low(u){return String(u||'').toLowerCase()}"
                + "function isVideoUrl(u){u=low(u);return u.indexOf('vimeo.com')>=0||u.indexOf('player.vimeo.com')>=0||u.indexOf('.mp4')>=0||u.indexOf('.m3u8')>=0||u.indexOf('.webm')>=0||u.indexOf('.mov')>=0}"
                + "function isAudioUrl(u){u=low(u);return u.indexOf('__ppmedia')>=0||u.indexOf('mediafire')>=0||u.indexOf('.mp3')>=0||u.indexOf('.m4a')>=0||u.indexOf('.wav')>=0||u.indexOf('.ogg')>=0||u.indexOf('audio')>=0||u.indexOf('sound')>=0||u.indexOf('speaker')>=0}"
                + "function srcOf(v){try{return v.currentSrc||v.src||v.getAttribute('src')||((v.querySelector&&v.querySelector('source'))?(v.querySelector('source').src||v.querySelector('source').getAttribute('src')):'')||v.getAttribute('data-pp-audio-src')||''}catch(e){return ''}}"
                + "function hasRealPicture(v){try{var u=srcOf(v);if(isVideoUrl(u))return true;var vw=Number(v.videoWidth||0),vh=Number(v.videoHeight||0);return vw>40&&vh>40}catch(e){return false}}"
                + "function isAudioLikeVideo(v){try{if(!v||String(v.tagName||'').toLowerCase()!=='video')return false;var u=srcOf(v);if(isVideoUrl(u))return false;if(isAudioUrl(u))return true;if(!hasRealPicture(v)){var d=Number(v.duration||0);if(!isNaN(d)&&d>0&&d<3600)return true;var r=v.getBoundingClientRect();if(r.width>200&&r.height>100)return true;}return false}catch(e){return false}}"
                + "function audioBox(doc){try{doc=doc||document;var b=doc.getElementById('__pp_audio_box');if(!b){b=doc.createElement('div');b.id='__pp_audio_box';b.style.cssText='position:fixed!important;left:12px!important;right:12px!important;bottom:12px!important;height:54px!important;z-index:2147483647!important;background:rgba(17,37,58,.96)!important;border-radius:14px!important;padding:8px!important;display:flex!important;align-items:center!important;gap:8px!important;box-shadow:0 4px 18px rgba(0,0,0,.35)!important';var c=doc.createElement('button');c.textContent='×';c.style.cssText='width:34px!important;height:34px!important;border:0!important;border-radius:17px!important;background:#fff!important;color:#173b68!important;font-size:22px!important;font-weight:bold!important';var a=doc.createElement('audio');a.controls=true;a.autoplay=true;a.playsInline=true;a.setAttribute('playsinline','');a.setAttribute('webkit-playsinline','');a.style.cssText='width:100%!important;height:36px!important';c.onclick=function(){try{a.pause()}catch(e){}b.style.display='none'};b.appendChild(c);b.appendChild(a);doc.body.appendChild(b);}return b}catch(e){return null}}"
                + "function nearestOverlay(e){try{var vw=innerWidth||document.documentElement.clientWidth||0,vh=innerHeight||document.documentElement.clientHeight||0,best=null;for(var d=0;e&&d<12;d++,e=e.parentElement){var r=e.getBoundingClientRect(),s=getComputedStyle(e);var full=(r.width>vw*.45&&r.height>vh*.30)||(r.width>300&&r.height>180);var floating=(s.position==='fixed'||s.position==='absolute'||parseInt(s.zIndex||'0')>10);if(full&&(floating||d<3))best=e;}return best}catch(x){return null}}"
                + "function compact(v,reason){try{if(!isAudioLikeVideo(v))return false;var doc=v.ownerDocument||document;var u=srcOf(v);var b=audioBox(doc);var a=b?b.querySelector('audio'):null;try{if(a&&u){a.src=u;a.load();a.play&&a.play();}}catch(e){}try{v.pause&&v.pause();}catch(e){}var o=nearestOverlay(v);if(o){try{o.setAttribute('data-pp-audio-overlay','compact');o.style.setProperty('position','fixed','important');o.style.setProperty('left','12px','important');o.style.setProperty('right','12px','important');o.style.setProperty('top','auto','important');o.style.setProperty('bottom','12px','important');o.style.setProperty('width','auto','important');o.style.setProperty('height','58px','important');o.style.setProperty('min-height','0','important');o.style.setProperty('max-height','58px','important');o.style.setProperty('background','transparent','important');o.style.setProperty('z-index','2147483646','important');o.style.setProperty('overflow','hidden','important');}catch(e){}}try{v.removeAttribute('poster');v.style.setProperty('position','fixed','important');v.style.setProperty('left','12px','important');v.style.setProperty('right','12px','important');v.style.setProperty('bottom','12px','important');v.style.setProperty('top','auto','important');v.style.setProperty('width','calc(100% - 24px)','important');v.style.setProperty('height','48px','important');v.style.setProperty('max-height','48px','important');v.style.setProperty('object-fit','fill','important');v.style.setProperty('background','transparent','important');v.style.setProperty('z-index','2147483647','important');v.controls=true;v.playsInline=true;v.setAttribute('playsinline','');v.setAttribute('webkit-playsinline','');}catch(e){}log('compact-audio-video',{reason:reason||'',src:String(u||'').slice(0,260),dur:v.duration||0,vw:v.videoWidth||0,vh:v.videoHeight||0});return true}catch(e){log('compact-error',String(e));return false}}"
                + "function scanDoc(doc){try{doc=doc||document;var vs=doc.querySelectorAll('video');for(var i=0;i<vs.length;i++){var v=vs[i];if(isAudioLikeVideo(v))compact(v,'scan');}var fs=doc.querySelectorAll('iframe');for(var j=0;j<fs.length;j++){try{if(fs[j].contentDocument)scanDoc(fs[j].contentDocument)}catch(x){}}}catch(e){}}"
                + "function patchFrame(w){try{if(!w||w.__ppAudioOverlayPatched2752)return;w.__ppAudioOverlayPatched2752=true;var P=w.HTMLVideoElement&&w.HTMLVideoElement.prototype;if(P){['requestFullscreen','webkitRequestFullscreen','webkitRequestFullScreen','webkitEnterFullscreen'].forEach(function(n){try{var old=P[n];if(old){P[n]=function(){try{if(isAudioLikeVideo(this)){compact(this,'block-fullscreen-'+n);return null}}catch(e){}return old.apply(this,arguments)}}}catch(e){}})}"
                + "var M=w.HTMLMediaElement&&w.HTMLMediaElement.prototype;if(M&&M.play&&!M.__ppAudioOverlayPlay2752){M.__ppAudioOverlayPlay2752=true;var op=M.play;M.play=function(){try{if(String(this.tagName||'').toLowerCase()==='video'&&isAudioLikeVideo(this)){compact(this,'play-patch');try{return Promise.resolve();}catch(e){return null;}}}catch(e){}return op.apply(this,arguments)}}"
                + "w.document.addEventListener('play',function(ev){try{var t=ev.target;if(String(t.tagName||'').toLowerCase()==='video'&&isAudioLikeVideo(t)){ev.stopPropagation();compact(t,'play-event')}}catch(e){}},true);"
                + "w.document.addEventListener('click',function(){setTimeout(function(){scanDoc(w.document)},60);setTimeout(function(){scanDoc(w.document)},250);setTimeout(function(){scanDoc(w.document)},800)},true);"
                + "var mo=new w.MutationObserver(function(){setTimeout(function(){scanDoc(w.document)},30)});mo.observe(w.document.documentElement||w.document,{childList:true,subtree:true,attributes:true,attributeFilter:['src','style','class','poster']});"
                + "setInterval(function(){scanDoc(w.document)},1200);scanDoc(w.document);"
                + "var ifs=w.document.querySelectorAll('iframe');for(var i=0;i<ifs.length;i++){try{if(ifs[i].contentWindow)patchFrame(ifs[i].contentWindow)}catch(e){}}"
                + "}catch(e){}}"
                + "patchFrame(window);setTimeout(function(){patchFrame(window);scanDoc(document)},300);setTimeout(function(){patchFrame(window);scanDoc(document)},1200);"
                + "})();";
            view.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    /**
     * Tap highlights are removed, animations are cut to 0.01s and transitions to 0.08s. The CSS
     * sits inside a single-quoted JavaScript string, so any single quote added to it would end
     * that string.
     */
    private void injectLegacyPerformanceCss(WebView view) {
        try {
            String css =
                    "*{-webkit-tap-highlight-color:transparent!important;} " +
                    ".animated,.animation,*[class*=\\\"animated\\\"]{-webkit-animation-duration:.01s!important;animation-duration:.01s!important;} " +
                    "*{-webkit-transition-duration:.08s!important;transition-duration:.08s!important;}";
            String js =
                    "(function(){" +
                    "var css='" + css + "';" +
                    "var st=document.createElement('style');st.type='text/css';" +
                    "st.appendChild(document.createTextNode(css));document.head.appendChild(st);" +
                    "})();";
            view.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    private void showLegacyNotice() {
        Toast.makeText(this, "Performance mode enabled for older Android", Toast.LENGTH_SHORT).show();
    }

    /**
     * Used only for setup failures in onCreate. Closing the dialog finishes the activity, so the
     * reader never stays open without a book.
     */
    private void fail(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Book viewer failed")
                .setMessage(message == null ? "Unknown error" : message)
                .setPositiveButton("Close", (d, w) -> finish())
                .show();
    }

    /**
     * Guarded so a second call does not register twice. On API 33 and later the receiver is
     * registered as not exported, so only broadcasts from this app, or the system, reach it.
     */
    private void registerActivationGateReceiver() {
        try {
            if (activationGateReceiver != null) return;
            activationGateReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    try {
                        if (intent == null) return;
                        String action = intent.getAction();
                        if (!"com.tallevel.reader.ACTIVATION_GATE_REQUIRED".equals(action)) return;
                        Toast.makeText(BookViewActivity.this, "Activation check is required. The book will close.", Toast.LENGTH_LONG).show();
                        BookViewActivity.this.finish();
                    } catch (Throwable ignored) {}
                }
            };
            IntentFilter filter = new IntentFilter("com.tallevel.reader.ACTIVATION_GATE_REQUIRED");
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(activationGateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(activationGateReceiver, filter);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward
     * with the gate extras. This reader then finishes even if starting MainActivity failed.
     */
    private void openActivationGateAndCloseBook(String title, String message) {
        try {
            Intent open = new Intent(this, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("tallevelActivationGate", true);
            open.putExtra("tallevelActivationGateTitle", title);
            open.putExtra("tallevelActivationGateMessage", message);
            startActivity(open);
        } catch (Throwable ignored) {}
        try { finish(); } catch (Throwable ignored) {}
    }

    /**
     * Ids are compared trimmed and upper-cased, first exactly, then with one variant suffix
     * removed. Example: "ABC-SB" against " abc-wb" differs as written, but both reduce to "ABC"
     * and match. A null or blank id on either side never matches.
     */
    private boolean targetMatchesOpenBook(String licenseTargetId, String targetId) {
        String active = normalizeOpenBookTarget(licenseTargetId);
        String candidate = normalizeOpenBookTarget(targetId);
        if (active.length() == 0 || candidate.length() == 0) return false;
        if (active.equals(candidate)) return true;
        String activeBase = normalizeOpenBookTarget(stripOpenBookVariantSuffix(active));
        String candidateBase = normalizeOpenBookTarget(stripOpenBookVariantSuffix(candidate));
        return activeBase.equals(candidateBase);
    }

    private String normalizeOpenBookTarget(String value) {
        if (value == null) return "";
        return value.trim().toUpperCase(Locale.US);
    }

    /**
     * Only the first suffix in list order that ends the id is removed, and only once. An id equal
     * to a suffix, such as "-SB", is returned unchanged because nothing would remain. The original
     * casing of the rest is kept.
     */
    private String stripOpenBookVariantSuffix(String value) {
        String raw = value == null ? "" : value.trim();
        String upper = raw.toUpperCase(Locale.US);
        String[] suffixes = new String[]{"-SB", "-WB", "-TB", "-TG", "-BOOK", "-STUDENT", "-WORKBOOK"};
        for (String suffix : suffixes) {
            if (upper.endsWith(suffix) && raw.length() > suffix.length()) return raw.substring(0, raw.length() - suffix.length());
        }
        return raw;
    }

    /**
     * Stack traces longer than 3500 characters are cut there and end with "\n...", so the failure
     * dialog stays readable.
     */
    private String details(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        String text = sw.toString();
        if (text.length() > 3500) text = text.substring(0, 3500) + "\n...";
        return text;
    }


    /**
     * Runs at most once per 10 seconds and never twice at once. The worker is recreated if onPause
     * shut it down. Restrictions are checked before licenses: a matching revoked or expired
     * restriction records that state and closes the book. Otherwise the first matching license
     * that syncs as active marks the server checks and clears the revoked, missing and expired
     * flags. The running flag is reset in finally.
     */
    private void maybeLiveSyncOpenBookLicense() {
        // Must never throw: it is called from the license watch on the UI handler.
        try {
            if (licenseTargetId == null || licenseTargetId.trim().length() == 0) return;
            long now = System.currentTimeMillis();
            // Both the in-flight flag and the 10-second gap are checked before any state changes.
            // Example: a sync started at t=0 blocks calls at t=1 s and t=9 s; the next one can
            // start at t=10 s if the first has finished.
            if (liveLicenseSyncRunning || now - lastLiveLicenseSyncAt < 10_000L) return;
            liveLicenseSyncRunning = true;
            lastLiveLicenseSyncAt = now;
            final String targetWatch = licenseTargetId.trim();
            if (licenseWorker == null || licenseWorker.isShutdown() || licenseWorker.isTerminated()) {
                licenseWorker = Executors.newSingleThreadExecutor();
            }
            // The flag and timestamp are already set at this point, so the flag must be cleared
            // here or no later sync could start.
            if (isFinishing()) {
                liveLicenseSyncRunning = false;
                return;
            }

            licenseWorker.execute(new Runnable() { @Override public void run() {
                try {
                    OnlineActivationClient.DeviceSyncResult sync = onlineClient.syncDeviceEntitlementsDetailed(licenseManager.getDeviceId(), "android-v" + TALLEVEL_ANDROID_VERSION);
                    if (sync == null) return;
                    // Each sync records the server's clock, including syncs that end with no
                    // restriction or license match.
                    if (sync.serverTimeMillis > 0) TrustedTime.recordServerTime(BookViewActivity.this, sync.serverTimeMillis);

                    if (sync.restrictions != null) {
                        for (OnlineActivationClient.LicenseRestriction restriction : sync.restrictions) {
                            if (restriction == null) continue;
                            String st = restriction.status == null ? "" : restriction.status.trim().toLowerCase(Locale.US);
                            // A restriction applies if either its target id or its book id names
                            // the open book, after variant suffixes are stripped.
                            boolean restrictionMatches = targetMatchesOpenBook(targetWatch, restriction.targetId)
                                    || targetMatchesOpenBook(targetWatch, restriction.bookId);
                            if (!restrictionMatches) continue;
                            if ("revoked".equals(st)) {
                                // The other server flags are cleared before revocation is
                                // recorded, so only the revoked state remains for this target.
                                try { licenseManager.clearServerMissing(targetWatch); } catch (Throwable ignored) {}
                                try { licenseManager.clearServerExpired(targetWatch); } catch (Throwable ignored) {}
                                licenseManager.markRevoked(targetWatch);
                                runOnUiThread(new Runnable() { @Override public void run() {
                                    Toast.makeText(BookViewActivity.this, "This book license was revoked on the server. The book will close.", Toast.LENGTH_LONG).show();
                                    finish();
                                }});
                                return;
                            }
                            if ("expired".equals(st)) {
                                try { licenseManager.clearServerMissing(targetWatch); } catch (Throwable ignored) {}
                                try { licenseManager.clearRevoked(targetWatch); } catch (Throwable ignored) {}
                                licenseManager.markServerExpired(targetWatch, sync.serverTimeMillis);
                                runOnUiThread(new Runnable() { @Override public void run() {
                                    Toast.makeText(BookViewActivity.this, "This book license has expired. Renew the license to continue.", Toast.LENGTH_LONG).show();
                                    finish();
                                }});
                                return;
                            }
                        }
                    }

                    // A missing license row alone does not close the book; the first matching
                    // license that syncs as active refreshes the local server-check state.
                    if (sync.licenses != null) {
                        for (OnlineActivationClient.LicenseItem item : sync.licenses) {
                            if (item == null || !targetMatchesOpenBook(targetWatch, item.targetId)) continue;
                            if (item.licenseCode == null || item.licenseCode.trim().length() == 0) continue;
                            ActivationStatus refreshed;
                            // School-code licenses are recognised by their source or by a
                            // non-blank school code and go through the school-code sync. Every
                            // other license goes through the plain server license sync. Neither
                            // path forces an immediate change (false).
                            if ((item.source != null && item.source.equalsIgnoreCase("schoolCode")) || (item.schoolCode != null && item.schoolCode.trim().length() > 0)) {
                                refreshed = licenseManager.syncSchoolCodeLicenseFromServer(item.targetId, item.title, item.licenseCode, item.expiresAt, item.schoolCode, sync.serverTimeMillis, false);
                            } else {
                                refreshed = licenseManager.syncServerLicense(item.targetId, item.licenseCode, sync.serverTimeMillis, false, item.source);
                            }
                            if (refreshed != null && refreshed.active) {
                                try { licenseManager.markServerCheck(item.targetId, sync.serverTimeMillis); } catch (Throwable ignored) {}
                                try { licenseManager.markServerCheckForTargetFamily(item.targetId, sync.serverTimeMillis); } catch (Throwable ignored) {}
                                try { licenseManager.clearRevoked(targetWatch); } catch (Throwable ignored) {}
                                try { licenseManager.clearServerMissing(targetWatch); } catch (Throwable ignored) {}
                                try { licenseManager.clearServerExpired(targetWatch); } catch (Throwable ignored) {}
                                return;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                } finally { liveLicenseSyncRunning = false; }
            }});
        } catch (Throwable ignored) {
            liveLicenseSyncRunning = false;
        }
    }


    /**
     * Each run starts a throttled server sync, then checks the local status. A missing or inactive
     * status shows a toast and finishes the book. Finishing, a missing manager or target, or an
     * inactive license returns before the re-post and ends the loop; after an exception it is
     * still posted again 1000 ms later.
     */
    private final Runnable licenseWatch = new Runnable() { @Override public void run() {
        try {
            if (isFinishing() || licenseManager == null || licenseTargetId == null) return;
            maybeLiveSyncOpenBookLicense();
            ActivationStatus st = licenseManager.statusById(licenseTargetId);
            if (st == null || !st.active) {
                String msg = "This book license is no longer active. The book will close.";
                if (st != null && "revoked".equals(st.reason)) msg = "This book license has been revoked. The book will close.";
                Toast.makeText(BookViewActivity.this, msg, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch (Throwable ignored) {}
        if (uiHandler != null) uiHandler.postDelayed(this, 1000L);
    }};

    /**
     * Back always closes the reader; it does not step back through the WebView's history.
     */
    @Override
    public void onBackPressed() {
        // Back closes the reader.
        finish();
    }

    /**
     * The watch is stopped and the worker shut down; shutdownNow interrupts any sync in flight,
     * and the sync recreates the worker on its next run. The WebView is paused after the audio is
     * handled.
     */
    @Override
    protected void onPause() {
        if (uiHandler != null) uiHandler.removeCallbacks(licenseWatch);
        try { if (licenseWorker != null) licenseWorker.shutdownNow(); } catch(Throwable ignored) {}
        // Keep audio across configuration changes; stop it on a real pause.
        if (!isChangingConfigurations()) stopNativeAudio();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    /**
     * The watch is restarted 1200 ms after resume. removeCallbacks first keeps repeated resumes
     * from stacking several watch loops. A pending popup close set by the video bridge is run
     * once, here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        enterImmersiveBookMode();
        if (webView != null) webView.onResume();
        if (uiHandler != null) { uiHandler.removeCallbacks(licenseWatch); uiHandler.postDelayed(licenseWatch, 1200L); }
        if (closeVideoPopupPending) {
            closeVideoPopupPending = false;
            closeFlipBuilderVideoPopupDelayed();
        }
    }

    /**
     * Runs the popup close script several times after returning from the native video player.
     */
    private void closeFlipBuilderVideoPopupDelayed() {
        try {
            if (uiHandler == null) uiHandler = new Handler(Looper.getMainLooper());
            int[] delays = new int[] { 120, 320, 650, 1000, 1500, 2200 };
            for (int d : delays) {
                uiHandler.postDelayed(() -> closeFlipBuilderVideoPopup(), d);
            }
        } catch (Throwable ignored) {}
    }

    private void closeFlipBuilderVideoPopup() {
        try {
            if (webView == null) return;
            webView.evaluateJavascript(videoPopupCloseScript(), null);
        } catch (Throwable ignored) {}
    }

    /**
     * The script fires Escape, then tries close-looking elements at four points near the top-right
     * corner, then any visible close-labelled element. After that it removes large floating Vimeo
     * or blank frames and dark overlays that have media or a close control. It repeats parts of
     * this at 90 and 280 ms, and returns whether a click landed on the first pass.
     */
    private String videoPopupCloseScript() {
        return "(function(){"
            + "function vis(e){try{var s=getComputedStyle(e),r=e.getBoundingClientRect();return s.display!=='none'&&s.visibility!=='hidden'&&r.width>8&&r.height>8;}catch(x){return false;}}"
            + "function txt(e){try{return String((e.innerText||e.textContent||e.value||e.title||e.alt||e.getAttribute('aria-label')||e.className||e.id||'')).toLowerCase();}catch(x){return '';}}"
            + "function closeish(e){var t=txt(e);return t==='×'||t==='x'||t.indexOf('close')>=0||t.indexOf('cancel')>=0||t.indexOf('اغلاق')>=0||t.indexOf('video')>=0&&t.indexOf('close')>=0;}"
            + "function fireEsc(){try{document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27,which:27,bubbles:true}));}catch(e){}}"
            + "function clk(e){try{e.dispatchEvent(new MouseEvent('mousedown',{bubbles:true,cancelable:true,view:window}));e.dispatchEvent(new MouseEvent('mouseup',{bubbles:true,cancelable:true,view:window}));e.click();return true;}catch(x){try{e.click();return true;}catch(y){return false;}}}"
            + "function removeVideoLayers(){var changed=false;try{var vw=innerWidth||document.documentElement.clientWidth||0,vh=innerHeight||document.documentElement.clientHeight||0;var els=document.querySelectorAll('iframe,embed,object,video');for(var i=0;i<els.length;i++){var f=els[i],src=String(f.src||f.data||f.getAttribute('src')||f.getAttribute('data')||'').toLowerCase();if(src.indexOf('vimeo')<0&&src.indexOf('about:blank')<0&&src.indexOf('tallevel')<0&&f.tagName!=='VIDEO')continue;var e=f;for(var d=0;e&&d<8;d++,e=e.parentElement){var r=e.getBoundingClientRect();var s=getComputedStyle(e);var full=(r.width>vw*.55&&r.height>vh*.45)||(r.width>300&&r.height>220);var floating=(s.position==='fixed'||s.position==='absolute'||parseInt(s.zIndex||'0')>10);if(full&&floating){e.style.display='none';e.style.visibility='hidden';try{e.remove();}catch(x){}changed=true;break;}}}}catch(e){}return changed;}"
            + "function removeBlackOverlay(){try{var vw=innerWidth||document.documentElement.clientWidth||0,vh=innerHeight||document.documentElement.clientHeight||0;var all=document.querySelectorAll('div,section,article');for(var i=all.length-1;i>=0;i--){var e=all[i];if(!vis(e))continue;var r=e.getBoundingClientRect(),s=getComputedStyle(e);var bg=String(s.backgroundColor||'').replace(/\\s+/g,'').toLowerCase();var z=parseInt(s.zIndex||'0')||0;var full=(r.width>vw*.72&&r.height>vh*.68);var floating=(s.position==='fixed'||s.position==='absolute'||z>10);if(!full||!floating)continue;var dark=(bg.indexOf('rgb(0,0,0')>=0||bg.indexOf('rgba(0,0,0')>=0||bg==='#000'||bg==='#000000');var hasMedia=!!e.querySelector('iframe,embed,object,video');var hasClose=false;var kids=e.querySelectorAll('button,a,div,span,img,input');for(var k=0;k<kids.length&&k<120;k++){var c=kids[k],cr=c.getBoundingClientRect();if(vis(c)&&cr.top<170&&cr.right>vw-220&&(closeish(c)||(cr.width<100&&cr.height<100))){hasClose=true;break;}}if((dark||hasMedia)&&(hasClose||z>20)){e.style.display='none';e.style.visibility='hidden';try{e.remove();}catch(x){}return true;}}}catch(e){}return false;}"
            + "function clickTopRight(){try{var vw=innerWidth||document.documentElement.clientWidth||0;var pts=[[vw-24,24],[vw-36,36],[vw-52,52],[vw-72,52]];for(var p=0;p<pts.length;p++){var stack=document.elementsFromPoint?document.elementsFromPoint(pts[p][0],pts[p][1]):[];for(var i=0;i<stack.length&&i<8;i++){var e=stack[i];if(!vis(e))continue;var r=e.getBoundingClientRect(),s=getComputedStyle(e),z=parseInt(s.zIndex||'0')||0;if(closeish(e)||(r.width<110&&r.height<110&&(s.position==='fixed'||s.position==='absolute'||z>10))){if(clk(e))return true;try{if(e.parentElement&&clk(e.parentElement))return true;}catch(x){}}}}}catch(e){}return false;}"
            + "function clickClose(){try{var vw=innerWidth||document.documentElement.clientWidth||0;var all=document.querySelectorAll('button,a,div,span,img,input');for(var i=0;i<all.length;i++){var e=all[i];if(!vis(e)||!closeish(e))continue;var r=e.getBoundingClientRect();var topRight=(r.top<150&&r.right>vw-190);if(topRight&&clk(e))return true;}for(var j=0;j<all.length;j++){var q=all[j];if(vis(q)&&closeish(q)&&clk(q))return true;}}catch(e){}return false;}"
            + "fireEsc();"
            + "var ok=clickTopRight()||clickClose();"
            + "removeVideoLayers();removeBlackOverlay();"
            + "setTimeout(function(){fireEsc();clickTopRight();clickClose();removeVideoLayers();removeBlackOverlay();},90);"
            + "setTimeout(function(){clickTopRight();removeVideoLayers();removeBlackOverlay();},280);"
            + "return ok;"
            + "})();";
    }

    /**
     * Two synthetic taps near the WebView's top-right corner, at 34dp and 58dp in from the right
     * edge. The x position is kept at 12 px or more. Nothing happens before the WebView has been
     * laid out.
     */
    private void tapTopRightCloseButton() {
        try {
            if (webView == null) return;
            int w = webView.getWidth();
            int h = webView.getHeight();
            if (w <= 0 || h <= 0) return;
            // نضغط عدة نقاط قريبة من زر X بدل الاعتماد على نقرة واحدة.
            simulateTap(webView, Math.max(12, w - dpLocal(34)), dpLocal(50));
            simulateTap(webView, Math.max(12, w - dpLocal(58)), dpLocal(58));
        } catch (Throwable ignored) {}
    }

    /**
     * The down and up events share one start time, and the up comes 45 ms after the down. Both are
     * recycled after dispatch because MotionEvent objects are pooled.
     */
    private void simulateTap(View target, int x, int y) {
        try {
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(now, now + 45, MotionEvent.ACTION_UP, x, y, 0);
            target.dispatchTouchEvent(down);
            target.dispatchTouchEvent(up);
            down.recycle();
            up.recycle();
        } catch (Throwable ignored) {}
    }

    /**
     * Rounds half up. Example: 10dp at density 2.625 is 26.25 plus 0.5, which truncates to 26 px.
     */
    private int dpLocal(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return (int)(dp * d + 0.5f);
    }

    /**
     * The order matters: stop the watch, the worker and the audio, then blank and detach the
     * WebView before destroying it, and stop the book server last, after the WebView has stopped
     * requesting from it.
     */
    @Override
    protected void onDestroy() {
        if (uiHandler != null) uiHandler.removeCallbacks(licenseWatch);
        try { if (licenseWorker != null) licenseWorker.shutdownNow(); } catch(Throwable ignored) {}
        stopNativeAudio();
        if (webView != null) {
            try { webView.stopLoading(); } catch (Throwable ignored) {}
            try { webView.loadUrl("about:blank"); } catch (Throwable ignored) {}
            try { webView.clearHistory(); } catch (Throwable ignored) {}
            try { if (webView.getParent() instanceof ViewGroup) ((ViewGroup)webView.getParent()).removeView(webView); } catch (Throwable ignored) {}
            try { webView.destroy(); } catch (Throwable ignored) {}
            webView = null;
        }
        if (server != null) { server.stop(); server = null; }
        super.onDestroy();
    }
    private boolean shouldUseOfflineAudioForRequest(String url) {
        return true;
    }

}
