package jp.lorlevik.fluctsdk.shared.omsdk;

import android.content.Context;

import com.iab.omid.library.fyber.adsession.AdSessionContext;

import java.util.List;

import jp.lorlevik.fluctsdk.internal.verification.OmSessionManager;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

/**
 * Open Measurement for the SDK's video ads: activates the OM SDK once, then makes the session
 * context of an ad from its VAST verifications (OmSessionManager does the work).
 */
public class LorlevikOpenMeasurement {

    public interface Callback {
        /** error: null when the OM SDK is ready. */
        void onInitializeResult(Throwable error);
    }

    /** An ad's session context, and the URLs to call for verifications that were not run. */
    public static class NativeAdSession {
        public final AdSessionContext adSessionContext;
        public final List<String> verificationNotExecutedTrackers;

        public NativeAdSession(AdSessionContext adSessionContext, List<String> verificationNotExecutedTrackers) {
            this.adSessionContext = adSessionContext;
            this.verificationNotExecutedTrackers = verificationNotExecutedTrackers;
        }
    }

    private final OmSessionManager sessionManager;

    public LorlevikOpenMeasurement(Context context, AdEventTracker tracker, Callback callback) {
        sessionManager = new OmSessionManager(context.getApplicationContext(), tracker, callback);
    }

    public void initializeIfNeeded() {
        sessionManager.initialize();
    }

    /** The ad's session context, or null when its VAST has no verification. */
    public NativeAdSession createNativeAdSessionContext(VastAd vastAd) {
        return sessionManager.createSession(vastAd);
    }
}
