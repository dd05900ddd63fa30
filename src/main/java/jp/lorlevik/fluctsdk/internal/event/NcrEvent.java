/*
 * Builds one log event for the native ad flow. The constructor names the event by its NcrEventType
 * and presets every NcrParam key to JSON null. Fluent setters then fill in values taken from an
 * AdResponse, a NoFillResponse, a view binder, a media type, a VAST id or a VAST error code. Every
 * setter goes through putParam, which turns the enum into its wire name before handing it to the
 * inherited setParam, and getThis lets the generic base return NcrEvent from its own chained
 * methods.
 */
package jp.lorlevik.fluctsdk.internal.event;

import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.internal.AdResponse;
import jp.lorlevik.fluctsdk.internal.NoFillResponse;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventBuilder;

import org.json.JSONObject;

public class NcrEvent extends LogEventBuilder<NcrEvent> {

    public NcrEvent(NcrEventType type) {
        super("https://log.adserver.example/ncr/a", NcrEventType.getEventName(type));

        // Presetting every key to JSONObject.NULL means each event carries the full set of
        // parameter names, with null for any that the caller never sets; the setters below write
        // these same names.
        for (NcrParam param : NcrParam.values()) {
            putParam(param, JSONObject.NULL);
        }
    }

    /**
     * Each constant carries the event name sent in the log, and that name need not match the
     * constant: for example, LORLEVIK_IMPRESSION is sent as "lorlevik_imp".
     */
    public enum NcrEventType {
        REQUEST_LORLEVIK("request_lorlevik"),
        FAILED_REQUEST("failed_request"),
        FAILED_MAKE_AD_CONFIG("failed_make_ad_config"),
        NOFILL("nofill"),
        ASSET_READY("asset_ready"),
        FAILED_READY("failed_ready"),
        VAST_PARSE_ERROR("vast_parse_error"),
        ICON_IMAGE_LOAD_FAILED("icon_image_load_failed"),
        VIDEO_PLAYER_ICON_DOWNLOAD_FAILED("video_player_icon_download_failed"),
        ENDCARD_IMAGE_LOAD_FAILED("endcard_image_load_failed"),
        STATIC_IMAGE_LOAD_FAILED("static_image_load_failed"),
        VIDEO_LOAD_FAILED("video_load_failed"),
        VIDEO_READY("video_ready"),
        FAILED_VIDEO_READY("failed_video_ready"),
        VIDEO_START("video_start"),
        VIDEO_FIRST_QUARTILE("video_first_quartile"),
        VIDEO_MIDPOINT("video_midpoint"),
        VIDEO_THIRD_QUARTILE("video_third_quartile"),
        VIDEO_COMPLETE("video_complete"),
        FAILED_PLAY("failed_play"),
        ENDCARD_VISIBLE("endcard_visible"),
        CLICK("click"),
        ENDCARD_CLICK("endcard_click"),
        CANNOT_OPEN_URL("cannot_open_url"),
        DESTROY("destroy"),
        LORLEVIK_IMPRESSION("lorlevik_imp"),
        VENDOR_IMPRESSION("vendor_imp"),
        CRASH("crash");

        public final String eventName;

        NcrEventType(String eventName) {
            this.eventName = eventName;
        }

        public static String getEventName(NcrEventType eventType) {
            return eventType.eventName;
        }
    }

    public static enum NcrMediaType {
        VIDEO("video"),
        IMAGE("image");

        public final String typeName;

        NcrMediaType(String typeName) {
            this.typeName = typeName;
        }

        public static String getTypeName(NcrMediaType mediaType) {
            return mediaType.typeName;
        }
    }

    /**
     * Wire names of the logged parameters. The element names use an "e_" prefix in camel case,
     * which are the same keys that NativeAdRequestFactory puts on the ad request.
     */
    public enum NcrParam {
        VAST_ID("vast_id"),

        VENDOR_NAME("vendor"),
        DELIVER_TYPE("deliver_type"),
        MEDIA_TYPE("media_type"),

        ELEMENT_TITLE("e_title"),
        ELEMENT_DESCRIPTION("e_description"),
        ELEMENT_MAIN_MEDIA("e_mainMedia"),
        ELEMENT_ICON("e_icon"),
        ELEMENT_ADCHOICE("e_adchoice"),
        ELEMENT_BUTTON_LABEL("e_buttonLabel"),
        ELEMENT_ADVERTISER_NAME("e_advertiserName"),
        ELEMENT_PRODUCT_NAME("e_productName"),

        VAST_ERROR_CODE("vast_error_code");

        public final String paramName;

        NcrParam(String paramName) {
            this.paramName = paramName;
        }

        public static String getParamName(NcrParam views) {
            return views.paramName;
        }
    }

    /**
     * Records the vendor and delivery type of the served ad, then passes its three pkv values to
     * the inherited setPKV, whose result is returned for chaining.
     */
    public NcrEvent addRequestInfo(AdResponse adResponse) {
        putParam(NcrParam.VENDOR_NAME, adResponse.getVendorName());
        putParam(NcrParam.DELIVER_TYPE, adResponse.getType());
        return setPKV(adResponse.getPkvParam(), adResponse.getPkvKey(), adResponse.getPkvValue());
    }

    public NcrEvent setVastId(String vastId) {
        putParam(NcrParam.VAST_ID, vastId);
        return this;
    }

    public NcrEvent addTrackingInfo(NoFillResponse noFillResponse) {
        return setPKV(noFillResponse.getPkvParam(), noFillResponse.getPkvKey(), noFillResponse.getPkvValue());
    }

    /**
     * Each element flag is true when the binder has a non-null ID for that view; for example, a
     * binder with a title ID and no icon ID gives e_title true and e_icon false.
     */
    public NcrEvent addElementFlags(LorlevikViewBinder binder) {
        putParam(NcrParam.ELEMENT_TITLE, binder.getTitleId() != null);
        putParam(NcrParam.ELEMENT_DESCRIPTION, binder.getDescriptionId() != null);
        putParam(NcrParam.ELEMENT_MAIN_MEDIA, binder.getMainMediaLayoutId() != null);
        putParam(NcrParam.ELEMENT_ICON, binder.getIconId() != null);
        putParam(NcrParam.ELEMENT_ADCHOICE, binder.getAdchoiceId() != null);
        putParam(NcrParam.ELEMENT_BUTTON_LABEL, binder.getCallToActionLabelId() != null);
        putParam(NcrParam.ELEMENT_ADVERTISER_NAME, binder.getAdvertiserNameId() != null);
        putParam(NcrParam.ELEMENT_PRODUCT_NAME, binder.getProductNameId() != null);
        return this;
    }

    /**
     * Logs the lowercase type name rather than the enum constant; for example, VIDEO is stored as
     * "video".
     */
    public NcrEvent setMediaType(NcrMediaType mediaType) {
        putParam(NcrParam.MEDIA_TYPE, NcrMediaType.getTypeName(mediaType));
        return this;
    }

    public NcrEvent setVastErrorCode(String vastErrorCode) {
        putParam(NcrParam.VAST_ERROR_CODE, vastErrorCode);
        return this;
    }

    /**
     * Final, so every parameter is always written under its NcrParam wire name and a subclass
     * cannot change that mapping.
     */
    public final void putParam(NcrParam param, Object value) {
        setParam(NcrParam.getParamName(param), value);
    }

    /**
     * Satisfies the self-typed base, so its chained setters return NcrEvent rather than the base
     * type.
     */
    @Override
    public NcrEvent getThis() {
        return this;
    }
}
