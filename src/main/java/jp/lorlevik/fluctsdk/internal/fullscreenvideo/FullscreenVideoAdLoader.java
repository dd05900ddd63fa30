/*
 * Requests a fullscreen video ad configuration from the ad server for one publisher/placement
 * pair, parses it, and reports the result to a listener. load first rejects child-directed
 * targeting, then has the UrlAdRequestFactory build an AdServerTask whose callback stores the
 * advertising info and either parses the body in handleResponse or maps the failure to an error
 * code. Each outcome after the request is built records a log event through the LogEventRecorder;
 * newEventBuilder fills these from the ids and the adInfo field that the callbacks share, and
 * debug mode echoes them to logcat. Results reach the caller only through a listener set with
 * setListener.
 */
package jp.lorlevik.fluctsdk.internal.fullscreenvideo;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.ErrorMapper;
import jp.lorlevik.fluctsdk.internal.Settings;
import jp.lorlevik.fluctsdk.internal.adsettings.CreativeSettings;
import jp.lorlevik.fluctsdk.internal.adsettings.SettingsParser;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.Creative;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.CreativeEntry;
import jp.lorlevik.fluctsdk.internal.loader.AdServerTask;
import jp.lorlevik.fluctsdk.internal.loader.HttpResponse;
import jp.lorlevik.fluctsdk.internal.loader.UrlAdRequestFactory;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LatencyManager;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenVideoAdLoader {
    private final String publisherId;
    private final String placementId;
    private final FullscreenVideoSettings settings;
    private final LogEventDataProvider dataProvider;
    private final LogEventRecorder eventRecorder;
    /**
     * Handed unchanged to SettingsParser along with the settings; this class reads it nowhere
     * else.
     */
    private final List<CreativeEntry> creatives;
    private UrlAdRequestFactory adRequester;

    /**
     * Set from each server callback; events and listener calls read whatever value is current, so
     * the child-directed failure in load passes null unless an earlier request on this loader
     * already set it.
     */
    private AdvertisingInfo adInfo;

    private static final FullscreenVideoLogEventBuilder.EndpointType endpointType =
            FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    private FullscreenVideoListener listener;

    /**
     * onFailed covers child-directed targeting, request errors, an unparseable body and an empty
     * creative list; onSucceeded covers a parsed response with at least one creative.
     */
    public interface FullscreenVideoListener {
        void onSucceeded(String publisherId, String placementId, CreativeSettings creativeSettings, AdvertisingInfo adInfo);
        void onFailed(String publisherId, String placementId, LorlevikErrorCode errorCode, AdvertisingInfo adInfo);
    }

    /**
     * Uses the process-wide Settings singleton; the package-private overload below accepts a
     * different Settings instance.
     */
    public FullscreenVideoAdLoader(String publisherId, String placementId,
                                   FullscreenVideoSettings settings,
                                   LogEventDataProvider dataProvider,
                                   LogEventRecorder eventRecorder,
                                   UrlAdRequestFactory adRequester,
                                   List<CreativeEntry> creatives) {
        this(publisherId, placementId, settings, dataProvider, eventRecorder, adRequester,
                creatives, Settings.getInstance());
    }

    FullscreenVideoAdLoader(String publisherId, String placementId,
                            FullscreenVideoSettings settings,
                            LogEventDataProvider dataProvider,
                            LogEventRecorder eventRecorder,
                            UrlAdRequestFactory adRequester,
                            List<CreativeEntry> creatives,
                            Settings internalSdkSettings) {
        this.publisherId = publisherId;
        this.placementId = placementId;
        this.settings = settings;
        this.dataProvider = dataProvider;
        this.eventRecorder = eventRecorder;
        this.creatives = creatives;
        this.adRequester = adRequester;

        // The INIT event is recorded only once per process.
        if (internalSdkSettings.isEnabled()) {
            internalSdkSettings.setEnabled(false);
            eventRecorder.addEvent(newEventBuilder(FullscreenVideoLogEventBuilder.Event.INIT)
                    .setActivations(settings.getAdNetworkStatus())
                    .build());
        }
    }

    public void load(LorlevikAdRequestTargeting targeting,
                     Context context) {
        // A child-directed request under COPPA or GDPR stops here: the listener gets
        // NO_ADS_FOR_CHILD_USERS, no request is made and no event is recorded.
        if (targeting != null && ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs())) {
            if (listener != null) {
                listener.onFailed(publisherId,
                        placementId,
                        LorlevikErrorCode.NO_ADS_FOR_CHILD_USERS,
                        adInfo);
            }
            return;
        }
        try {
            // Any exception while creating, wiring or starting the task is recorded as a CRASH
            // event and then rethrown to the caller.
            AdServerTask task = adRequester.createRequest(context, new MediaId(publisherId, placementId), targeting);
            task.setCallback(new AdServerTask.AdServerCallback() {
                @Override
                public void onSuccess(HttpResponse response, AdServerTask.AdvertisingHolder adInfo) {
                    try {
                        // adInfo is stored before handleResponse, so the events it records carry
                        // this response's advertising info; an exception inside is recorded as
                        // CRASH and rethrown out of the callback.
                        FullscreenVideoAdLoader.this.adInfo = adInfo.getAdvertisingInfo();
                        handleResponse(response);
                    } catch (Exception ex) {
                        recordCrash(ex);
                        throw ex;
                    }
                }

                @Override
                public void onError(HttpResponse response, Exception ex, AdServerTask.AdvertisingHolder adInfo) {
                    FullscreenVideoAdLoader.this.adInfo = adInfo.getAdvertisingInfo();
                    LorlevikErrorCode errorCode = ErrorMapper.toErrorCode(response, ex);
                    // Only NO_ADS is logged as NO_CONTENT; every other mapped code is logged as
                    // FAILED_REQUEST.
                    FullscreenVideoLogEventBuilder.Event event =
                            errorCode == LorlevikErrorCode.NO_ADS
                                    ? FullscreenVideoLogEventBuilder.Event.NO_CONTENT
                                    : FullscreenVideoLogEventBuilder.Event.FAILED_REQUEST;
                    LogEventBuilder builder =
                            newEventBuilder(event).setErrorCode(errorCode);
                    // The exception text goes into the ad network error field; when ex is null
                    // that field is left unset.
                    if (ex != null) {
                        builder.setAdnwErrorCode(ex.toString());
                    }

                    LogEvent logEvent = builder.build();
                    eventRecorder.addEvent(logEvent);
                    logDebug(logEvent);

                    if (listener != null) {
                        listener.onFailed(publisherId, placementId, errorCode, FullscreenVideoAdLoader.this.adInfo);
                    }
                }
            });
            task.execute();
        } catch (Exception ex) {
            recordCrash(ex);
            throw ex;
        }
    }

    private void handleResponse(HttpResponse response) {
        // Collects the rewarded-video and video-interstitial class names of every AdNetwork that
        // defines one; null names are skipped, the set drops duplicates, and SettingsParser
        // receives it.
        Set<String> classNameSet = new HashSet<>();
        for (AdNetwork network : AdNetwork.values()) {
            if (network.getRewardedVideoClassName() != null) {
                classNameSet.add(network.getRewardedVideoClassName());
            }
            if (network.getVideoInterstitialClassName() != null) {
                classNameSet.add(network.getVideoInterstitialClassName());
            }
        }
        SettingsParser parser = new SettingsParser(settings, creatives, classNameSet);
        // Receives each JSON object and exception the parser reports; the handler only records a
        // CREATIVE_PARSE_ERROR with the stack trace and never calls the listener.
        parser.setErrorListener(new SettingsParser.ErrorListener() {
            @Override
            public void onError(JSONObject jsonObject, Exception e) {
                LogEvent logEvent = newEventBuilder(
                        FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .setCreativeJson(jsonObject)
                        .setStackTrace(Log.getStackTraceString(e))
                        .build();
                eventRecorder.addEvent(logEvent);
                logDebug(logEvent);
            }
        });

        CreativeSettings creativeSettings;
        try {
            // A body the parser rejects with JSONException fails the load as WRONG_CONFIGURATION
            // and records FAILED_MAKE_AD_CONFIG with the stack trace.
            creativeSettings = parser.parse(response.getBody());
        } catch (JSONException e) {
            LorlevikErrorCode errorCode = LorlevikErrorCode.WRONG_CONFIGURATION;
            LogEvent logEvent = newEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(errorCode).setStackTrace(Log.getStackTraceString(e)).build();
            eventRecorder.addEvent(logEvent);
            logDebug(logEvent);
            if (listener != null) {
                listener.onFailed(publisherId, placementId, errorCode, adInfo);
                return;
            }
            return;
        }

        // A body that parses but yields no creatives fails the same way, but its event carries no
        // stack trace.
        if (creativeSettings.getCreatives().size() == 0) {
            LorlevikErrorCode errorCode = LorlevikErrorCode.WRONG_CONFIGURATION;
            LogEvent logEvent = newEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(errorCode).build();
            eventRecorder.addEvent(logEvent);
            logDebug(logEvent);
            if (listener != null) {
                listener.onFailed(publisherId, placementId, errorCode, adInfo);
                return;
            }
            return;
        }
        // Only the first creative is attached to the REQUEST_LORLEVIK event, while the listener
        // receives the whole CreativeSettings.
        Creative creative = creativeSettings.getCreatives().get(0);
        LogEvent logEvent = newEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_LORLEVIK)
                                .setCreative(creative).build();
        eventRecorder.addEvent(logEvent);
        logDebug(logEvent);

        if (listener != null) {
            listener.onSucceeded(publisherId, placementId, creativeSettings, adInfo);
            return;
        }
    }

    /**
     * Each event of this loader starts from the ids, the data provider, the process-wide
     * LatencyManager and the adInfo field as it stands at call time; callers add the
     * event-specific fields.
     */
    private FullscreenVideoLogEventBuilder newEventBuilder(FullscreenVideoLogEventBuilder.Event event) {
        return new FullscreenVideoLogEventBuilder(endpointType, event)
                .setMediaId(new MediaId(publisherId, placementId))
                .setDataProvider(dataProvider)
                .setAdInfo(adInfo)
                .setLatencyManager(LatencyManager.getInstance());
    }

    private void logDebug(LogEvent logEvent) {
        if (!isDebugMode()) {
            return;
        }
        Log.d("[LorlevikSDK]", logEvent.logMessage());
    }

    /**
     * Package-private; logDebug calls it to decide whether to print, and it reads the
     * FullscreenVideoSettings passed to the constructor.
     */
    boolean isDebugMode() {
        return settings.isDebugMode();
    }

    /**
     * Called from load and onSuccess just before an exception is rethrown, so a CRASH event with
     * the stack trace is recorded even though the caller still sees the exception.
     */
    private void recordCrash(Exception ex) {
        LogEvent logEvent = newEventBuilder(FullscreenVideoLogEventBuilder.Event.CRASH)
                .setStackTrace(Log.getStackTraceString(ex)).build();
        eventRecorder.addEvent(logEvent);
        logDebug(logEvent);
    }

    /**
     * Callbacks read this field when they fire, so it must be set before the result arrives; with
     * no listener, outcomes are only recorded as events.
     */
    public void setListener(FullscreenVideoListener listener) {
        this.listener = listener;
    }
}
