/*
 * Hosts one ad in a WebView inside a caller-supplied container and connects the page's script with
 * the app. start loads generated HTML, and every navigation the page attempts is routed through
 * onUrlCalled, which sends internal result URLs, MRAID commands and plain links to their handlers
 * or the listener. Replies to the script go through evaluateScript, and viewability updates from
 * the tracker are forwarded only after the script has registered for them. A global layout
 * listener checks that the container holds only the children expected for the current LoadState; a
 * failure, a render crash or an outside change ends in destroy, which runs only once.
 */
package jp.lorlevik.fluctsdk.internal.adview;

import android.net.Uri;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.webkit.WebViewFeature;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.mraidcommand.JsCommandBuilder;
import jp.lorlevik.fluctsdk.internal.mraidcommand.JsEventName;
import jp.lorlevik.fluctsdk.internal.mraidcommand.MraidUrlParser;
import jp.lorlevik.fluctsdk.internal.ad.template.HtmlFactory;
import jp.lorlevik.fluctsdk.internal.viewgeometry.ViewabilityState;
import jp.lorlevik.fluctsdk.internal.viewgeometry.ViewabilityTracker;
import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.vast.Utils;

/**
 * Handles WebView actions and internal communications.
 */
public class AdWebViewHandler {

    /**
     * Turns a URL string from an open command into a Uri. The default implementation just calls
     * Uri.parse, and a null result makes handleOpen drop the command.
     */
    public interface UrlResolver {
        @NonNull
        Uri resolve(@NonNull String source);
    }

    /**
     * Receives the ad's lifecycle events. onFailedToLoad and onCloseChanged are each followed by
     * destroy, which then calls onDestroyed.
     */
    public interface AdWebViewListener {

        void onLoaded();

        void onFailedToLoad(LorlevikErrorCode errorCode);

        void onDestroyed();

        void onOpenUrl(Uri url);

        void onVideoUrl(String url);

        void onCloseChanged(boolean isHidden);
    }

    // NOTE: Load errors from these URLs make the ad fail.
    @VisibleForTesting
    public static final Set<String> allowedUrls = new HashSet<>();
    static {
        allowedUrls.add("https://scripts.adserver.example/p.js");
    }

    @VisibleForTesting
    public enum LoadState {
        INITIALIZED,
        STARTED,
        DESTROYED,
    }

    public final FrameLayout container;
    public final AdConfig adConfig;
    public final LogWriter logger;
    public final HtmlFactory htmlBuilder;
    public final WebViewClient webViewClient;
    public final FrameLayout.LayoutParams layoutParams;
    public final MraidScriptLoader scriptLoader;
    public final UrlResolver urlResolver;
    public final WebView webView;
    /**
     * Pixel size converted from the nullable width and height by the DensityConverter; the
     * unconverted values stay in width and height for the script commands.
     */
    public final int widthPx;
    public final int heightPx;
    public final String placementId;
    public final String adType;
    public final Integer width;
    public final Integer height;
    @VisibleForTesting
    public final JsCommandBuilder commandBuilder;
    public final AdWebViewListener listener;
    public final ViewabilityTracker viewabilityTracker;
    @VisibleForTesting
    public final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            AdWebViewHandler.this.logConsoleMessage(consoleMessage);
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return AdWebViewHandler.this.confirmDialog(result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return AdWebViewHandler.this.confirmDialog(result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return AdWebViewHandler.this.confirmDialog(result);
        }

        @Override
        public boolean onJsPrompt(
            WebView view, String url, String message,
            String defaultValue, JsPromptResult result) {
            return AdWebViewHandler.this.confirmDialog(result);
        }
    };

    /**
     * Written only by start and destroy, and read by checkViewTree on every layout pass.
     */
    public LoadState state = LoadState.INITIALIZED;

