/*
 * Robolectric tests of the fullscreen ad path. They cover parsing settings JSON into creatives,
 * parsing VAST XML into either an ad or an error, and how the controller and manager behave when
 * no activity is present. The creative helper builds every value of a creative from its priority,
 * so the impression URL, the pkv p value and the zone can each be traced back to one creative.
 * parseVast turns the parser's two callbacks into a two-slot array that the tests read.
 */
package jp.lorlevik.fluctsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.adsettings.CreativeSettings;
import jp.lorlevik.fluctsdk.internal.adsettings.FullscreenAdController;
import jp.lorlevik.fluctsdk.internal.adsettings.RewardedVideoManager;
import jp.lorlevik.fluctsdk.internal.adsettings.SettingsParser;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.Creative;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.VastParser;

@RunWith(RobolectricTestRunner.class)
public class FullscreenRulesTest {

    /**
     * Builds one creative object. A priority of 3 gives an imp_url ending in /3, p = p3 and zone =
     * z3, while load_order stays fixed at 1 and k and v never change.
     */
    private static String creative(String className, int priority, String type) {
        return "{\"class_name\":\"" + className + "\",\"priority\":" + priority + ",\"load_order\":1,\"type\":\"" + type
                + "\",\"imp_url\":\"https://imp.adserver.example/" + priority + "\",\"pkv\":{\"p\":\"p" + priority
                + "\",\"k\":\"k\",\"v\":\"v\"},\"data\":{\"zone\":\"z" + priority + "\"}}";
    }

    /** Creatives of the allowed custom events are kept in the settings' order; others are reported and left out. */
    @Test
    public void settingsParsingPicksTheAllowedCreativesInOrder() throws Exception {
        String json = "{\"ignore_local_settings\":false,\"opportunity_based\":false,\"creatives\":["
                + creative("RewardedVideoLorlevik", 1, "LORLEVIK") + "," + creative("RewardedVideoUnknown", 2, "ADNW") + ","
                + creative("RewardedVideoAppLovin", 3, "ADNW") + "]}";
        // Only the two class names in this set are accepted, so the second creative is dropped
        // even though its JSON is well formed.
        SettingsParser parser = new SettingsParser(new LorlevikRewardedVideoSettings.Builder().build(),
                LorlevikRewardedVideo.creativeEntries(),
                new HashSet<>(Arrays.asList("RewardedVideoLorlevik", "RewardedVideoAppLovin")));
        List<String> errors = new ArrayList<>();
        // Collects the message of each rejected block, so the test can check both what was left
        // out and why.
        parser.setErrorListener((block, e) -> errors.add(e.getMessage()));

        CreativeSettings settings = parser.parse(json);
        assertEquals(Arrays.asList("invalid class_name"), errors);
        assertEquals(2, settings.getCreatives().size());
        Creative lorlevik = settings.getCreatives().get(0);
        assertEquals("RewardedVideoLorlevik", lorlevik.getClassName());
        assertEquals(1, lorlevik.getPriority());
        // The first creative has an imp_url in its JSON, yet the test expects no tracking URL for
        // it, while the third creative keeps its own. Values from pkv and from data both end up in
        // the same params map.
        assertNull(lorlevik.getTrackingUrl());
        assertEquals("p1", lorlevik.getParams().get("p"));
        assertEquals("z1", lorlevik.getParams().get("zone"));
        Creative appLovin = settings.getCreatives().get(1);
        assertEquals(3, appLovin.getPriority());
        assertEquals("https://imp.adserver.example/3", appLovin.getTrackingUrl());
        // sdk_key appears nowhere in the JSON, so this value must come from what the parser was
        // built with.
        assertEquals("YOUR_APPLOVIN_SDK_KEY", appLovin.getParams().get("sdk_key"));
    }

