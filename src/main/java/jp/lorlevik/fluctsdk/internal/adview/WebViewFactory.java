/*
 * Builds the ad WebView with fixed settings and the handler's two clients attached. The debug flag
 * decides whether web contents debugging is turned on; the short constructor takes that flag from
 * DeviceInfo.isFeatureDisabled().
 */
package jp.lorlevik.fluctsdk.internal.adview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.internal.DeviceInfo;
import jp.lorlevik.fluctsdk.shared.LogWriter;

public class WebViewFactory {

    public final Context context;
    public final WebChromeClient chromeClient;
    public final WebViewClient webViewClient;
    public final boolean debugEnabled;
    public final LogWriter logger;

    public WebViewFactory(Context context, WebChromeClient chromeClient, WebViewClient webViewClient, LogWriter logger) {
        this(context, chromeClient, webViewClient, DeviceInfo.isFeatureDisabled(), logger);
    }

    /**
     * Must run on the UI thread, as creating a WebView requires. Scripts, DOM storage and playback
     * without a user gesture are enabled, while file and content access are off. Scrollbars and
     * zoom are disabled, and the background is transparent so only the ad's own pixels show.
     */
    @UiThread
    @SuppressLint("SetJavaScriptEnabled")
    public WebView create() {
        WebView webView = new WebView(context);

        WebSettings webSettings = webView.getSettings();

        webSettings.setPluginState(WebSettings.PluginState.ON);

        // webview上でのセキュリティ周り
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webView.setWebChromeClient(chromeClient);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);

        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setScrollContainer(false);

        webSettings.setSupportZoom(false);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // WebViewの背景色
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebViewClient(webViewClient);

        // Inside an input method service, the WebView gets a private databases_ims directory as
        // its database path.
        if (context instanceof InputMethodService) {
            webSettings.setDatabasePath(context.getDir("databases_ims", Context.MODE_PRIVATE).getAbsolutePath());
        }

        // setWebContentsDebuggingEnabled is static, so it applies to every WebView in the process,
        // and nothing here turns it off again.
        if (debugEnabled) {
            WebView.setWebContentsDebuggingEnabled(true);
            logger.debug("WebViewFactory", "WebContentsDebugging is enabled.");
        } else {
            logger.debug("WebViewFactory", "WebContentsDebugging is disabled.");
        }

        return webView;
    }

    /**
     * Full constructor, letting tests choose the debug flag directly.
     */
    @VisibleForTesting
    public WebViewFactory(Context context, WebChromeClient chromeClient, WebViewClient webViewClient, boolean debugEnabled, LogWriter logger) {
        this.context = context;
        this.chromeClient = chromeClient;
        this.webViewClient = webViewClient;
        this.debugEnabled = debugEnabled;
        this.logger = logger;
    }

}
