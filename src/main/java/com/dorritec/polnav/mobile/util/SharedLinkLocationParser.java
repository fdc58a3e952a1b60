/*
 * Finds a latitude/longitude for shared text by trying cheaper sources first. It looks at
 * coordinates written in the text, then at the q, ll, query, destination, data or @ parts of the
 * first http(s) URL, then at that URL after hop-by-hop HTTP redirect expansion, and last at the
 * URL a WebView settles on for GOOGLE_HOSTS pages. Each parseAsync takes a new id from
 * requestCounter, and each stage re-checks isRequestActive, so a newer request or release drops
 * older work without a callback. HTTP runs on a single-thread executor; the WebView and its
 * timeout and settle runnables are used only from main-looper posts.
 */
package com.dorritec.polnav.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SharedLinkLocationParser
 *
 * 設計目標：
 * - 安全且可控地解析分享文字與短網址
 * - HTTP 展開失敗時間隔 500 ms 重試 1 次
 * - 限制跳轉層數、檢測循環
 * - Google Maps WebView（僅 http/https）作為 fallback，並加入 timeout 保護
 * - 使用 requestId 確保失效 callback 不被回傳或操作舊 WebView
 *
 * 回傳：
 * - ParseResult 包含 extractedUrl / expandedUrl / finalUrl / latLng / statusMessage / sourceText
 */
public class SharedLinkLocationParser {

    private static final String LOG_TAG = "ShareLocParser";
    /**
     * Each HTTP hop may wait up to 10 s to connect and 10 s more to read, and expandUrl can repeat
     * the whole chain once.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    /**
     * Upper bound on requests in one followRedirects call; if every one of them answers with a
     * redirect, expansion throws "Too many redirects".
     */
    private static final int MAX_REDIRECTS = 10;

    /**
     * The WebView stage gets one load plus one retry. A retry follows a 12 s timeout or a
     * main-frame error after an 800 ms gap, so two timeouts take about 24.8 s plus queueing before
     * failure is reported.
     */
    private static final int MAX_WEBVIEW_ATTEMPTS = 2;
    private static final int MAX_HTTP_ATTEMPTS = 2; // initial + 1 retry
    private static final long HTTP_RETRY_DELAY_MS = 500;
    private static final long WEBVIEW_RETRY_DELAY_MS = 800;
    private static final long WEBVIEW_TIMEOUT_MS = 12_000;
    /**
     * After each onPageFinished the final URL is read only once no further page finish has arrived
     * for 1.2 s.
     */
    private static final long PAGE_SETTLE_DELAY_MS = 1200;

    private static final boolean DEBUG_ENABLED = false;

    private static final Set<String> ALLOWED_SCHEMES = new HashSet<>(Arrays.asList("http", "https"));
    private static final List<String> GOOGLE_HOSTS = Arrays.asList(
            "google.com",
            "www.google.com",
            "maps.google.com",
            "googleusercontent.com",
            "goo.gl",
            "maps.app.goo.gl",
            "g.page"
    );

    /** 簡單 LatLng 結果 */
    public static class LatLng {
        /**
         * Every LatLng this parser builds has passed isValidLatLng first: latitude within -90..90
         * and longitude within -180..180, bounds included.
         */
        public final double latitude;
        public final double longitude;

        public LatLng(double lat, double lng) {
            latitude = lat;
            longitude = lng;
        }
    }

    /** 解析結果 */
    public static class ParseResult {
        /**
         * Fields are filled as stages run and stay null for stages not reached; for example, a
         * direct hit in the text leaves extractedUrl, expandedUrl and finalUrl null.
         */
        public String sourceText;
        public String extractedUrl;
        public String expandedUrl;
        public String finalUrl;
        public LatLng latLng;
        /**
         * Set on every result that reaches a callback, naming the stage that succeeded or the
         * reason the search stopped.
         */
        public String statusMessage;
    }

    /** 非同步解析回呼 */
    public interface ResultCallback {
        /**
         * Invoked on the executor thread for results found before the WebView stage, and on the
         * main thread for results produced by it.
         */
        void onResult(ParseResult result);
    }

    private final Context appContext;
    /**
     * A single worker thread, so the HTTP stages of successive requests run one after another in
     * submission order.
     */
    private final ExecutorService executor;
    /**
     * Main-looper handler used for WebView creation, teardown, timeouts, settle checks and
     * retries.
     */
    private final Handler mainHandler;

    /**
     * Guards requestCounter and released, which the executor thread and the main thread both read
     * through isRequestActive.
     */
    private final Object lock = new Object();
    /**
     * Only the current value is an active request id; every smaller id is stale.
     */
    private int requestCounter = 0;
    private boolean released = false;

    // 只操作於 main thread，因為所有 WebView 呼叫皆在 mainHandler.post 中執行
    private WebView webView;
    /**
     * The pending timeout of the current WebView attempt. It is removed in clearPendingCallbacks,
     * so a destroyed attempt's timeout does not fire later.
     */
    private Runnable timeoutRunnable;
    /**
     * The pending settle check posted by onPageFinished; it is replaced each time a page finishes.
     */
    private Runnable finalCheckRunnable;

