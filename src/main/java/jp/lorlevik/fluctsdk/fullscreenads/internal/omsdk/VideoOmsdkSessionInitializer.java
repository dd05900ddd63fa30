/*
 * Starts Open Measurement initialization and, once that reports back, hands the caller either a
 * failure or a usable IVideoOmsdkSession. The constructor builds the LorlevikOpenMeasurement right
 * away through IDependencies and wires it to initCallback. initialize() then calls
 * initializeIfNeeded, and the outcome returns through onInitializeResult. That method picks the
 * session type and calls Callback once for each result it receives.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal.omsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.omsdk.LorlevikOpenMeasurement;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

/**
 * OMSDKの初期化と{@link IVideoOmsdkSession}の作成をします。
 */
public class VideoOmsdkSessionInitializer {

    private static final String TAG = "VideoOmsdkSessionInitializer";

    private final IDependencies deps;
    private final VastAd vastAd;
    private final AdEventTracker tracker;
    private final LogWriter log;
    private final Callback callback;
    private final LorlevikOpenMeasurement measurement;
    /**
     * Field initializers run before the constructor body, so this forwarder already exists when it
     * is passed to createLorlevikOm in the constructor.
     */
    private final LorlevikOpenMeasurement.Callback initCallback = new LorlevikOpenMeasurement.Callback() {
        @Override
        public void onInitializeResult(Throwable error) {
            VideoOmsdkSessionInitializer.this.onInitializeResult(error);
        }
    };

    /**
     * OMSDKの初期化が終了した時（成否にかかわらず）呼び出されます。
     */
    public interface Callback {
        void onInitializeResult(Result result);
    }

    // package private
    interface IDependencies {
        /**
         * Test seam for the two outside dependencies. The public constructor supplies the real
         * LorlevikOpenMeasurement factory and the global Lorlevik.useOmsdk() switch, while the
         * test constructor accepts substitutes.
         */
        LorlevikOpenMeasurement createLorlevikOm(Context context, AdEventTracker tracker, LorlevikOpenMeasurement.Callback callback);

        boolean useOmsdk();
    }

    /**
     * The private constructor limits results to the nested Succeeded and Failed classes, so a
     * caller can branch with instanceof on exactly two cases.
     */
    public static abstract class Result {
        private Result() {
        }

        public static class Succeeded extends Result {
            public final IVideoOmsdkSession omSession;

            @VisibleForTesting
            public Succeeded(IVideoOmsdkSession omSession) {
                this.omSession = omSession;
            }
        }

        public static class Failed extends Result {
            public final Throwable throwable;

            Failed(@NonNull Throwable throwable) {
                this.throwable = throwable;
            }
        }
    }

    public VideoOmsdkSessionInitializer(final Context context,
                                        VastAd vastAd,
                                        AdEventTracker tracker,
                                        LogWriter log,
                                        Callback callback) {
        this(
                context,
                vastAd,
                tracker,
                log,
                callback,
                new IDependencies() {

                    @Override
                    public LorlevikOpenMeasurement createLorlevikOm(Context externalContext,
                                                              AdEventTracker eventTracker,
                                                              LorlevikOpenMeasurement.Callback initCallback) {
                        return new LorlevikOpenMeasurement(
                                externalContext,
                                eventTracker,
                                initCallback
                        );
                    }

                    @Override
                    public boolean useOmsdk() {
                        return Lorlevik.useOmsdk();
                    }
                }
        );
    }

    @VisibleForTesting
    public VideoOmsdkSessionInitializer(Context context,
                                        VastAd vastAd,
                                        AdEventTracker tracker,
                                        LogWriter log,
                                        Callback callback,
                                        IDependencies deps) {
        this.vastAd = vastAd;
        this.tracker = tracker;
        this.log = log;
        this.callback = callback;
        this.deps = deps;

        measurement = deps.createLorlevikOm(context, tracker, initCallback);
    }

    public void initialize() {
        log.debug(TAG, "Start OMSDK initialize...");
        // This only starts the work. No result is returned here; it arrives later through
        // initCallback.
        measurement.initializeIfNeeded();
    }

    @VisibleForTesting
    void onInitializeResult(final Throwable throwable) {
        // A non-null throwable means failure. It is wrapped as Failed and no session is built.
        if (throwable != null) {
            log.debug(TAG, "OMSDK initialize failed.");
            callback.onInitializeResult(new Result.Failed(throwable));
            return;
        }

        log.debug(TAG, "OMSDK initialized.");
        final IVideoOmsdkSession lorlevikOmSession;
        LorlevikOpenMeasurement.NativeAdSession omSessionContext;
        // Short-circuit order matters here. When OMSDK is switched off, no native session context
        // is created at all. When it is on but createNativeAdSessionContext returns null, the
        // no-op session is used.
        if (this.deps.useOmsdk()
                && (omSessionContext = measurement.createNativeAdSessionContext(vastAd)) != null) {
            lorlevikOmSession = new VideoOmsdkSessionImpl(vastAd, omSessionContext, log, tracker);
        } else {
            lorlevikOmSession = new VideoOmsdkSession_NoOp();
        }

        // Succeeded is reported even when the no-op session was chosen. Success therefore means
        // the caller has a session it can call, not that measurement is active.
        callback.onInitializeResult(new Result.Succeeded(lorlevikOmSession));
    }
}
