/*
 * Sets up Open Measurement and builds native ad sessions from VAST verification data. initialize
 * activates Omid and then loads the bundled measurement script from a raw resource into
 * scriptContent, reporting its outcome through a single onInitializeResult call on each path.
 * createSession depends on that having succeeded. It parses the ad's verifications, fires the
 * not-executed trackers of those with parse errors at once, turns the rest into script resources
 * and wraps them in a session context. Every Omid call goes through OmidBridge, whose default
 * implementation is built in the short constructor.
 */
package jp.lorlevik.fluctsdk.internal.verification;

import android.content.Context;

import com.iab.omid.library.fyber.Omid;
import com.iab.omid.library.fyber.adsession.AdSessionContext;
import com.iab.omid.library.fyber.adsession.Partner;
import com.iab.omid.library.fyber.adsession.VerificationScriptResource;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.R;
import jp.lorlevik.fluctsdk.internal.resource.RawResourceLoader;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.omsdk.LorlevikOpenMeasurement;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

/**
 * Controls OMID session.
 * Wraps Omid SDK.
 */
public class OmSessionManager {

    /**
     * Covers the static Omid calls, raw resource loading and VAST parsing, so a caller can supply
     * its own implementation through the longer constructor.
     */
    public interface OmidBridge {
        boolean isActive();
        void activate(Context context);
        RawResourceLoader createScriptSession(Context context, int rawResId, RawResourceLoader.Listener listener);
        List<AdVerification> parseVerifications(VastAd ad);
        AdSessionContext createSessionContext(
                Partner partner, String scriptContext, List<VerificationScriptResource> scripts);
    }

    private final Context context;
    private final OmidBridge omidBridge;
    private final LorlevikOpenMeasurement.Callback callback;
    private final AdEventTracker tracker;
    private final Partner partner;

    /**
     * Set to the script text by a successful initialize; createSession refuses to run while it is
     * null.
     */
    public String scriptContent = null;

    public OmSessionManager(Context context, AdEventTracker tracker, LorlevikOpenMeasurement.Callback callback) {
        this(new OmidBridge() {
            @Override
            public boolean isActive() {
                return Omid.isActive();
            }

            @Override
            public void activate(Context context) {
                Omid.activate(context);
            }

            @Override
            public RawResourceLoader createScriptSession(Context context, int rawResId,
                    RawResourceLoader.Listener listener) {
                return new RawResourceLoader(context, rawResId, listener);
            }

            @Override
            public List<AdVerification> parseVerifications(VastAd ad) {
                return new VastVerificationParser(ad).parse();
            }

            @Override
            public AdSessionContext createSessionContext(
                    Partner partner, String scriptContext, List<VerificationScriptResource> scripts) {
                return AdSessionContext.createNativeAdSessionContext(
                        partner, scriptContext, scripts, null, null);
            }
        }, context, tracker, Partner.createPartner("Fluctjp", "9.0.1"), callback);
    }

    public OmSessionManager(
            OmidBridge omidBridge, Context context, AdEventTracker tracker, Partner partner,
            LorlevikOpenMeasurement.Callback callback) {
        this.omidBridge = omidBridge;
        this.context = context;
        this.tracker = tracker;
        this.partner = partner;
        this.callback = callback;
    }

    public void initialize() {
        // Returns early only when both conditions hold; if Omid is active but the script is
        // missing, activation and loading run again.
        if (omidBridge.isActive() && scriptContent != null) {
            callback.onInitializeResult(null);
            return;
        }
        try {
            // An IllegalArgumentException from activation is wrapped and passed to the callback
            // rather than thrown.
            omidBridge.activate(context);
        } catch (IllegalArgumentException e) {
            callback.onInitializeResult(new IllegalArgumentException(e));
            return;
        }
        // Activation is confirmed by checking isActive again; if it is still inactive, the
        // callback gets an IllegalStateException.
        if (!omidBridge.isActive()) {
            callback.onInitializeResult(new IllegalStateException("Activation failed."));
            return;
        }

        // On a Failure, its error becomes the cause of an IllegalStateException; any other result
        // is cast to Success, and only then is scriptContent set.
        omidBridge.createScriptSession(context, R.raw.fluctsdk_omsdk_v1_1_3_19, new RawResourceLoader.Listener() {
            @Override
            public void onResult(RawResourceLoader.Result result) {
                if (result instanceof RawResourceLoader.Result.Failure) {
                    callback.onInitializeResult(
                            new IllegalStateException(((RawResourceLoader.Result.Failure) result).error));
                    return;
                }
                scriptContent = ((RawResourceLoader.Result.Success) result).content;
                callback.onInitializeResult(null);
            }
        }).load();
    }

    public LorlevikOpenMeasurement.NativeAdSession createSession(VastAd vast) {
        List<AdVerification> verifications = omidBridge.parseVerifications(vast);

        // An ad with no verifications yields null, and this check runs before the initialization
        // check, so even an uninitialized manager returns null for such ads.
        if (verifications.size() < 1) {
            return null;
        }

        if (!omidBridge.isActive() || scriptContent == null) {
            throw new IllegalStateException("Not initialized.");
        }

        List<VerificationScriptResource> resources = new ArrayList<>();
        List<String> notExecutedTrackers = new ArrayList<>();
        for (int i = 0; i < verifications.size(); i++) {
            AdVerification verification = verifications.get(i);
            // A verification that hit parse errors, such as a resource whose apiFramework is not
            // omid, is never executed; its not-executed trackers fire now with the basic macros
            // plus its first error reason.
            if (verification.hasErrorReasons()) {
                MacroKeyValue macro = new MacroKeyValue();
                MacroKeyValue.mergeBasic(macro);
                MacroKeyValue.mergeAdVerification(macro, verification.getErrorReason());
                tracker.sendTrackingEvents(verification.getNotExecutedTrackers(), macro);
            } else {
                try {
                    resources.add(verification.createVerificationScriptResource());
                } catch (IllegalArgumentException e) {
                    // A verification without exactly one resource, or with more than one parameter
                    // string, is skipped here and sends no tracker.
                    continue;
                }
                // Trackers of accepted verifications are not sent here; they go into the returned
                // session.
                notExecutedTrackers.addAll(verification.getNotExecutedTrackers());
            }
        }

        // If every verification errored or was skipped, the session is still built, with an empty
        // resource list.
        return new LorlevikOpenMeasurement.NativeAdSession(
                omidBridge.createSessionContext(partner, scriptContent, resources),
                notExecutedTrackers);
    }
}