    /**
     * 建構子 — 使用 Application context。
     */
    public SharedLinkLocationParser(Context context) {
        // Only the application context is kept, and each WebView is built from it.
        appContext = context.getApplicationContext();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 非同步解析（在 executor 執行緒做 HTTP 展開，HTTP 展開後在 main thread 執行 WebView fallback）
     */
    @SuppressWarnings("unused")
    public void parseAsync(final String text, final ResultCallback cb) {
        final int requestId;
        // Incrementing under the lock makes all earlier ids stale at once, so older HTTP loops and
        // WebView callbacks stop at their next isRequestActive check.
        synchronized (lock) {
            requestId = ++requestCounter;
        }

        // Tears down any WebView left by an earlier request. Plain posts run in order, so this
        // runs before any WebView attempt that this request posts later.
        mainHandler.post(() -> resetWebViewForRequest(requestId));

        executor.execute(() -> parseInBackground(text, requestId, cb));
    }

    /**
     * 釋放資源。
     * 呼叫後 parser 不再接受新的解析。
     */
    @SuppressWarnings("unused")
    public void release() {
        // Setting released and bumping the counter together makes every outstanding request id
        // inactive.
        synchronized (lock) {
            released = true;
            requestCounter++;
        }

        // WebView teardown must happen on the main thread.
        mainHandler.post(this::destroyWebView);

        // shutdownNow interrupts a running parse; an interrupted retry pause in sleepQuietly
        // returns early with the interrupt flag set again.
        executor.shutdownNow();
        log(Log.DEBUG, "Parser released");
    }

    /* -------------------- 私有核心流程 -------------------- */

    /**
     * 背景解析主流程。
     */
    private void parseInBackground(final String text, final int requestId, final ResultCallback cb) {
        // One result object is shared by all stages, including the WebView callback below, so
        // fields set earlier, such as extractedUrl and expandedUrl, travel with the final answer.
        final ParseResult result = new ParseResult();
        result.sourceText = text;

        log(Log.DEBUG, "parseAsync start, requestId=" + requestId);

        // A newer parseAsync or release may have run while this task waited in the executor queue.
        if (!isRequestActive(requestId)) {
            log(Log.WARN, "request inactive before parsing start, requestId=" + requestId);
            return;
        }

        if (TextUtils.isEmpty(text)) {
            result.statusMessage = "分享內容是空的";
            log(Log.WARN, result.statusMessage + ", requestId=" + requestId);
            deliverResult(requestId, cb, result);
            return;
        }

        // Cheapest source first: text such as "25.0330, 121.5654" yields the point without
        // touching the network.
        final LatLng directLatLng = findLatLngInText(text);
        if (directLatLng != null) {
            result.latLng = directLatLng;
            result.statusMessage = "已直接從分享文字解析出座標";
            log(Log.INFO, "Parse success: direct text latlng, requestId=" + requestId);
            deliverResult(requestId, cb, result);
            return;
        }

        final String extractedUrl = extractUrl(text);
        result.extractedUrl = extractedUrl;
        log(Log.DEBUG, "Extracted url=" + extractedUrl + ", requestId=" + requestId);

        if (TextUtils.isEmpty(extractedUrl)) {
            result.statusMessage = "沒有找到網址，也沒有直接找到座標";
            log(Log.WARN, result.statusMessage + ", requestId=" + requestId);
            deliverResult(requestId, cb, result);
            return;
        }

        // Guard before any network use: only http and https URLs go on.
        if (!isHttpUrl(extractedUrl)) {
            result.statusMessage = "網址 scheme 不安全或不支援";
            log(Log.WARN, result.statusMessage + ", url=" + extractedUrl + ", requestId=" + requestId);
            deliverResult(requestId, cb, result);
            return;
        }

        // Long map links often already carry the point in q=, ll=, data= or @lat,lng, which avoids
        // a network round trip.
        final LatLng latLngFromOriginal = findLatLngInUrl(extractedUrl);
        if (latLngFromOriginal != null) {
            result.latLng = latLngFromOriginal;
            result.statusMessage = "已從原始網址解析出座標";
            log(Log.INFO, "Parse success: original url latlng, requestId=" + requestId);
            deliverResult(requestId, cb, result);
            return;
        }

        try {
            // expandUrl makes up to two attempts and throws if both fail. The catch below then
            // reports the error, so a failed expansion ends the request without a WebView attempt.
            final String expanded = expandUrl(extractedUrl, requestId);
            result.expandedUrl = expanded;
            log(Log.DEBUG, "Expanded url=" + expanded + ", requestId=" + requestId);

            // Expansion can take many seconds, and a request replaced meanwhile must not deliver.
            if (!isRequestActive(requestId)) {
                log(Log.WARN, "request became inactive after HTTP expand, requestId=" + requestId);
                return;
            }

            if (!TextUtils.isEmpty(expanded)) {
                final LatLng latLngFromExpanded = findLatLngInUrl(expanded);
                if (latLngFromExpanded != null) {
                    result.latLng = latLngFromExpanded;
                    result.statusMessage = "已從 HTTP 展開後網址解析出座標";
                    log(Log.INFO, "Parse success: expanded url latlng, requestId=" + requestId);
                    deliverResult(requestId, cb, result);
                    return;
                }

                // Second look at the expanded URL as plain text, which finds a lat,lng pair
                // outside the query keys and the @ form, for example in the path.
                final LatLng latLngFromExpandedText = findLatLngInText(expanded);
                if (latLngFromExpandedText != null) {
                    result.latLng = latLngFromExpandedText;
                    result.statusMessage = "已從 HTTP 展開後網址文字解析出座標";
                    log(Log.INFO, "Parse success: expanded url text latlng, requestId=" + requestId);
                    deliverResult(requestId, cb, result);
                    return;
                }
            }

            // Falls back to the extracted URL when expansion returned nothing.
            final String finalCheckUrl = !TextUtils.isEmpty(expanded) ? expanded : extractedUrl;
            // Only GOOGLE_HOSTS pages may be loaded in the WebView; an expansion ending on another
            // domain stops here with the URLs gathered so far.
            if (!isWebViewAllowed(finalCheckUrl)) {
                result.statusMessage = "已完成 HTTP 轉址，但網址不在允許的 WebView 範圍內";
                log(Log.WARN, result.statusMessage + ", url=" + finalCheckUrl + ", requestId=" + requestId);
                deliverResult(requestId, cb, result);
                return;
            }

            final String webTargetUrl = finalCheckUrl;
            // This callback runs later on the main thread, after this method has returned. It
            // therefore re-checks the request itself before filling the shared result and calling
            // cb directly.
            startWebViewFallback(webTargetUrl, requestId, webResult -> {
                if (!isRequestActive(requestId)) {
                    log(Log.WARN, "Ignore stale WebView callback, requestId=" + requestId);
                    return;
                }

                result.finalUrl = webResult.finalUrl;

                if (!TextUtils.isEmpty(result.finalUrl)) {
                    LatLng latLngFromFinal = findLatLngInUrl(result.finalUrl);
                    if (latLngFromFinal != null) {
                        result.latLng = latLngFromFinal;
                        result.statusMessage = "已從 WebView 最終網址解析出座標";
                        log(Log.INFO, "Parse success: webview final url latlng, requestId=" + requestId);
                        cb.onResult(result);
                        return;
                    }

                    LatLng latLngFromFinalText = findLatLngInText(result.finalUrl);
                    if (latLngFromFinalText != null) {
                        result.latLng = latLngFromFinalText;
                        result.statusMessage = "已從 WebView 最終網址文字解析出座標";
                        log(Log.INFO, "Parse success: webview final text latlng, requestId=" + requestId);
                        cb.onResult(result);
                        return;
                    }
                }

                // Every WebView outcome sets a status, so the default text applies only if one
                // arrives empty. A WebView success without coordinates therefore keeps the
                // WebView's success message.
                if (!TextUtils.isEmpty(webResult.statusMessage)) {
                    result.statusMessage = webResult.statusMessage;
                } else {
                    result.statusMessage = "已完成 HTTP + WebView 轉址，但仍找不到座標";
                }

                log(Log.WARN, result.statusMessage + ", requestId=" + requestId);
                cb.onResult(result);
            });
        } catch (Exception ex) {
            log(Log.ERROR, "parseAsync error, requestId=" + requestId, ex);
            result.statusMessage = "解析失敗: " + ex.getMessage();
            deliverResult(requestId, cb, result);
        }
    }

    /* -------------------- URL / 座標擷取工具 -------------------- */

    /**
     * expandUrl：HTTP 展開（背景執行緒執行）
     */
    @SuppressWarnings("unused")
    public String expandUrl(final String rawUrl, final int requestId) throws Exception {

        Exception lastException = null;

        // Two attempts with a 500 ms pause between them. Each attempt restarts followRedirects
        // from rawUrl with a fresh visited set.
        for (int attempt = 1; attempt <= MAX_HTTP_ATTEMPTS; attempt++) {
            // A stale request returns rawUrl instead of throwing, and parseInBackground then drops
            // it at its own active check.
            if (!isRequestActive(requestId)) {
                log(Log.WARN, "HTTP expand aborted by stale request, requestId=" + requestId);
                return rawUrl;
            }

            try {
                log(Log.DEBUG, "HTTP expand attempt=" + attempt + ", url=" + rawUrl + ", requestId=" + requestId);
                final String expanded = followRedirects(rawUrl, MAX_REDIRECTS, requestId);
                log(Log.INFO, "HTTP expand success at attempt=" + attempt + ", finalUrl=" + expanded + ", requestId=" + requestId);
                return expanded;
            } catch (Exception ex) {
                lastException = ex;
                log(Log.WARN, "HTTP expand failed at attempt=" + attempt + ", reason=" + ex.getMessage() + ", requestId=" + requestId, ex);

                // There is no pause after the last attempt, so the total wait is the two attempts
                // plus a single 500 ms pause.
                if (attempt < MAX_HTTP_ATTEMPTS) {
                    log(Log.DEBUG, "HTTP retry scheduled after " + HTTP_RETRY_DELAY_MS + " ms, requestId=" + requestId);
                    sleepQuietly(HTTP_RETRY_DELAY_MS);
                }
            }
        }

        log(Log.ERROR, "HTTP expand failed after retry, requestId=" + requestId, lastException);
        throw lastException != null ? lastException : new IllegalStateException("HTTP expand failed");
    }

    /**
     * extractUrl：從文字中提取 http/https:// 開頭的 URL，先做簡單去除常見尾部符號
     */
    public String extractUrl(String text) {
        if (TextUtils.isEmpty(text)) return null;
        // \S+ takes everything up to the first whitespace, so punctuation stuck to the link is
        // captured and trimmed below. Only the first URL in the text is used.
        final Pattern p = Pattern.compile("(https?://\\S+)");
        final Matcher m = p.matcher(text);
        if (m.find()) {
            String raw = m.group(1);
            // 去除常見尾端符號（例如單純為文字的結尾括號、句號）
            while (raw.endsWith(")") || raw.endsWith("。") || raw.endsWith(".") || raw.endsWith(",") || raw.endsWith(";") || raw.endsWith("]")) {
                raw = raw.substring(0, raw.length() - 1);
            }
            return raw;
        }
        return null;
    }

    /**
     * findLatLngInUrl：從網址查詢參數或路徑解析座標（僅針對 raw 字串）
     */
    public LatLng findLatLngInUrl(final String url) {
        if (TextUtils.isEmpty(url)) return null;

        try {
            final Uri uri = Uri.parse(url);

            // Sources are tried in a fixed order and the first valid hit wins: q, ll, query,
            // destination, the !3d/!4d form in data, then an @lat,lng anywhere in the whole URL.
            LatLng result;

            // check common query params
            result = findLatLngFromPair(uri.getQueryParameter("q"));
            if (result != null) return result;

            result = findLatLngFromPair(uri.getQueryParameter("ll"));
            if (result != null) return result;

            result = findLatLngFromPair(uri.getQueryParameter("query"));
            if (result != null) return result;

            result = findLatLngFromPair(uri.getQueryParameter("destination"));
            if (result != null) return result;

            // data holds a !-separated list; "!3d25.03!4d121.56" gives latitude 25.03 and
            // longitude 121.56.
            result = findLatLngFromDataParam(uri.getQueryParameter("data"));
            if (result != null) return result;

            // Matches map paths such as "/place/x/@25.0330,121.5654,17z" and reads 25.0330 and
            // 121.5654; the zoom part after them is ignored.
            result = findLatLngFromAtSign(uri.toString());
            if (result != null) return result;

        } catch (Exception ex) {
            log(Log.WARN, "findLatLngFromUrl error: " + url, ex);
        }

        return null;
    }

    /**
     * findLatLngInText：從任意文字中找出 "lat,lng" pattern
     */
    public LatLng findLatLngInText(final String text) {
        if (TextUtils.isEmpty(text)) return null;
        // Both numbers need 1 to 3 integer digits and a decimal point, so "25,121" does not match.
        // Whitespace is allowed only after the comma.
        final Pattern pattern = Pattern.compile("(-?\\d{1,3}\\.\\d+),\\s*(-?\\d{1,3}\\.\\d+)");
        final Matcher matcher = pattern.matcher(text);
        // Scanning continues past out-of-range pairs: in "200.1,5.0 then 25.03,121.56" the first
        // pair fails isValidLatLng and the second is returned.
        while (matcher.find()) {
            double lat = Double.parseDouble(matcher.group(1));
            double lng = Double.parseDouble(matcher.group(2));
            if (isValidLatLng(lat, lng)) return new LatLng(lat, lng);
        }
        return null;
    }

    /* -------------------- WebView fallback 邏輯 -------------------- */

    /**
     * startWebViewFallback：將 WebView 嘗試 post 到 main thread 執行（並在必要時重試一次）。
     */
    private void startWebViewFallback(final String startUrl, final int requestId, final ResultCallback callback) {
        log(Log.DEBUG, "Start WebView fallback, url=" + startUrl + ", requestId=" + requestId);
        // Always begins at attempt 1. The attempt number is passed through the timeout and error
        // paths to cap retries at MAX_WEBVIEW_ATTEMPTS.
        postWebViewAttempt(startUrl, requestId, 1, callback);
    }

    private void postWebViewAttempt(final String url, final int requestId, final int attempt, final ResultCallback callback) {
        // startWebViewFallback is called on the executor thread, and the WebView may only be used
        // on the main thread.
        mainHandler.post(() -> startWebViewAttempt(requestId, url, callback, attempt));
    }

    /**
     * Runs on the main thread. It creates a fresh WebView for each attempt, arms the timeout and
     * loads the URL; the attempt then ends through the settle check, an error handler or the
     * timeout.
     */
    private void startWebViewAttempt(final int requestId, final String startUrl, final ResultCallback callback, final int attempt) {

        if (!isRequestActive(requestId)) {
            log(Log.WARN, "Abort stale WebView attempt before start, requestId=" + requestId);
            return;
        }

        if (released) {
            final ParseResult result = new ParseResult();
            result.finalUrl = startUrl;
            result.statusMessage = "Parser 已釋放";
            log(Log.WARN, result.statusMessage + ", requestId=" + requestId);
            callback.onResult(result);
            return;
        }

        // Rechecked here because retries also enter through this method.
        if (!isWebViewAllowed(startUrl)) {
            final ParseResult result = new ParseResult();
            result.finalUrl = startUrl;
            result.statusMessage = "網址不允許使用 WebView";
            log(Log.WARN, result.statusMessage + ", url=" + startUrl + ", requestId=" + requestId);
            callback.onResult(result);
            return;
        }

        log(Log.DEBUG, "WebView attempt=" + attempt + ", url=" + startUrl + ", requestId=" + requestId);

        // 清理舊 WebView 與 pending callback
        destroyWebView();

        // The previous view and its pending timeout and settle check are gone by now, so only this
        // attempt's runnables can fire.
        this.webView = new WebView(appContext);
        final WebSettings settings = this.webView.getSettings();
        // Only JavaScript is enabled. DOM storage, database, file and content access are off, and
        // file-URL cross access and mixed content are refused below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        final int sdkInt = Build.VERSION.SDK_INT;

        @SuppressWarnings("deprecation")
        final boolean allowFileAccessFromFileUrls = false;
        //noinspection deprecation
        settings.setAllowFileAccessFromFileURLs(allowFileAccessFromFileUrls);

        @SuppressWarnings("deprecation")
        final boolean allowUniversalFromFileUrls = false;
        //noinspection deprecation
        settings.setAllowUniversalAccessFromFileURLs(allowUniversalFromFileUrls);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // setSafeBrowsingEnabled exists only from API 26.
        if (sdkInt >= 26) {
            settings.setSafeBrowsingEnabled(true);
        }

        // 確保乾淨狀態
        try {
            // Brings the new view to a blank, history-free state with timers running before the
            // real load. resumeTimers applies to all WebViews in the process.
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.resumeTimers();
        } catch (Exception e) {
            log(Log.WARN, "WebView pre-reset failed, requestId=" + requestId, e);
        }

        // A one-element array, so the lambdas and the client can flip the same flag. The first
        // path to set it wins, and the other paths for this attempt return early.
        final boolean[] finished = new boolean[]{false};

        timeoutRunnable = () -> {
            if (finished[0]) return;

            if (!isRequestActive(requestId)) {
                log(Log.WARN, "Ignore timeout from stale request, requestId=" + requestId);
                return;
            }

            // On the first timeout the view is torn down and a retry follows after 800 ms. On the
            // second timeout, failure is reported with whatever URL the view reached.
            if (attempt < MAX_WEBVIEW_ATTEMPTS) {
                log(Log.WARN, "WebView timeout on attempt=" + attempt + ", retry once, requestId=" + requestId);
                destroyWebView();
                scheduleWebViewRetry(startUrl, requestId, attempt + 1, callback, "timeout");
                return;
            }

            finished[0] = true;

            final ParseResult result = new ParseResult();
            // Read before destroyWebView, which sets webView to null.
            if (webView != null) {
                result.finalUrl = webView.getUrl();
            } else {
                result.finalUrl = startUrl;
            }
            result.statusMessage = "WebView timeout，已重試一次仍失敗";
            log(Log.ERROR, result.statusMessage + ", url=" + startUrl + ", requestId=" + requestId);

            destroyWebView();
            callback.onResult(result);
        };

        webView.setWebViewClient(new WebViewCallbackClient(requestId, attempt, finished, callback, startUrl));
        // Armed before loadUrl, so the timeout covers the whole load, including redirects inside
        // the WebView.
        mainHandler.postDelayed(timeoutRunnable, WEBVIEW_TIMEOUT_MS);
        webView.loadUrl(startUrl);
    }

    private void scheduleWebViewRetry(final String url, final int requestId, final int nextAttempt, final ResultCallback callback, final String reason) {
        log(Log.WARN, "WebView retry scheduled, nextAttempt=" + nextAttempt + ", delayMs=" + WEBVIEW_RETRY_DELAY_MS + ", reason=" + reason + ", requestId=" + requestId);
        // The retry waits 800 ms and then re-enters through retryWebViewAttempt on the main
        // thread.
        mainHandler.postDelayed(() -> retryWebViewAttempt(requestId, url, callback, nextAttempt), WEBVIEW_RETRY_DELAY_MS);
    }

    private void retryWebViewAttempt(final int requestId, final String url, final ResultCallback callback, final int nextAttempt) {
        // The request may have been replaced during the 800 ms wait.
        if (!isRequestActive(requestId)) {
            log(Log.WARN, "Cancel delayed WebView retry due to stale request, requestId=" + requestId);
            return;
        }

        if (released) {
            final ParseResult result = new ParseResult();
            result.finalUrl = url;
            result.statusMessage = "Parser 已釋放";
            log(Log.WARN, result.statusMessage + ", requestId=" + requestId);
            callback.onResult(result);
            return;
        }

        // Goes through postWebViewAttempt, so the next attempt runs in a later main-thread
        // message.
        postWebViewAttempt(url, requestId, nextAttempt, callback);
    }

    /**
     * Main thread only. It first cancels the pending timeout and settle check, so neither runs for
     * the view being destroyed.
     */
    private void destroyWebView() {
        clearPendingCallbacks();

        if (webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.clearHistory();
                // Detaching the client keeps events from the about:blank load above, and any later
                // ones, away from WebViewCallbackClient.
                webView.setWebViewClient(null);
                webView.destroy();
            } catch (Exception e) {
                log(Log.WARN, "destroyInternalWebView error", e);
            } finally {
                // Cleared in finally, so a failed teardown still drops the reference to the old
                // view.
                webView = null;
            }
        }
    }

