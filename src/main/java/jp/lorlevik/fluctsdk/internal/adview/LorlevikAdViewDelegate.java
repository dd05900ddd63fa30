/*
 * Runs one banner ad inside a FrameLayout, from argument checks through loading to teardown.
 * load() checks the device, child-directed targeting, browser availability and the current state,
 * then asks AdIdClient for the advertising ID. That result builds an AdConfig, and an
 * AdWebViewHandler is created through AdViewHost and started. Events from the web view move the
 * shared state field to LOADED, or reach destroy() through failLoad(). destroy() removes the
 * activity lifecycle callbacks and layout listener that attachActivity() registered, and reports
 * onUnloaded. Every call into the Android framework goes through AdViewHost, and DEFAULT_HOST is
 * the implementation that makes those calls directly.
 */
package jp.lorlevik.fluctsdk.internal.adview;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.util.ObjectsCompat;

import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdSize;
import jp.lorlevik.fluctsdk.LorlevikAdVideoActivity;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.ActivityFinder;
import jp.lorlevik.fluctsdk.internal.DeviceInfo;
import jp.lorlevik.fluctsdk.internal.dlvparams.AdRequestBuilder;
import jp.lorlevik.fluctsdk.internal.ad.template.HtmlFactory;
import jp.lorlevik.fluctsdk.internal.fragmentfinder.FragmentFinder;
import jp.lorlevik.fluctsdk.shared.BrowserDetector;
import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.adid.AdIdClient;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentWrapper;

/**
 * State only moves forward: it starts at INITIALIZED, load() sets LOADING, markLoaded() sets
 * LOADED and destroy() sets UNLOADED; no method sets INITIALIZED again, so one delegate can run
 * load() successfully only once.
 */
public class LorlevikAdViewDelegate {

