/*
 * Carries VAST creative details for a fullscreen video log event and renders them as JSON: ad
 * systems, creative IDs, the chosen media file URL, and optional OMSDK and VAST error entries,
 * each nested type building its own JSONObject.
 */
package jp.lorlevik.mediation;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraCreativeInfoLorlevik extends FullscreenVideoLogEventBuilder.ExtraCreativeInfo {
    public final List<String> adSystems;
    public final List<String> creativeIds;
    @Nullable
    public final String selectedVastMediaFileUrl;
    private final OmsdkInfo omsdkInfo;
    private final VastErrorInfo vastErrorInfo;

    public static class OmsdkInfo {
        private final String msg;

        public OmsdkInfo(String msg) {
            this.msg = msg;
        }

        public JSONObject toJsonObject() {
            final JSONObject o = new JSONObject();
            try {
                // JSONObject.put with a null value removes the key, so a null msg yields an empty
                // object.
                o.put("msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    public static class VastErrorInfo {
        private final ErrorContainer error;

        public VastErrorInfo(ErrorContainer error) {
            this.error = error;
        }

        public JSONObject toJsonObject() {
            final JSONObject o = new JSONObject();
            try {
                // Dereferences error, so a VastErrorInfo must wrap a non-null ErrorContainer.
                o.put("code", error.errorCode.toJsonObject());
                o.put("message", error.message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    private ExtraCreativeInfoLorlevik(List<String> adSystems,
                                  List<String> creativeId,
                                  @Nullable String selectedVastMediaFileUrl,
                                  @Nullable OmsdkInfo omsdkInfo,
                                  @Nullable VastErrorInfo  vastErrorInfo) {
        this.adSystems = adSystems;
        this.creativeIds = creativeId;
        this.selectedVastMediaFileUrl = selectedVastMediaFileUrl;
        this.omsdkInfo = omsdkInfo;
        this.vastErrorInfo = vastErrorInfo;
    }

    /**
     * Without a VastAd both ID lists become empty lists rather than null, so toJsonObject can
     * always build its arrays; without a media file the URL stays null.
     */
    public ExtraCreativeInfoLorlevik(@Nullable VastAd vastAd,
                                  @Nullable VastMediaFile selectedMediaFile,
                                  @Nullable OmsdkInfo omsdkInfo,
                                  @Nullable VastErrorInfo  vastErrorInfo) {
        this(vastAd != null ? vastAd.getAdSystems() : new ArrayList<String>(),
                vastAd != null ? vastAd.getCreativeIds() : new ArrayList<String>(),
                selectedMediaFile != null ? selectedMediaFile.uri : null,
                omsdkInfo,
                vastErrorInfo);
    }

    @Override
    public JSONObject toJsonObject() {
        final JSONObject o = new JSONObject();
        try {
            // The two arrays are always written, possibly empty, and the other keys appear only
            // when set; with only nulls passed to the public constructor the result is
            // {"adSystems":[],"creativeIds":[]}.
            o.put("adSystems", new JSONArray(adSystems));
            o.put("creativeIds", new JSONArray(creativeIds));

            if (selectedVastMediaFileUrl != null) {
                o.put("selectedVastMediaFileUrl", selectedVastMediaFileUrl);
            }

            if (omsdkInfo != null) {
                o.put("omsdkInfo", omsdkInfo.toJsonObject());
            }

            if (vastErrorInfo != null) {
                o.put("vastErrorInfo", vastErrorInfo.toJsonObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
