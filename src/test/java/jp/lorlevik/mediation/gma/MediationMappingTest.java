/*
 * Checks how the mediation utilities translate between the host's values and the SDK's. It covers
 * error codes mapped to the host's four request codes, host content ratings mapped to
 * MaxAdContentRating, and the host's child-directed and under-age tags turned into
 * LorlevikAdRequestTargeting for banners and rewarded ads. Banner targeting is captured by giving
 * LorlevikMediationBannerBridge a factory that stores what it receives.
 */
package jp.lorlevik.mediation.gma;

import static jp.lorlevik.mediation.gma.MediationHostExample.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationBannerBridge;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationUtils;

@RunWith(RobolectricTestRunner.class)
public class MediationMappingTest {

    @Test
    public void everyErrorCodeMapsToOneOfTheHostsFourCodes() {
        // Every code starts out as invalid request and the later loops override the ones that map
        // elsewhere, so any code not listed must map to invalid request.
        Map<LorlevikErrorCode, Integer> expected = new EnumMap<>(LorlevikErrorCode.class);
        for (LorlevikErrorCode c : LorlevikErrorCode.values()) {
            expected.put(c, AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
        for (LorlevikErrorCode c : new LorlevikErrorCode[]{LorlevikErrorCode.NO_ADS, LorlevikErrorCode.NO_ADS_FOR_CHILD_USERS}) {
            expected.put(c, AdRequest.ERROR_CODE_NO_FILL);
        }
        for (LorlevikErrorCode c : new LorlevikErrorCode[]{LorlevikErrorCode.CONNECTION_TIMEOUT, LorlevikErrorCode.LOAD_FAILED,
                LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET, LorlevikErrorCode.NETWORK_ERROR}) {
            expected.put(c, AdRequest.ERROR_CODE_NETWORK_ERROR);
        }
        for (LorlevikErrorCode c : new LorlevikErrorCode[]{LorlevikErrorCode.VIDEO_PLAY_FAILED, LorlevikErrorCode.ILLEGAL_STATE,
                LorlevikErrorCode.UNKNOWN, LorlevikErrorCode.SERVER_ERROR, LorlevikErrorCode.WEBVIEW_CRASHED,
                LorlevikErrorCode.UNEXPECTED_WEBVIEW_RELEASE}) {
            expected.put(c, AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
        // The map holds one entry per enum constant, so this pins the error enum at exactly 21
        // values.
        assertEquals(21, expected.size());
        for (Map.Entry<LorlevikErrorCode, Integer> e : expected.entrySet()) {
            assertEquals(e.getKey().name(), (int) e.getValue(),
                    LorlevikMediationUtils.convertLorlevikErrorCodeToGmaAdRequest(e.getKey()));
        }
    }

    @Test
    public void hostContentRatingsMapToTheSdksRatings() {
        assertEquals(MaxAdContentRating.LESS_THAN_THIRTEEN, LorlevikMediationUtils.getMaxAdContentRating("G"));
        assertEquals(MaxAdContentRating.LESS_THAN_THIRTEEN, LorlevikMediationUtils.getMaxAdContentRating("PG"));
        assertEquals(MaxAdContentRating.LESS_THAN_FIFTEEN, LorlevikMediationUtils.getMaxAdContentRating("T"));
        // MA maps to the least restrictive rating.
        assertEquals(MaxAdContentRating.FOR_EVERYONE, LorlevikMediationUtils.getMaxAdContentRating("MA"));
        // An unknown rating gives null rather than a default.
        assertNull(LorlevikMediationUtils.getMaxAdContentRating("X"));
    }

    /** Banners: the host's tag or the extras' flag makes the request child-directed; neither can clear it. */
    @Test
    public void bannerChildDirectedFlagIsEitherSourcesFlag() {
        assertTrue(bannerTargeting(1, false).isChildDirectedTreatmentRequired());
        assertTrue(bannerTargeting(0, true).isChildDirectedTreatmentRequired());
        // A tag of -1 with no flag in the extras leaves the request not child-directed.
        assertFalse(bannerTargeting(-1, false).isChildDirectedTreatmentRequired());
    }

    /** Rewarded: the host's tags replace the extras' flags, and only a tag of 1 counts. */
    @Test
    public void rewardedFlagsFollowTheHostsTags() {
        Bundle extras = extras(true);
        // The under-age flag is set on the targeting inside the extras, so both extras flags are
        // true before the host's tags apply.
        extras.getParcelable("targeting", LorlevikAdRequestTargeting.class).setIsUnderAgeOfConsent(true);
        LorlevikAdRequestTargeting t = LorlevikMediationUtils.extraAdRequestTargeting(
                new MediationRewardedAdConfiguration(null, new Bundle(), extras, false, 0, -1, "T"));
        assertFalse(t.isChildDirectedTreatmentRequired());
        assertFalse(t.isUnderAgeOfConsent());
        assertEquals(MaxAdContentRating.LESS_THAN_FIFTEEN, t.getChildDirectedConfigs().maxAdContentRating);

        t = LorlevikMediationUtils.extraAdRequestTargeting(
                new MediationRewardedAdConfiguration(null, new Bundle(), new Bundle(), false, 1, 1, null));
        assertTrue(t.isChildDirectedTreatmentRequired());
        assertTrue(t.isUnderAgeOfConsent());
    }

    private static Bundle extras(boolean childDirected) {
        LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();
        targeting.setIsChildDirectedTreatmentRequired(childDirected);
        Bundle extras = new Bundle();
        extras.putParcelable("targeting", targeting);
        return extras;
    }

    private static LorlevikAdRequestTargeting bannerTargeting(int hostTag, boolean extrasFlag) {
        LorlevikAdRequestTargeting[] seen = new LorlevikAdRequestTargeting[1];
        // The bridge calls the factory while it is being built, because seen is read right after
        // construction. The factory returns no view, and the context is null.
        new LorlevikMediationBannerBridge(null, new MediationHostExample.BannerListener("bridge"), "g,u", AdSize.BANNER,
                request(hostTag), extras(extrasFlag), (context, groupId, unitId, width, height, targeting, listener) -> {
            seen[0] = targeting;
            return null;
        });
        return seen[0];
    }
}