    /**
     * Intercepts every navigation and reports load, HTTP and render-process failures back to this
     * handler.
     */
    public final WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                onUrlCalled(request.getUrl());
                // Returning true stops the WebView from navigating itself, so the ad page stays
                // loaded and the URL is only dispatched by onUrlCalled.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                onUrlCalled(Uri.parse(url));
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                handleReceivedError(failingUrl, errorCode);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Stays null when the WebView cannot report error codes; handleReceivedError then
                // treats it as ERROR_UNKNOWN.
                Integer errorCode = null;
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)) {
                    errorCode = error.getErrorCode();
                }
                handleReceivedError(request.getUrl().toString(), errorCode);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                onHttpError(request.getUrl().toString(), errorResponse.getStatusCode());
            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, final RenderProcessGoneDetail detail) {
                // NOTE: This API requires `api >= 26`. This method must not be called on this condition.
                if (Build.VERSION.SDK_INT < 26) {
                    throw new IllegalStateException("Anomaly pattern detected!");
                }

                // Returns true to tell the WebView the loss was handled, after
                // handleRenderProcessGone has destroyed the view.
                return handleRenderProcessGone(detail);
            }
        };
    }

    /**
     * Production constructor. It supplies a density converter for the container's context and a
     * resolver that only calls Uri.parse, and passes nulls so the full constructor builds the
     * WebView, the tracker and the script loader.
     */
    public AdWebViewHandler(
            @NonNull FrameLayout container,
            @NonNull AdConfig adConfig,
            @NonNull String placementId,
            @NonNull String adType,
            @Nullable Integer width,
            @Nullable Integer height,
            @NonNull AdWebViewListener listener,
            @NonNull LogWriter logger,
            @NonNull HtmlFactory htmlBuilder) {
        this(
                container,
                adConfig,
                placementId,
                adType,
                width,
                height,
                listener,
                logger,
                htmlBuilder,
                new DensityConverter(container.getContext()),
                new UrlResolver() {
                    @NonNull
                    @Override
                    public Uri resolve(String source) {
                        return Uri.parse(source);
                    }
                },
                null,
                null,
                null
        );
    }

    /**
     * Full constructor whose nullable collaborators fall back to real implementations. Field
     * initialisers such as layoutListener, chromeClient and viewabilityListener have already run,
     * so they can be registered here. The WebView must exist before the default tracker, which
     * observes it.
     */
    @VisibleForTesting
    public AdWebViewHandler(
        @NonNull FrameLayout container,
        @NonNull AdConfig adConfig,
        @NonNull String placementId,
        @NonNull String adType,
        @Nullable Integer width,
        @Nullable Integer height,
        @NonNull AdWebViewListener listener,
        @NonNull LogWriter logger,
        @NonNull HtmlFactory htmlBuilder,
        @NonNull DensityConverter densityConverter,
        @NonNull UrlResolver urlResolver,
        @Nullable WebViewFactory webViewFactory,
        @Nullable ViewabilityTracker viewabilityTracker,
        @Nullable MraidScriptLoader scriptLoader
    ) {
        this.placementId = placementId;
        this.adType = adType;
        this.width = width;
        this.height = height;
        this.container = container;
        this.commandBuilder = new JsCommandBuilder(densityConverter);
        this.listener = listener;
        this.adConfig = adConfig;
        this.logger = logger;
        this.htmlBuilder = htmlBuilder;
        this.urlResolver = urlResolver;
        // Created before the WebViewFactory below, which attaches this client and chromeClient to
        // the new WebView.
        webViewClient = createWebViewClient();
        // From here on, every global layout of the container runs checkViewTree until destroy
        // removes the listener.
        container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        logger.verbose("LorlevikAdWebViewHandler", "Start illegal webview changes watching...");

        if (webViewFactory == null) {
            webViewFactory = new WebViewFactory(
                container.getContext(), chromeClient, webViewClient, logger);
        }
        if (scriptLoader == null) {
            this.scriptLoader = new MraidScriptLoader(container.getContext());
        } else {
            this.scriptLoader = scriptLoader;
        }

        widthPx = densityConverter.toPixelsInt(width);
        heightPx = densityConverter.toPixels(height);
        layoutParams = LorlevikAdViewDelegate.createLayoutParams(widthPx, heightPx);

        webView = webViewFactory.create();

        if (viewabilityTracker == null) {
            this.viewabilityTracker = new ViewabilityTracker(webView);
        } else {
            this.viewabilityTracker = viewabilityTracker;
        }
        this.viewabilityTracker.setListener(viewabilityListener);
    }

    /**
     * Tears down in a fixed order: stop viewability callbacks, detach and destroy the WebView,
     * drop the layout listener, then tell the listener. The state is set first, so a nested call,
     * for example from onDestroyed or from checkViewTree, returns at once.
     */
    public void destroy() {
        if (state == LoadState.DESTROYED) { return; } // idempotent
        state = LoadState.DESTROYED;

        viewabilityTracker.stopObserving();

        if (container.indexOfChild(webView) >= 0) { // just in case
            container.removeView(webView);
        }
        webView.destroy();
        container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        logger.verbose("LorlevikAdWebViewHandler", "Stop illegal webview changes watching.");
        listener.onDestroyed();
    }

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            AdWebViewHandler.this.onLayoutChanged();
        }
    };

    public void onLayoutChanged() {
        checkViewTree();
    }

    /**
     * Runs when the page reports success. It clears the listening flags, pushes the size, the
     * default state and feature support to the script, replays any viewability state the tracker
     * already holds, then reports onLoaded. width and height must be non-null here, or it throws.
     */
    public final void handleLoaded() {
        if (width == null || height == null) {
            throw new IllegalArgumentException("Anomaly pattern detected!");
        }

        resetFlags();

        //状態更新
        ViewabilityState deferReportState = viewabilityTracker.getScreenSize();

        evaluateScript(commandBuilder.adSize(width, height));
        evaluateScript(commandBuilder.screenSize(width, height));
        evaluateScript(commandBuilder.maxSize(width, height));
        evaluateScript(commandBuilder.state("default"));
        evaluateScript(
                commandBuilder.supports(
                        adConfig.supportsSms,
                        adConfig.supportsTel,
                        adConfig.supportsCalendar,
                        adConfig.supportsStorePicture,
                        false
                )
        );

        // Null when the tracker has no state yet; in that case nothing is sent until the tracker's
        // next change.
        if (deferReportState != null) {
            evaluateScript(commandBuilder.viewabilityState(deferReportState));
        }

        listener.onLoaded();
    }

    public final void resetFlags() {
        // Both flags are enabled again when the script registers its listeners.
        exposureListening = false;
        viewableListening = false;
    }

    /**
     * Call once, with an empty container, or checkViewTree destroys the ad and throws. The state
     * becomes STARTED before the WebView is added, so later layout checks expect that one child at
     * index 0.
     */
    public void start() {
        checkViewTree();
        state = LoadState.STARTED;

        String html = htmlBuilder.build(
            placementId, adType, adConfig, scriptLoader.loadDefault(), widthPx, width, height, logger
        );
        // Loaded with an https base URL instead of as bare data, so relative URLs in the HTML
        // resolve against that origin.
        webView.loadDataWithBaseURL("https://pdn.adingo.jp", html, "text/html", "utf-8", null);
        container.addView(webView, 0, layoutParams);

        viewabilityTracker.startObserving();
    }

    /**
     * Handles the SDK's own result URLs, whose host names the outcome. For example, host failed
     * with code=no_ads ends in notifyFailed(NO_ADS), while an unknown host is only logged.
     */
    public final void handleInternalEvent(Uri uri) {
        LoadResult resultState = LoadResult.fromValue(uri.getHost());
        if (resultState == null) {
            logger.warn("LorlevikAdWebViewHandler", "Unsupported internal event detected.");
            return;
        }

        switch (resultState) {
            case FAILED:
                handleErrorCode(uri);
                break;
            case SUCCEEDED:
                handleLoaded();
                break;
        }
    }

    /**
     * Converts the console level to a log level and logs the message text; a null message is
     * ignored.
     */
    public void logConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage == null) {
            return;
        }
        LogWriter.LogLevel logLevel =
                LogWriter.LogLevel.convertFromConsoleMessage(consoleMessage.messageLevel());
        logger.log(logLevel, "LorlevikAdWebViewHandler",
                String.format(Locale.ROOT, "WebView: %s",
                        consoleMessage.message()));
    }

    /**
     * Dispatches a parsed MRAID command to its handler. A URL the parser rejects is logged and, if
     * it has a host, still acknowledged with that host as the command name. A parsed command of
     * any other kind throws.
     */
    public final void handleAdEvent(Uri uri) {
        MraidUrlParser command = MraidUrlParser.fromUri(uri);

        if (command == null) {
            logger.warn("LorlevikAdWebViewHandler", "Unsupported ad event detected.");

            if (uri.getHost() != null) {
                evaluateScript(commandBuilder.commandCompleted(uri.getHost()));
            }

            return;
        }

        if (command instanceof MraidUrlParser.OpenCommand) {
            handleOpen((MraidUrlParser.OpenCommand) command);
            return;
        }

        if (command instanceof MraidUrlParser.ListenerCommand) {
            handleListener((MraidUrlParser.ListenerCommand) command);
            return;
        }

        if (command instanceof MraidUrlParser.PlayVideoCommand) {
            handleVideo((MraidUrlParser.PlayVideoCommand) command);
            return;
        }

        throw new IllegalArgumentException("Anomaly pattern detected!");
    }

    /**
     * A missing or unknown code query parameter yields UNKNOWN, and every outcome ends the ad
     * through notifyFailed.
     */
    @VisibleForTesting
    public final void handleErrorCode(Uri uri) {
        String code = uri.getQueryParameter("code");
        AdErrorType typeValue = AdErrorType.fromValue(code);
        LorlevikErrorCode lorlevikError = AdErrorType.toLorlevikError(typeValue);
        notifyFailed(lorlevikError);
    }

    /**
     * Maps a WebViewClient error constant: timeout gives CONNECTION_TIMEOUT; SSL, host lookup,
     * connect and I/O errors give LOAD_FAILED; a bad URL gives BAD_REQUEST; anything else,
     * including ERROR_UNKNOWN, gives UNKNOWN.
     */
    public static LorlevikErrorCode toWebErrorCode(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_TIMEOUT:
                return LorlevikErrorCode.CONNECTION_TIMEOUT;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_IO:
                return LorlevikErrorCode.LOAD_FAILED;
            case WebViewClient.ERROR_BAD_URL:
                return LorlevikErrorCode.BAD_REQUEST;
            default:
                return LorlevikErrorCode.UNKNOWN;
        }
    }

    /**
     * The url must equal a set entry exactly, query string included. A null code becomes
     * ERROR_UNKNOWN and so UNKNOWN. Errors from other URLs are only logged, with the raw code or
     * null.
     */
    @VisibleForTesting
    public void handleReceivedError(@NonNull String url, @Nullable Integer webViewClientErrorCode) {
        if (allowedUrls.contains(url)) {
            final int code = webViewClientErrorCode == null
                    ? WebViewClient.ERROR_UNKNOWN : webViewClientErrorCode;
            LorlevikErrorCode lorlevikErrorCode = toWebErrorCode(code);
            notifyFailed(lorlevikErrorCode);
        } else {
            logger.warn(
                "LorlevikAdWebViewHandler",
                String.format(Locale.ROOT,
                    "Transmission error detected from %s. WebViewClientErrorCode: %d", url, webViewClientErrorCode
                )
            );
        }
    }

    /**
     * Returns null below 400, so successes and redirects are ignored. 400 gives BAD_REQUEST, and
     * any other status, such as 404 or 503, gives SERVER_ERROR.
     */
    public static LorlevikErrorCode toHttpErrorCode(int statusCode) {
        if (statusCode < 400) {
            return null;
        }

        switch (statusCode) {
            case 400:
                return LorlevikErrorCode.BAD_REQUEST;
            default:
                return LorlevikErrorCode.SERVER_ERROR;
        }
    }

    /**
     * A status below 400 from a listed URL is dropped without a log entry.
     */
    @VisibleForTesting
    public void onHttpError(@NonNull String url, int statusCode) {
        if (allowedUrls.contains(url)) {
            final LorlevikErrorCode errorCode = toHttpErrorCode(statusCode);
            if (errorCode != null) {
                notifyFailed(errorCode);
            }
        } else {
            logger.warn(
                "LorlevikAdWebViewHandler",
                String.format(Locale.ROOT, "Http error detected from %s. StatusCode: %d", url, statusCode)
            );
        }
    }

    /**
     * Passes didCrash to onCloseChanged as isHidden, then destroys. didCrash is true when the
     * render process crashed and false when the system stopped it.
     */
    @VisibleForTesting
    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean handleRenderProcessGone(final RenderProcessGoneDetail detail) {
        notifyDisplayChanged(detail.didCrash());
        return true;
    }

    /**
     * Confirming the result and returning true means no dialog is shown and the script carries on
     * as if the user pressed OK.
     */
    @VisibleForTesting
    public boolean confirmDialog(JsResult result) {
        logger.warn("LorlevikAdWebViewHandler", "Dialog prevented and confirmed.");
        result.confirm();
        return true;
    }

    /**
     * Stops the ad when the container changes from outside. Before start and after destroy the
     * container must be empty; while started it must hold only the WebView, at index 0. A mismatch
     * destroys the ad and then throws.
     */
    public void checkViewTree() {
        boolean states = false;
        switch (state) {
            case INITIALIZED:
            case DESTROYED:
                if (container.getChildCount() == 0 && container.indexOfChild(webView) == -1) {
                    states = true;
                }
                break;
            case STARTED:
                if (container.getChildCount() == 1 && container.indexOfChild(webView) == 0) {
                    states = true;
                }
                break;
            default:
                throw new IllegalStateException("Anomaly state detected!");
        }
        if (!states) {
            destroy();
            throw new IllegalStateException("ViewTree has modified from outside.");
        }
    }

    /**
     * The listener hears the error before destroy, which then sends onDestroyed. Later calls still
     * reach onFailedToLoad, but destroy returns early for them.
     */
    public final void notifyFailed(LorlevikErrorCode code) {
        listener.onFailedToLoad(code);
        destroy();
    }

    public void notifyDisplayChanged(boolean isClosed) {
        listener.onCloseChanged(isClosed);
        destroy();
    }

    /**
     * Passes the URL to the listener and acknowledges PLAY_VIDEO. A command without a URL is
     * logged and gets no acknowledgement.
     */
    public final void handleVideo(MraidUrlParser.PlayVideoCommand command) {
        String videoUrl = command.getUrl();
        if (videoUrl == null) {
            logger.warn("LorlevikAdWebViewHandler", "Invalid video url detected.");
            return;
        }
        listener.onVideoUrl(videoUrl);
        evaluateScript(commandBuilder.commandCompleted(JsEventName.PLAY_VIDEO.command));
    }

    /**
     * Set by handleListener when the script registers for exposure or viewable changes, and
     * cleared by resetFlags on each successful load. While false, onViewabilityChanged sends
     * nothing for that event.
     */
    @VisibleForTesting
    public boolean exposureListening = false;
    @VisibleForTesting
    public boolean viewableListening = false;

    /**
     * Acknowledges ADD_EVENT_LISTENER before checking the type, so even an unsupported type is
     * acknowledged. READY is answered with the ready event, and the two change types turn their
     * flag on and reset the tracker.
     */
    public final void handleListener(MraidUrlParser.ListenerCommand command) {
        MraidUrlParser.ListenerCommand.ListenerType listenerType = command.getEventType();
        evaluateScript(commandBuilder.commandCompleted(JsEventName.ADD_EVENT_LISTENER.command));
        if (listenerType == null) {
            logger.warn("LorlevikAdWebViewHandler", "Unsupported event listener type detected.");
            return;
        }

        switch (listenerType) {
            case READY:
                evaluateScript(commandBuilder.ready());
                break;
            case EXPOSURE_CHANGE:
                exposureListening = true;
                viewabilityTracker.reset();
                break;
            case VIEWABLE_CHANGE:
                viewableListening = true;
                viewabilityTracker.reset();
                break;
        }
    }

    /**
     * Each script is logged at debug level first; results from evaluateJavascript are not
     * collected.
     */
    public final void evaluateScript(final String javaScriptString) {
        logger.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "JS: `%s`", javaScriptString));
        if (canEvaluateJs()) {
            webView.evaluateJavascript(javaScriptString, null);
        } else {
            webView.loadUrl("javascript:" + javaScriptString);
        }
    }

    /**
     * The resolved Uri goes back through onUrlCalled, so an open command for an internal or mraid
     * URL is dispatched like a navigation, and a web URL reaches onOpenUrl. A missing or
     * unresolvable URL is logged and not acknowledged.
     */
    public final void handleOpen(MraidUrlParser.OpenCommand command) {
        String urlString = command.getUrl();

        final Uri uri;
        if ((urlString == null) || ((uri = urlResolver.resolve(urlString)) == null)) {
            logger.warn("LorlevikAdWebViewHandler", "Invalid URL detected.");
            return;
        }

        onUrlCalled(uri);

        evaluateScript(commandBuilder.commandCompleted(JsEventName.OPEN.command));
    }

    public final boolean canEvaluateJs() {
        return true;
    }

    /**
     * Example: percentage 0.734 with the view active, visible and unobstructed gives viewable true
     * and exposure 73, while 0.4 gives viewable false but exposure 40. An inactive, hidden or
     * obstructed view reports false and 0. Each value is sent only while its flag is set.
     */
    @VisibleForTesting
    public void onViewabilityChanged(float percentage, boolean inactive, boolean visible, boolean partiallyObstructed) {
        boolean isViewable = !inactive && visible && !partiallyObstructed && percentage >= 0.5f;
        if (viewableListening) {
            logger.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "isViewable: %b", isViewable));
            evaluateScript(commandBuilder.viewableChange(isViewable));
        } else {
            logger.verbose("LorlevikAdWebViewHandler", "isViewable has not listened yet.");
        }

        if (exposureListening) {
            int viewability = 0;

            // Stays 0 unless the view is active, visible and not obstructed.
            if (!inactive && visible && !partiallyObstructed) {
                // Clamps to 0..100 around the rounding; for example 1.2 gives 120 and then 100,
                // and -0.1 gives 0.
                viewability = Math.min(Math.round(Math.max(percentage * 100.0f, 0.0f)), 100);
            }

            logger.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "viewability: %d", viewability));
            evaluateScript(commandBuilder.exposureChange(viewability));
        } else {
            logger.verbose("LorlevikAdWebViewHandler", "viewability has not listened yet.");
        }
    }

    /**
     * Registered with the tracker in the constructor, and forwards each change unchanged.
     */
    @VisibleForTesting
    public final ViewabilityTracker.ViewabilityListener viewabilityListener = new ViewabilityTracker.ViewabilityListener() {
        @Override
        public void onViewabilityChanged(float percentage, boolean inactive, boolean visible, boolean partiallyObstructed) {
            AdWebViewHandler.this.onViewabilityChanged(percentage, inactive, visible, partiallyObstructed);
        }
    };

    /**
     * Routes by scheme. The SDK's internal scheme, matched case-sensitively, goes to
     * handleInternalEvent; mraid in any case goes to handleAdEvent; anything Utils.isValidUrl
     * accepts goes to onOpenUrl. All other URLs are dropped silently.
     */
    public void onUrlCalled(Uri uri) {
        logger.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "onUrlCalled: %s", uri.toString()));
        String scheme = uri.getScheme();
        if ("lorlevik".equals(scheme)) {
            handleInternalEvent(uri);
        } else if ("mraid".equalsIgnoreCase(scheme)) {
            handleAdEvent(uri);
        } else if (Utils.isValidUrl(uri.toString())) {
            listener.onOpenUrl(uri);
        }
    }

    @VisibleForTesting
    public void crash() {
        webView.loadUrl("chrome://crash");
    }
}