    /**
     * Host that makes real framework calls; the full constructor accepts any other AdViewHost in
     * its place.
     */
    public static final AdViewHost DEFAULT_HOST = new AdViewHost() {

        @Override
        public AdWebViewHandler createAdWebView(
                FrameLayout layout,
                final AdConfig config,
                String groupId,
                String unitId,
                Integer width,
                Integer height,
                AdWebViewHandler.AdWebViewListener listener,
                LogWriter logWriter,
                HtmlFactory viewFactory
        ) {
            // Passes every argument unchanged to the AdWebViewHandler constructor.
            return new AdWebViewHandler(
                    layout,
                    config,
                    groupId,
                    unitId,
                    width,
                    height,
                    listener,
                    logWriter,
                    viewFactory
            );
        }

        @Override
        public void removeLayoutListener(Activity activity, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
            // Add and remove both resolve the activity's android.R.id.content view, so removal
            // reaches the same ViewTreeObserver the listener was added to.
            View rootView = activity.findViewById(android.R.id.content);
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        @Override
        public void openUri(Context context, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The context comes from the layout and need not be an Activity; starting an activity
            // from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @Override
        public void addLayoutListener(Activity activity, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
            View rootView = activity.findViewById(android.R.id.content);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        @Override
        public Activity findActivity(View view) {
            return ActivityFinder.findActivity(view);
        }

        @Override
        public void registerLifecycle(Activity activity, Application.ActivityLifecycleCallbacks lifecycleCallbacks) {
            // Callbacks are registered on the Application, so they fire for every activity in the
            // process, and handleActivityDestroyed() must filter for the one hosting this layout.
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        @Override
        public void openVideo(Context context, String videoUrl) {
            // Unlike openUri, this intent gets no FLAG_ACTIVITY_NEW_TASK here; it is built by
            // LorlevikAdVideoActivity.newIntent.
            context.startActivity(LorlevikAdVideoActivity.newIntent(context, videoUrl));
        }

        @Override
        public void unregisterLifecycle(Activity activity, Application.ActivityLifecycleCallbacks lifecycleCallbacks) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    };

    /**
     * Wraps every platform side effect the delegate needs, so a delegate can be built with a host
     * that records calls instead of performing them.
     */
    public interface AdViewHost {

        Activity findActivity(View view);

        AdWebViewHandler createAdWebView(
                FrameLayout layout,
                AdConfig config,
                String groupId,
                String unitId,
                Integer width,
                Integer height,
                AdWebViewHandler.AdWebViewListener listener,
                LogWriter logWriter,
                HtmlFactory viewFactory
        );

        void registerLifecycle(Activity activity, Application.ActivityLifecycleCallbacks lifecycleCallbacks);

        void removeLayoutListener(Activity activity, ViewTreeObserver.OnGlobalLayoutListener layoutListener);

        void openUri(Context context, Uri uri);

        void openVideo(Context context, String videoUrl);

        void unregisterLifecycle(Activity activity, Application.ActivityLifecycleCallbacks lifecycleCallbacks);

        void addLayoutListener(Activity activity, ViewTreeObserver.OnGlobalLayoutListener layoutListener);
    }

    public enum LifecycleState {
        INITIALIZED,
        LOADING,
        LOADED,
        UNLOADED;

        /**
         * load() uses this to reject any call made after the first one has left INITIALIZED.
         */
        public static boolean isInitialState(LifecycleState state) {
            return state == INITIALIZED;
        }
    }

    public final FrameLayout layout;
    public final LorlevikAdRequestTargeting targeting;
    public final LorlevikAdView.Listener listener;
    public final AdIdClient adIdClient;
    public final LogWriter logWriter;
    public final HtmlFactory viewFactory;
    public final FragmentFinder fragmentTracker;
    public final AdRequestBuilder requestBuilder;
    /**
     * Holds the isServiceContext result; when true, the constructor skips attachActivity() and
     * attachToFragment() does nothing.
     */
    public final boolean isFragmentMode;
    public final BrowserDetector browserDetector;
    public final String groupId;
    public final String unitId;
    public final Integer width;
    public final Integer height;
    public final AdViewHost host;
    public LifecycleState state = LifecycleState.INITIALIZED;
    /**
     * Runs on every global layout of the activity's content view, which gives a regular point to
     * check whether the recorded fragment's view has gone.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            LorlevikAdViewDelegate.this.onFragmentViewDestroyed();
        }
    };
    /**
     * Of these callbacks, only onActivityDestroyed acts; the rest are empty because the interface
     * requires them.
     */
    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            handleActivityDestroyed(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
    };
    /**
     * Set once by attachActivity() and cleared by destroy(); while non-null, the lifecycle
     * callbacks and layout listener are registered and must be removed.
     */
    public Activity activity;
    /**
     * Recorded by attachToFragment() and read by onFragmentViewDestroyed(); destroy() clears it.
     */
    public FragmentWrapper<?> fragmentWrapper;
    /**
     * Null until loadWithAdId() creates it, and null again after destroy().
     */
    public AdWebViewHandler adWebView;
    /**
     * Turns web view events into delegate state changes and listener notifications.
     */
    public final AdWebViewHandler.AdWebViewListener webViewListener = new AdWebViewHandler.AdWebViewListener() {
        @Override
        public void onLoaded() {
            LorlevikAdViewDelegate.this.markLoaded();
        }

        @Override
        public void onFailedToLoad(LorlevikErrorCode errorCode) {
            failLoad(errorCode);
        }

        @Override
        public void onOpenUrl(Uri url) {
            host.openUri(layout.getContext(), url);
            // The listener hears onLeftApplication only after the URI intent has been started.
            LorlevikAdViewDelegate.this.notifyLeftApplication();
        }

        @Override
        public void onVideoUrl(String videoUrl) {
            host.openVideo(layout.getContext(), videoUrl);
        }

        @Override
        public void onCloseChanged(boolean isDisplayed) {
            // Both values end the load: true gives WEBVIEW_CRASHED and false gives
            // UNEXPECTED_WEBVIEW_RELEASE, and each goes through failLoad(), which destroys first.
            failLoad(isDisplayed ? LorlevikErrorCode.WEBVIEW_CRASHED : LorlevikErrorCode.UNEXPECTED_WEBVIEW_RELEASE);
        }

        @Override
        public void onDestroyed() {
            LorlevikAdViewDelegate.this.onDestroyRequested();
        }
    };
    public final AdIdClient.Callback adIdCallback = new AdIdClient.Callback() {
        @Override
        public void onResult(AdIdClient.Result result) {
            LorlevikAdViewDelegate.this.onAdIdResult(result);
        }
    };

    public LorlevikAdViewDelegate(
            FrameLayout layout,
            String groupId,
            String unitId,
            String adSize,
            LorlevikAdRequestTargeting targeting,
            LorlevikAdView.Listener listener,
            LogWriter logWriter,
            HtmlFactory viewFactory
    ) {
        // parseAdSize is called twice on the same string; an invalid value throws here, before the
        // chained constructor checks the IDs.
        this(layout, groupId, unitId, parseAdSize(adSize).widthInDp, parseAdSize(adSize).heightInDp, targeting, listener, logWriter, viewFactory);
    }

    /**
     * Null gives an exception asking for app:adSize; an id that LorlevikAdSize.fromId does not
     * recognise (it returns null) gives an exception that quotes the bad value.
     */
    public static LorlevikAdSize parseAdSize(String adIdString) {
        if (adIdString == null) {
            throw new IllegalArgumentException("AdSize is invalid. Please set `app:adSize=\"YOUR_AD_SIZE\"` in layout file.");
        }
        LorlevikAdSize adSize = LorlevikAdSize.fromId(adIdString);
        if (adSize == null) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "AdSize \"%s\" is invalid. Please set valid " +
                    "`app:adSize` value in layout file.", adIdString));
        }
        return adSize;
    }

    public LorlevikAdViewDelegate(
            FrameLayout layout,
            String groupId,
            String unitId,
            Integer width,
            Integer height,
            LorlevikAdRequestTargeting targeting,
            LorlevikAdView.Listener listener,
            LogWriter logWriter,
            HtmlFactory viewFactory
    ) {
        // Builds default collaborators from the layout and uses DEFAULT_HOST; the layout's context
        // alone decides isFragmentMode.
        this(
                layout,
                groupId,
                unitId,
                width,
                height,
                targeting,
                listener,
                logWriter,
                viewFactory,
                new AdIdClient(),
                new AdRequestBuilder(layout, logWriter),
                new FragmentFinder(layout),
                new BrowserDetector(layout.getContext()),
                DEFAULT_HOST,
                isServiceContext(layout.getContext())
        );
    }

    public static FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        // Gravity.CENTER centres the child when the size given is smaller than the parent.
        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until it reaches a Service (true) or a
     * context that is not a wrapper (false); for example, an Activity is itself a ContextWrapper,
     * so it unwraps to its non-wrapper base and returns false.
     */
    public static boolean isServiceContext(Context context) {
        if (context instanceof Service) {
            return true;
        } else if (context instanceof ContextWrapper) {
            return isServiceContext(((ContextWrapper) context).getBaseContext());
        } else {
            return false;
        }
    }

    public LorlevikAdViewDelegate(
            FrameLayout layout,
            String groupId,
            String unitId,
            Integer width,
            Integer height,
            LorlevikAdRequestTargeting targeting,
            LorlevikAdView.Listener listener,
            LogWriter logWriter,
            HtmlFactory viewFactory,
            AdIdClient adIdClient,
            AdRequestBuilder requestBuilder,
            FragmentFinder fragmentTracker,
            BrowserDetector browserDetector,
            AdViewHost host,
            boolean isServiceContext
    ) {
        // The checks run in order (group ID, unit ID, size) and throw before any field is assigned
        // or the host is called.
        if (groupId == null || groupId.isEmpty()) {
            throw new IllegalArgumentException("Group ID is invalid. Please set `app:groupId=\"YOUR_GROUP_ID\"` in layout file.");
        }
        if (unitId == null || unitId.isEmpty()) {
            throw new IllegalArgumentException("Unit ID is invalid. Please set `app:unitId=\"YOUR_UNIT_ID\"` in layout file.");
        }
        if (width == null || height == null) {
            throw new IllegalArgumentException("Size is invalid.");
        }

        this.layout = layout;
        this.groupId = groupId;
        this.unitId = unitId;
        this.width = width;
        this.height = height;
        this.targeting = targeting;
        this.listener = listener;
        this.adIdClient = adIdClient;
        this.host = host;
        this.logWriter = logWriter;
        this.viewFactory = viewFactory;
        this.fragmentTracker = fragmentTracker;
        this.requestBuilder = requestBuilder;
        this.isFragmentMode = isServiceContext;
        this.browserDetector = browserDetector;

        // Passing false lets construction succeed before the layout is in an activity;
        // attachToFragment() later retries with true.
        if (!isFragmentMode) {
            // アクティビティの場合のみ事前にアタッチを開始する
            attachActivity(false);
        }
    }

    public void show() {
        adWebView.crash();
    }

    /**
     * Runs for every destroyed activity. If this delegate attached earlier but the layout's
     * activity can no longer be found, it destroys itself. Otherwise it destroys only when the
     * destroyed activity is the one currently hosting the layout.
     */
    public void handleActivityDestroyed(Activity activity) {
        Activity currentActivity = host.findActivity(layout);
        if (this.activity != null && currentActivity == null) {
            // 最初のアタッチまで到達しているのにActivityを特定できない場合は未知のエラーとして解放する。
            logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), "Destroy LorlevikAdView. Cannot resolve the root activity.");
            destroy();
            return;
        }
        if (currentActivity == activity) {
            logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), "Destroy LorlevikAdView. Activity destroy event detected.");
            destroy();
        }
    }

    public void onAdIdResult(AdIdClient.Result result) {
        // A failure ends the load in any state; if the delegate is already UNLOADED, destroy()
        // returns at once, but the listener still receives onFailedToLoad.
        if (result instanceof AdIdClient.Failed) {
            failLoad(LorlevikErrorCode.ADVERTISING_ID_UNAVAILABLE);
            return;
        }
        // Any result that is not Failed is expected to be Succeed; another subtype would throw
        // ClassCastException here.
        AdIdClient.Succeed succeedResult = (AdIdClient.Succeed) result;
        // The UNLOADED check comes before the LOADING check, so a result that arrives after
        // destroy() is dropped with a log instead of throwing.
        if (state == LifecycleState.UNLOADED) {
            // すでに解放されたインスタンスのリクエストをキャンセルする。
            logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), "Discard adid. Caller instance has already destroyed.");
            return;
        }
        if (state != LifecycleState.LOADING) {
            throw new IllegalStateException("Anomaly pattern detected!");
        }
        loadWithAdId(succeedResult);
    }

    /**
     * Repeats the LOADING check; unlike onAdIdResult, it tears the delegate down before throwing.
     */
    public void loadWithAdId(AdIdClient.Succeed result) {
        if (state != LifecycleState.LOADING) {
            destroy();
            throw new IllegalStateException("Anomaly pattern detected!");
        }
        // Request parameters combine the advertising ID, the limit-ad-tracking flag and the
        // caller's targeting.
        AdConfig config = requestBuilder.buildParams(result.adId, result.isLmt, targeting);
        adWebView = host.createAdWebView(
                layout,
                config,
                groupId,
                unitId,
                width,
                height,
                webViewListener,
                logWriter,
                viewFactory
        );
        // The outcome comes back asynchronously through webViewListener, as onLoaded or
        // onFailedToLoad.
        adWebView.start();
    }

    /**
     * Destroys only when a fragment was recorded and its getView() now returns null; with no
     * recorded fragment, each layout pass does nothing.
     */
    public void onFragmentViewDestroyed() {
        if (fragmentWrapper != null && fragmentWrapper.getView() == null) {
            logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), "Destroy LorlevikAdView. Fragment's view destroyed event detected.");
            destroy();
        }
    }

    public final void onDestroyRequested() {
        destroy();
    }

    /**
     * Looks the activity up only while none is stored, so the callbacks and layout listener are
     * registered at most once until destroy() clears the activity.
     */
    public final void attachActivity(boolean doThrowExceptionIfNotFound) {
        if (activity == null) {
            activity = host.findActivity(layout);
            if (activity != null) {
                // アクティビティのライフサイクル監視を開始する
                host.registerLifecycle(activity, lifecycleCallbacks);
                // フラグメントのビュー破棄を検知するため、レイアウトリスナーを登録する
                host.addLayoutListener(activity, layoutListener);
            } else {
                // Callers that need an activity pass true; the constructor passes false so that an
                // unattached layout is tolerated.
                if (doThrowExceptionIfNotFound) {
                    throw new IllegalStateException("Activity not found.");
                }
            }
        }
    }

    /**
     * Outside service mode this first requires an activity (throwing if none is found), then
     * records the enclosing fragment when it differs from the stored one; a null lookup keeps the
     * earlier fragment.
     */
    public void attachToFragment() {
        if (!isFragmentMode) {
            attachActivity(true);
            FragmentWrapper<?> fragmentWrapper = fragmentTracker.findFragment();
            if (fragmentWrapper != null && !ObjectsCompat.equals(this.fragmentWrapper, fragmentWrapper)) {
                // 別のフラグメントにアタッチされたので、それを記録する
                logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), "Attached to new fragemnt.");
                this.fragmentWrapper = fragmentWrapper;
            }
        }
    }

    /**
     * Returns at once when already UNLOADED, so repeated calls and any re-entrant call made during
     * cleanup run no further cleanup.
     */
    public void destroy() {
        if (this.state == LifecycleState.UNLOADED) {
            // 開放済み要求
            return;
        }
        try {
            // 解放状態にしてから解放作業
            state = LifecycleState.UNLOADED;
            // Only an attached delegate has registrations to undo; clearing the activity
            // afterwards stops a second removal.
            if (activity != null) {
                // アタッチしている場合は、アクティビティの監視を解除する
                host.unregisterLifecycle(activity, lifecycleCallbacks);
                host.removeLayoutListener(activity, layoutListener);
                logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), "Unwatch activity lifecycle.");
                activity = null;
            }
            fragmentWrapper = null;
            if (adWebView != null) {
                adWebView.destroy();
                adWebView = null;
            }
        } finally {
            // In finally, so the listener hears onUnloaded even if a cleanup step throws; that
            // exception still propagates afterwards.
            notifyUnloaded();
        }
    }

    public boolean isLoaded() {
        return state == LifecycleState.LOADED;
    }

    public boolean isLoading() {
        return state == LifecycleState.LOADING;
    }

    public boolean isUnloaded() {
        return state == LifecycleState.UNLOADED;
    }

    /**
     * Checks run in order, and each failure goes through failLoad(), which destroys the delegate.
     * For example, a second load() while LOADING fails with UNSUPPORTED_OPERATION and also tears
     * down the load already in progress.
     */
    public void load() {
        // NO_ADS is reported when DeviceInfo.isNotAmazonDevice() returns false.
        if (!DeviceInfo.isNotAmazonDevice()) {
            failLoad(LorlevikErrorCode.NO_ADS);
            return;
        }
        // Child-directed checks apply only when targeting is given; null targeting skips them.
        if (targeting != null && ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs())) {
            failLoad(LorlevikErrorCode.NO_ADS_FOR_CHILD_USERS);
            return;
        }
        if (!browserDetector.isBrowserInstalled()) {
            failLoad(LorlevikErrorCode.BROWSER_NOT_FOUND);
            return;
        }
        if (!LifecycleState.isInitialState(state)) {
            failLoad(LorlevikErrorCode.UNSUPPORTED_OPERATION);
            return;
        }
        // State is set before the asynchronous ID request, so onAdIdResult finds LOADING when the
        // result arrives.
        state = LifecycleState.LOADING;

        adIdClient.load(layout.getContext(), adIdCallback);
    }

    /**
     * From LOADING, this moves to LOADED and notifies once; while LOADED, further calls only log,
     * so onLoaded fires once per delegate. From INITIALIZED or UNLOADED it destroys and then
     * throws.
     */
    public final void markLoaded() {
        if (state == LifecycleState.LOADED) {
            // ロード済みの状態で再度ロード完了が通知された場合は自動リフレッシュとみなして何もしない
            logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), "Auto-refresh detected.");
            return;
        }
        if (state == LifecycleState.LOADING) {
            // ローディング中にのみ、ローディング完了イベントの受付が可能
            state = LifecycleState.LOADED;
            notifyLoaded();
            return;
        }
        // ここに来るパターンはないはず。
        destroy();

        throw new IllegalStateException("Anomaly pattern detected!");
    }

    public final void failLoad(LorlevikErrorCode errorCode) {
        // Logs the numeric code and destroys. A delegate not yet unloaded therefore gives its
        // listener onUnloaded before onFailedToLoad.
        logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), String.format(Locale.ROOT, "onFailedToLoad: %d", errorCode.getCode()));
        destroy();

        if (listener != null) {
            listener.onFailedToLoad(errorCode);
        }
    }

    /**
     * The listener comes in unchecked through the constructors, so each notify method tests it for
     * null before calling it.
     */
    public final void notifyLoaded() {
        logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), "onLoaded");
        if (listener != null) {
            listener.onLoaded();
        }
    }

    public final void notifyUnloaded() {
        logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), "onUnloaded");
        if (listener != null) {
            listener.onUnloaded();
        }
    }

    public final void notifyLeftApplication() {
        logWriter.debug(LorlevikAdViewDelegate.class.getSimpleName(), "onLeftApplication");
        if (listener != null) {
            listener.onLeftApplication();
        }
    }
}
