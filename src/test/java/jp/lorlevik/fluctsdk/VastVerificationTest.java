/*
 * Checks that an OM session is created only with verification scripts that have content. A stub
 * OmidBridge takes the place of the measurement SDK. It reports itself active, returns the
 * verifications parsed from a fixed Extensions document whatever ad it is given, and records the
 * script resources it receives when the session context is created.
 */
package jp.lorlevik.fluctsdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.iab.omid.library.fyber.adsession.AdSessionContext;
import com.iab.omid.library.fyber.adsession.Partner;
import com.iab.omid.library.fyber.adsession.VerificationScriptResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.resource.RawResourceLoader;
import jp.lorlevik.fluctsdk.internal.vast.XmlDocumentParser;
import jp.lorlevik.fluctsdk.internal.verification.AdVerification;
import jp.lorlevik.fluctsdk.internal.verification.OmSessionManager;
import jp.lorlevik.fluctsdk.internal.verification.VastVerificationParser;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

@RunWith(RobolectricTestRunner.class)
public class VastVerificationTest {

    /**
     * Wraps a script URL in a Verification element that carries an omid JavaScriptResource and the
     * given vendor.
     */
    private static String verification(String vendor, String script) {
        return "<Verification vendor=\"" + vendor + "\"><JavaScriptResource apiFramework=\"omid\">" + script
                + "</JavaScriptResource></Verification>";
    }

    /** A verification with an empty script is left out; the ad's other verification still runs. */
    @Test
    public void aVerificationWithAnEmptyScriptIsSkipped() throws Exception {
        NodeList extensions = new XmlDocumentParser().parseString("<Extensions><Extension type=\"AdVerifications\">"
                + "<AdVerifications>" + verification("empty.example", "")
                + verification("omid.example", "https://omid.example/verify.js") + "</AdVerifications>"
                + "</Extension></Extensions>").getDocumentElement().getChildNodes();
        List<VerificationScriptResource> scripts = new ArrayList<>();
        // Only parseVerifications and createSessionContext matter to this test; the other
        // callbacks do nothing or return null.
        OmSessionManager manager = new OmSessionManager(new OmSessionManager.OmidBridge() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void activate(Context context) {
            }

            @Override
            public RawResourceLoader createScriptSession(Context context, int rawResId, RawResourceLoader.Listener listener) {
                return null;
            }

            @Override
            public List<AdVerification> parseVerifications(VastAd ad) {
                return new VastVerificationParser(extensions).parse();
            }

            @Override
            public AdSessionContext createSessionContext(Partner partner, String scriptContext,
                                                         List<VerificationScriptResource> resources) {
                // Captures what the manager hands over for the session. Returning null means no
                // session context is actually produced.
                scripts.addAll(resources);
                return null;
            }
        }, RuntimeEnvironment.getApplication(), null, Partner.createPartner("partner", "1"), null);
        // The script content is set directly because createScriptSession returns no loader that
        // could supply it.
        manager.scriptContent = "";
        manager.createSession(null);
        // Two verifications went in, and only the one with a script URL should reach the session.
        assertEquals(1, scripts.size());
        assertEquals("https://omid.example/verify.js", scripts.get(0).getResourceUrl().toString());
    }
}