    /* -------------------- 輔助小工具 -------------------- */

    private void deliverResult(final int requestId, final ResultCallback callback, final ParseResult result) {
        // Final gate for results from the executor thread: a stale request produces no callback at
        // all, not an error.
        if (!isRequestActive(requestId)) {
            log(Log.WARN, "Drop stale result, requestId=" + requestId);
            return;
        }
        callback.onResult(result);
    }

    private boolean isRequestActive(final int requestId) {
        synchronized (lock) {
            return !released && requestId == requestCounter;
        }
    }

    /**
     * Returns false for null, empty, schemeless or non-http(s) input, such as "geo:25.03,121.56".
     */
    private boolean isHttpUrl(final String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            final Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme();
            if (TextUtils.isEmpty(scheme)) return false;
            return ALLOWED_SCHEMES.contains(scheme.toLowerCase(Locale.US));
        } catch (Exception e) {
            log(Log.WARN, "Invalid url: " + url, e);
            return false;
        }
    }

    private boolean isValidLatLng(final double latitude, final double longitude) {
        // Bounds are inclusive, so 90.0 and -180.0 are accepted.
        return latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }

    /**
     * sleepQuietly：在背景執行緒使用的短暫睡眠（會 restore interrupt flag）
     */
    private void sleepQuietly(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets code after the pause still see the interrupt sent by
            // shutdownNow.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * followRedirects：回傳最終 URL（不自動跟隨 redirect）
     * 加入 requestId 檢查，確保舊 request 被放棄後不會繼續工作。
     */
    private String followRedirects(final String rawUrl, final int maxRedirects, final int requestId) throws Exception {
        // Follows redirects one hop at a time with automatic following turned off, so each hop is
        // checked for staleness, scheme and loops.
        String currentUrl = rawUrl;
        // Holds every URL requested in this call; requesting one a second time means a loop.
        Set<String> visitedUrls = new HashSet<>();

        // At most maxRedirects requests. With 10, if all ten responses are redirects, the loop
        // ends and throws.
        for (int hop = 0; hop < maxRedirects; hop++) {
            if (!isRequestActive(requestId)) {
                log(Log.WARN, "HTTP expand loop aborted by stale request, requestId=" + requestId);
                return currentUrl;
            }

            if (TextUtils.isEmpty(currentUrl)) {
                return rawUrl;
            }

            // A hop to a non-http(s) target, such as a geo: URI, ends expansion with that target
            // as the result.
            if (!isHttpUrl(currentUrl)) {
                return currentUrl;
            }

            // Example: A redirects to B and B back to A. The second visit to A throws, which
            // counts as a failed attempt in expandUrl.
            if (visitedUrls.contains(currentUrl)) {
                throw new IllegalStateException("Redirect loop detected");
            }
            visitedUrls.add(currentUrl);

            HttpURLConnection connection = null;
            try {
                URL url = new URL(currentUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestMethod("GET");
                connection.setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0"
                );
                connection.setRequestProperty("Accept-Language", "zh-TW,zh;q=0.9,en;q=0.8");
                connection.connect();

                int code = connection.getResponseCode();
                log(Log.DEBUG, "HTTP code=" + code + ", url=" + currentUrl + ", requestId=" + requestId);

                if (isRedirectStatus(code)) {
                    String location = connection.getHeaderField("Location");
                    // A redirect status without a Location header ends the chain at the current
                    // URL.
                    if (TextUtils.isEmpty(location)) {
                        return currentUrl;
                    }
                    URL redirectUrl = new URL(url, location);
                    currentUrl = redirectUrl.toString();
                    log(Log.DEBUG, "Redirect to=" + currentUrl + ", requestId=" + requestId);
                    // continue still runs the finally block, so this hop's connection is
                    // disconnected before the next request.
                    continue;
                }

                if (connection.getURL() != null) {
                    currentUrl = connection.getURL().toString();
                }

                String contentType = connection.getContentType();
                // Only HTML bodies are read, to look for a meta refresh that acts as a page-level
                // redirect.
                if (contentType != null && contentType.toLowerCase(Locale.US).contains("text/html")) {
                    String html = readResponseBody(connection);
                    String metaRefresh = extractMetaRefreshUrl(html, currentUrl);
                    // A meta refresh that points to a URL already visited is ignored, and the
                    // current URL is returned.
                    if (!TextUtils.isEmpty(metaRefresh) && isHttpUrl(metaRefresh) && !visitedUrls.contains(metaRefresh)) {
                        log(Log.DEBUG, "Meta refresh to=" + metaRefresh + ", requestId=" + requestId);
                        currentUrl = metaRefresh;
                        continue;
                    }
                }

                // Any other response, including 4xx or 5xx, ends the chain at the current URL.
                return currentUrl;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached only when every request in the loop led to another hop.
        throw new IllegalStateException("Too many redirects");
    }

    private boolean isRedirectStatus(final int code) {
        // 301, 302, 303, 307 and 308 count as redirects; other 3xx codes such as 304 end the
        // chain.
        return code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER
                || code == 307
                || code == 308;
    }

    private String extractMetaRefreshUrl(final String html, final String baseUrl) {
        if (TextUtils.isEmpty(html)) return null;
        // Expects http-equiv before content, a quoted content value and url= inside it; the URL
        // stops at a quote, '>' or ';'. Example: content="0; url=/m/p" yields "/m/p", which is
        // resolved against baseUrl.
        Pattern pattern = Pattern.compile(
                "<meta[^>]*http-equiv\\s*=\\s*[\"']?refresh[\"']?[^>]*content\\s*=\\s*[\"'][^\"']*url\\s*=\\s*([^\"'>;]+)[\"']?",
                Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            String target = matcher.group(1).trim();
            try {
                // A malformed base or target yields null, which the caller treats as no refresh.
                URL base = new URL(baseUrl);
                return new URL(base, target).toString();
            } catch (Exception e) {
                log(Log.WARN, "Meta refresh parse failed: " + e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null on any read failure, which extractMetaRefreshUrl treats as an empty page.
     */
    private String readResponseBody(final HttpURLConnection connection) {
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int length;
            int total = 0;
            while ((length = inputStream.read(data)) != -1) {
                buffer.write(data, 0, length);
                total += length;
                // Stops once 200,000 bytes or more are buffered. The last 4096-byte read can
                // overshoot, giving at most 204,095 bytes.
                if (total >= 200_000) {
                    break;
                }
            }
            // Decoded as UTF-8 whatever charset the server declared.
            return buffer.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            log(Log.WARN, "readResponseAsString failed: " + e.getMessage(), e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignore) {
                    // ignore
                }
            }
        }
    }

    private boolean isWebViewAllowed(final String url) {
        // Both the start URL and every in-page navigation are checked against this same host rule.
        return isAllowedHost(url);
    }

    private boolean isAllowedHost(final String url) {
        if (!isHttpUrl(url)) return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) return false;

        // Hosts are compared in lower case. The dot in the suffix test keeps "notgoogle.com" from
        // matching "google.com".
        String normalizedHost = host.toLowerCase(Locale.US);
        for (String allowed : GOOGLE_HOSTS) {
            allowed = allowed.toLowerCase(Locale.US);
            if (normalizedHost.equals(allowed) || normalizedHost.endsWith("." + allowed)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike findLatLngInText, only the first pair in the value is considered; if it is out of
     * range, the result is null even when a later pair is valid.
     */
    private LatLng findLatLngFromPair(final String value) {
        if (TextUtils.isEmpty(value)) return null;
        Pattern pattern = Pattern.compile("(-?\\d{1,3}\\.\\d+),\\s*(-?\\d{1,3}\\.\\d+)");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            double lat = Double.parseDouble(matcher.group(1));
            double lng = Double.parseDouble(matcher.group(2));
            if (isValidLatLng(lat, lng)) {
                return new LatLng(lat, lng);
            }
        }
        return null;
    }

    private LatLng findLatLngFromDataParam(final String dataParam) {
        if (TextUtils.isEmpty(dataParam)) return null;
        // !3d precedes the latitude and !4d the longitude, and both need a decimal point.
        Pattern pattern = Pattern.compile("!3d(-?\\d{1,3}\\.\\d+)!4d(-?\\d{1,3}\\.\\d+)");
        Matcher matcher = pattern.matcher(dataParam);
        if (matcher.find()) {
            double lat = Double.parseDouble(matcher.group(1));
            double lng = Double.parseDouble(matcher.group(2));
            if (isValidLatLng(lat, lng)) {
                return new LatLng(lat, lng);
            }
        }
        return null;
    }

    private LatLng findLatLngFromAtSign(final String url) {
        if (TextUtils.isEmpty(url)) return null;
        // No whitespace is allowed after the comma here, unlike the pair patterns.
        Pattern pattern = Pattern.compile("@(-?\\d{1,3}\\.\\d+),(-?\\d{1,3}\\.\\d+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            double lat = Double.parseDouble(matcher.group(1));
            double lng = Double.parseDouble(matcher.group(2));
            if (isValidLatLng(lat, lng)) {
                return new LatLng(lat, lng);
            }
        }
        return null;
    }

    /**
     * clearPendingCallbacks：移除 pending 的 timeout / final-check callback（必須在 main thread 呼叫或 post）
     */
    private void clearPendingCallbacks() {
        // Called from destroyWebView and the settle check; after removal, a destroyed attempt's
        // timeout or settle check does not run later.
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }

        if (finalCheckRunnable != null) {
            mainHandler.removeCallbacks(finalCheckRunnable);
            finalCheckRunnable = null;
        }
    }

    /**
     * resetWebViewForRequest：重置 WebView（必定在 main thread）。
     */
    private void resetWebViewForRequest(final int requestId) {
        // Runs before the new request's own WebView attempt, so at most one view exists per
        // parser.
        log(Log.DEBUG, "New parse request, destroy old WebView, requestId=" + requestId);
        destroyWebView();
    }

    /**
     * An inner class, so it reaches the parser's handler, finalCheckRunnable and isRequestActive.
     * Each instance belongs to one attempt and carries its id, attempt number and finished flag.
     */
    class WebViewCallbackClient extends WebViewClient {

        final int requestId;
        final int attempt;
        final boolean[] finished;
        final ResultCallback callback;
        final String startUrl;

        WebViewCallbackClient(final int requestId, final int attempt, final boolean[] finished, final ResultCallback callback, final String startUrl) {
            this.requestId = requestId;
            this.attempt = attempt;
            this.finished = finished;
            this.callback = callback;
            this.startUrl = startUrl;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Only logs; no state changes happen here.
            if (!isRequestActive(requestId)) {
                log(Log.WARN, "Ignore stale onPageStarted, requestId=" + requestId);
                return;
            }
            log(Log.DEBUG, "WebView onPageStarted attempt=" + attempt + ", url=" + url + ", requestId=" + requestId);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Once the attempt has ended through the timeout, an error or an earlier settle check,
            // further page finishes are ignored.
            if (finished[0]) return;

            if (!isRequestActive(requestId)) {
                log(Log.WARN, "Ignore stale onPageFinished, requestId=" + requestId);
                return;
            }

            log(Log.DEBUG, "WebView onPageFinished attempt=" + attempt + ", url=" + url + ", requestId=" + requestId);

            // Each finish cancels the previous settle check and starts a new 1.2 s wait, so a
            // chain of in-page redirects is judged only after it goes quiet. Example: finishes at
            // 0 s and 0.9 s lead to a single check at 2.1 s.
            if (finalCheckRunnable != null) {
                mainHandler.removeCallbacks(finalCheckRunnable);
            }

            final int finishedAttempt = attempt;
            finalCheckRunnable = () -> {
                if (finished[0]) return;

                if (!isRequestActive(requestId)) {
                    log(Log.WARN, "Ignore stale delayed final check, requestId=" + requestId);
                    return;
                }

                finished[0] = true;
                // Reads the view's current URL after the settle delay rather than the URL of this
                // finish event, so any navigation since then is included.
                final String settledUrl = view != null ? view.getUrl() : url;

                final ParseResult result = new ParseResult();
                result.finalUrl = settledUrl;
                // The message tells whether the answer came from the first load or from the retry.
                result.statusMessage = finishedAttempt > 1
                        ? "WebView retry 後取得最終網址"
                        : "WebView 成功取得最終網址";

                log(Log.INFO, "WebView success at attempt=" + finishedAttempt + ", finalUrl=" + settledUrl + ", requestId=" + requestId);

                // Cancels the timeout before destroying the view and calling back, so the same
                // attempt is not reported twice.
                clearPendingCallbacks();
                destroyWebView();
                callback.onResult(result);
            };

            mainHandler.postDelayed(finalCheckRunnable, PAGE_SETTLE_DELAY_MS);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of images, scripts and other subresources are ignored; only main-frame
            // failures end or retry the attempt.
            if (request != null && !request.isForMainFrame()) {
                return;
            }

            String reason = "WebView onReceivedError";
            if (error != null && error.getDescription() != null) {
                reason += ": " + error.getDescription();
            }
            handleWebViewError(startUrl, requestId, attempt, finished, callback, reason);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request != null && !request.isForMainFrame()) {
                return;
            }
            // Only status codes of 400 and above count; other main-frame responses let the load
            // continue.
            if (errorResponse != null && errorResponse.getStatusCode() >= 400) {
                handleWebViewError(startUrl, requestId, attempt, finished, callback,
                        "WebView HTTP error: " + errorResponse.getStatusCode());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request != null ? request.getUrl() : null;
            // A navigation request without a URL is blocked.
            if (uri == null) return true;

            // Returning true cancels the navigation, which keeps the WebView inside GOOGLE_HOSTS;
            // the start URL itself is checked in startWebViewAttempt.
            boolean shouldBlock = !isAllowedHost(uri.toString());
            if (shouldBlock) {
                log(Log.WARN, "Blocked WebView navigation=" + uri + ", requestId=" + requestId);
            }
            return shouldBlock;
        }

        /**
         * Variant called by older platforms; it applies the same host rule.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!isAllowedHost(url)) {
                log(Log.WARN, "Blocked WebView navigation=" + url + ", requestId=" + requestId);
                return true;
            }
            return false;
        }
    }

    /**
     * Shared by both error callbacks. A first failure destroys the view and schedules a retry
     * after 800 ms; a failure on the retry reports the reason with the view's current URL.
     */
    private void handleWebViewError(final String url, final int requestId, final int attempt, final boolean[] finished,
                                    final ResultCallback callback, final String reason) {
        // A late error after the settle check or timeout has already ended this attempt changes
        // nothing.
        if (finished[0]) return;

        if (!isRequestActive(requestId)) {
            log(Log.WARN, "Ignore stale WebView failure, requestId=" + requestId);
            return;
        }

        log(Log.WARN, "WebView failure, attempt=" + attempt + ", reason=" + reason + ", requestId=" + requestId);

        if (attempt < MAX_WEBVIEW_ATTEMPTS) {
            destroyWebView();
            scheduleWebViewRetry(url, requestId, attempt + 1, callback, reason);
            return;
        }

        finished[0] = true;

        ParseResult result = new ParseResult();
        // Read before destroyWebView sets the field to null.
        result.finalUrl = webView != null ? webView.getUrl() : url;
        result.statusMessage = reason + "，已重試一次仍失敗";

        log(Log.ERROR, result.statusMessage + ", url=" + url + ", requestId=" + requestId);

        destroyWebView();
        callback.onResult(result);
    }

    private void log(int level, String message) {
        log(level, message, null);
    }

    /**
     * ERROR and WARN pass the throwable on, INFO and DEBUG drop it, and any other level is logged
     * as debug.
     */
    private void log(int level, String message, Throwable error) {
        switch (level) {
            case Log.ERROR:
                if (error != null) {
                    Log.e(LOG_TAG, message, error);
                } else {
                    Log.e(LOG_TAG, message);
                }
                break;
            case Log.WARN:
                if (error != null) {
                    Log.w(LOG_TAG, message, error);
                } else {
                    Log.w(LOG_TAG, message);
                }
                break;
            case Log.INFO:
                Log.i(LOG_TAG, message);
                break;
            case Log.DEBUG:
            default:
                Log.d(LOG_TAG, message);
                break;
        }
    }
}
