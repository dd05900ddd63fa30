/*
 * Builds log events for fullscreen video ads on top of LogEventBuilder. The constructor fixes the
 * endpoint URL and the event name, and each setter writes a group of JSON keys and returns the
 * same builder for chaining. The setters that check for null (ad info, creative, response time,
 * extra info and creative JSON) write nothing on null; the others pass nulls on, and the base
 * class stores them as JSON null. A later setter overwrites keys set earlier.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.internal.adsettings.RewardedVideoAdapter;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.Creative;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;

import org.json.JSONObject;

/**
 * Log events of fullscreen video ads: the event, then what the setters add (null values are
 * skipped).
 */
public class FullscreenVideoLogEventBuilder extends LogEventBuilder<FullscreenVideoLogEventBuilder> {

    /**
     * Each constant carries the URL its events go to; it becomes the LogEvent endpoint that the
     * sender groups by.
     */
    public enum EndpointType {
        REWARDED("https://log.adserver.example/rv/a");

        public final String url;

        EndpointType(String url) {
            this.url = url;
        }
    }

    public enum Event {
        INIT, REQUEST_LORLEVIK, FAILED_REQUEST, NO_CONTENT, FAILED_MAKE_AD_CONFIG, FAILED_MAKE_ADAPTERS,
        CREATIVE_PARSE_ERROR, REQUEST_ADNW, READY, FAILED_READY, NOFILL, START, FAILED_PLAY, COMPLETE,
        CLICK, CLOSE, CRASH, REQUEST_LINE_ITEM, REQUEST_MATCH_LINE_ITEM, REQUEST_NOT_MATCH_LINE_ITEM
    }

    /** What a custom event adds about the creative it tried. */
    public abstract static class ExtraCreativeInfo {
        public abstract JSONObject toJsonObject();
    }

    /**
     * Its info is an empty JSON object, so extra_creative_info is written as {}.
     */
    public static class ExtraCreativeInfoEmpty extends ExtraCreativeInfo {
        @Override
        public JSONObject toJsonObject() {
            return new JSONObject();
        }
    }

    public FullscreenVideoLogEventBuilder(EndpointType endpointType, Event event) {
        // The name is the constant in lower case, so REQUEST_ADNW becomes "request_adnw" and CRASH
        // becomes "crash", which LogEvent.isCrashEvent tests for.
        super(endpointType.url, event.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public FullscreenVideoLogEventBuilder getThis() {
        return this;
    }

    public FullscreenVideoLogEventBuilder setMediaId(MediaId mediaId) {
        return setParam("g", mediaId.getGroupId()).setParam("u", mediaId.getUnitId());
    }

    public FullscreenVideoLogEventBuilder setDataProvider(LogEventDataProvider dataProvider) {
        // Copies the shared app and device facts, such as bundle and os, into the event, one key
        // per entry.
        for (Map.Entry<String, String> e : dataProvider.params.entrySet()) {
            setParam(e.getKey(), e.getValue());
        }
        return this;
    }

    public FullscreenVideoLogEventBuilder setAdInfo(AdvertisingInfo adInfo) {
        // Writes ifa, and writes lmt as a JSON boolean.
        return adInfo == null ? this : setParam("ifa", adInfo.getAdvertisingId()).setParam("lmt", adInfo.isLmt());
    }

    public FullscreenVideoLogEventBuilder setLatencyManager(LatencyManager latencyManager) {
        // Milliseconds elapsed since the process-wide LatencyManager was first created.
        return setParam("elapsed", latencyManager.elapsedMillis());
    }

    public FullscreenVideoLogEventBuilder setUserTargetingInfo(LorlevikAdRequestTargeting targeting) {
        return setParam("child", targeting.isChildDirectedTreatmentRequired())
                .setParam("underage", targeting.isUnderAgeOfConsent());
    }

    public FullscreenVideoLogEventBuilder setActivations(Map<String, Boolean> activations) {
        // Nested as one JSON object, for example {"LORLEVIK":true,"MAIO":true}.
        return setParam("activations", new JSONObject(activations));
    }

    public FullscreenVideoLogEventBuilder setCreative(Creative creative) {
        // When a creative is given, a null p, k or v is stored as JSON null.
        return creative == null ? this : setParam("class_name", creative.getClassName())
                .setParam("priority", creative.getPriority())
                .setParam("p", creative.getPkvP()).setParam("k", creative.getPkvK()).setParam("v", creative.getPkvV());
    }

    public FullscreenVideoLogEventBuilder setAdapter(RewardedVideoAdapter adapter) {
        return setParam("adnw", adapter.getName()).setParam("adnw_sdk_version", adapter.getSdkVersion());
    }

    public FullscreenVideoLogEventBuilder setResponseTime(Long responseTime) {
        // A null Long is skipped, whereas setParam would write JSON null under the key.
        return responseTime == null ? this : setParam("response_time", responseTime);
    }

    public FullscreenVideoLogEventBuilder setExtraCreativeInfo(ExtraCreativeInfo info) {
        return info == null ? this : setParam("extra_creative_info", info.toJsonObject());
    }

    public FullscreenVideoLogEventBuilder setCreativeJson(JSONObject creativeJson) {
        return creativeJson == null ? this : setParam("creative_json", creativeJson);
    }
}