    private static Object[] parseVast(String xml) {
        // Slot 0 receives the ad on success and slot 1 the error container on failure. The array
        // is read as soon as parseVast returns, so callers need the listener to run during that
        // call.
        Object[] result = new Object[2];
        VastParser parser = new VastParser();
        parser.setListener(new VastParser.Listener() {
            @Override
            public void vastParserParsedSuccessfully(VastAd ad) {
                result[0] = ad;
            }

            @Override
            public void vastParserFailedToParse(VastAd ad, ErrorContainer container) {
                result[1] = container;
            }
        });
        parser.parseVast(xml);
        return result;
    }

    @Test
    public void vastParsingGivesTheMediaFileAndTheTrackingUrls() {
        VastAd ad = (VastAd) parseVast("<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>ads</AdSystem>"
                + "<Impression><![CDATA[https://t.example/imp]]></Impression><Error>https://t.example/err</Error>"
                + "<Creatives><Creative id=\"c1\"><Linear><Duration>00:00:20</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">https://t.example/start</Tracking>"
                + "<Tracking event=\"complete\">https://t.example/complete</Tracking>"
                + "<Tracking event=\"progress\" offset=\"25%\">https://t.example/5s</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile type=\"video/x-flv\" width=\"640\" height=\"360\">https://v.example/a.flv</MediaFile>"
                + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">https://v.example/a.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>")[0];
        // The flv file is listed first in MediaFiles, but the mp4 one is expected.
        assertEquals("https://v.example/a.mp4", ad.getMediaFile().uri);
        assertEquals(Arrays.asList("https://t.example/start"), ad.getVideoTrackingEventUris("start"));
        assertEquals(Arrays.asList("https://t.example/complete"), ad.getVideoTrackingEventUris("complete"));
        // The progress offset of 25% is taken of the 00:00:20 duration: 20 s × 0.25 = 5 s, stored
        // as 5000 ms.
        assertEquals(5000, ad.getOffsetTrackingEventUris("progress").get(0).offset);
        assertEquals(Arrays.asList("https://t.example/imp"), ad.impressions);
        assertEquals(Arrays.asList("https://t.example/err"), ad.errors);
        assertEquals(Arrays.asList("ads"), ad.getAdSystems());

        // A VAST root that has an Error but no Ad goes to the failure callback with the no-ads
        // code.
        ErrorContainer noAd = (ErrorContainer) parseVast("<VAST version=\"3.0\"><Error>https://t.example/noad</Error></VAST>")[1];
        assertEquals(ErrorContainer.Code.VAST_ERROR_NO_ADS, noAd.errorCode);
    }

    /** With no ad cached and the activity gone, the state queries answer false. */
    @Test
    public void stateQueriesWithoutAnActivityAnswerFalse() {
        // The controller is built with most arguments null and nothing loaded, so both state
        // queries have to answer false.
        FullscreenAdController controller = new FullscreenAdController("1", "2", null,
                new LorlevikRewardedVideoSettings.Builder().build(), null, null, null, null, null);
        assertFalse(controller.isLoading());
        assertFalse(controller.isPlaying());
    }

    /** A load that builds no adapter (no activity set) leaves no ad loaded. */
    @Test
    public void aLoadWithoutAdaptersLeavesNoAdLoaded() throws Exception {
        LorlevikRewardedVideoSettings settings = new LorlevikRewardedVideoSettings.Builder().build();
        // The manager gets real log-event singletons from the Robolectric application but no
        // activity.
        RewardedVideoManager manager = new RewardedVideoManager("1", "2", settings, null,
                LogEventDataProvider.getInstance(RuntimeEnvironment.getApplication()),
                LogEventRecorder.getInstance(RuntimeEnvironment.getApplication()), null, null, null, null);
        String json = "{\"ignore_local_settings\":false,\"opportunity_based\":false,\"creatives\":["
                + creative("RewardedVideoLorlevik", 1, "LORLEVIK") + "]}";
        manager.load(new SettingsParser(settings, LorlevikRewardedVideo.creativeEntries(),
                new HashSet<>(Arrays.asList("RewardedVideoLorlevik"))).parse(json));
        // The parsed settings hold one allowed creative, yet the load still ends with no ad
        // loaded.
        assertFalse(manager.isAdLoaded());
    }
}
