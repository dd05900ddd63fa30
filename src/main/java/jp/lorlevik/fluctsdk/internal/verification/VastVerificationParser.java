/*
 * Extracts ad verification entries from VAST extension nodes. parse walks each Extension whose
 * type is AdVerifications, each AdVerifications block inside it, and each Verification that has a
 * vendor attribute, producing one AdVerification per such node. Within a Verification it keeps
 * JavaScriptResource items whose apiFramework is omid, records NOT_SUPPORTED for any other
 * framework, and collects Tracking events and VerificationParameters text. Checks on how many
 * resources or parameters there are happen later, in AdVerification. Nodes with the wrong name or
 * missing required attributes come back as null and callers drop them.
 */
package jp.lorlevik.fluctsdk.internal.verification;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.omsdk.AdVerificationErrorReason;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses verification data from <AdVerifications>.
 */
public class VastVerificationParser {
    private final NodeList extensions;
    public VastVerificationParser(VastAd vast) {
        this(vast.extensions);
    }

    public VastVerificationParser(NodeList extensions) {
        this.extensions = extensions;
    }

    public List<AdVerification> parse() {
        return parseExtensions(extensions);
    }

    /**
     * Supported apiFramework values of <JavaScriptResource>
     */
    public enum VerificationVendor {
        /**
         * apiFramework must equal this value exactly; the comparison is case-sensitive.
         */
        OMID("omid");

        /**
         * OMID, AdVerifications apiFramework
         */
        public final String value;

        private VerificationVendor(String value) {
            this.value = value;
        }
    }

    /**
     * VAST <Extensions>
     */
    public static List<AdVerification> parseExtensions(NodeList extensions){
        List<AdVerification> verifications = new ArrayList<>();
        // A null list gives an empty list rather than null, so createSession can call size on the
        // result directly.
        if (extensions == null) {
            return verifications;
        }
        for (int i = 0; i < extensions.getLength(); i++) {
            List<AdVerification> items = parseExtension(extensions.item(i));
            if (items != null) {
                verifications.addAll(items);
            }
        }
        return verifications;
    }

    /**
     * VAST <Extension>
     */
    public static List<AdVerification> parseExtension(Node extension) {
        // Text nodes between extensions have the name #text and are skipped here.
        if (!"Extension".equals(extension.getNodeName())) {
            // Invalid VAST document
            return null;
        }
        Node type = extension.getAttributes().getNamedItem("type");
        // An Extension with a different or absent type attribute adds nothing.
        if (type == null || !"AdVerifications".equals(type.getNodeValue())) {
            return null;
        }

        List<AdVerification> verifications = new ArrayList<>();
        NodeList children = extension.getChildNodes();
        for (int j = 0; j < children.getLength(); j++) {
            Node verificationNode = children.item(j);
            // Every AdVerifications block in one extension is read, and their entries are joined
            // in document order.
            if (!"AdVerifications".equals(verificationNode.getNodeName())) {
                continue;
            }
            NodeList verificationChildren = verificationNode.getChildNodes();
            for (int k = 0; k < verificationChildren.getLength(); k++) {
                AdVerification item = parseVerification(verificationChildren.item(k));
                if (item != null) {
                    verifications.add(item);
                }
            }
        }
        return verifications;
    }

    /**
     * Parses <Verification> in <AdVerifications>
     */
    public static AdVerification parseVerification(Node verificationItem) {
        if (!"Verification".equals(verificationItem.getNodeName())) {
            return null;
        }
        Node vendor = verificationItem.getAttributes().getNamedItem("vendor");
        // A Verification without a vendor attribute is dropped along with its trackers, so its
        // not-executed URLs are never reached.
        if (vendor == null) {
            return null;
        }
        List<AdVerification.JavaScriptResource> jsItems = new ArrayList<>();
        List<AdVerification.TrackingEvent> trackingEvents = new ArrayList<>();
        List<String> verificationParams = new ArrayList<>();
        List<AdVerificationErrorReason> errorReasons = new ArrayList<>();
        NodeList items = verificationItem.getChildNodes();
        for (int l = 0; l < items.getLength(); l++) {
            Node item = items.item(l);
            switch (item.getNodeName()) {
                case "JavaScriptResource":
                    AdVerification.JavaScriptResource js = parseJavaScriptResource(item);
                    if (js != null) {
                        // A resource missing apiFramework or text is dropped without an error
                        // reason, while one with another framework records NOT_SUPPORTED; for
                        // example, a Verification whose only resource uses another framework ends
                        // with no resources and one error reason.
                        if (VerificationVendor.OMID.value.equals(js.apiFramework)) {
                            jsItems.add(js);
                        } else {
                            errorReasons.add(AdVerificationErrorReason.NOT_SUPPORTED);
                        }
                    }
                    break;
                case "TrackingEvents":
                    NodeList events = item.getChildNodes();
                    for (int m = 0; m < events.getLength(); m++) {
                        AdVerification.TrackingEvent event = parseTrackingEvent(events.item(m));
                        if (event != null) {
                            trackingEvents.add(event);
                        }
                    }
                    break;
                case "VerificationParameters":
                    if (item.hasChildNodes()) {
                        // Only the first child's value is taken; two VerificationParameters
                        // elements give two entries, which createScriptResource rejects.
                        verificationParams.add(item.getFirstChild().getNodeValue());
                    }
                    break;
            }
        }

        return new AdVerification(
                vendor.getNodeValue(), jsItems, trackingEvents, verificationParams, errorReasons);
    }

    /**
     * Parses <JavaScriptResource>
     */
    public static AdVerification.JavaScriptResource parseJavaScriptResource(Node item) {
        NamedNodeMap attributes = item.getAttributes();
        // apiFramework := required
        Node apiFramework = attributes.getNamedItem("apiFramework");
        if (apiFramework == null) {
            return null;
        }
        // browserOptional := optional
        Node browserOptional = attributes.getNamedItem("browserOptional");
        // value := required
        String value = item.getTextContent();
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        URL url;
        try {
            // A malformed URL throws IllegalStateException, which propagates out of parse and out
            // of createSession.
            url = new URL(value.trim());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        return new AdVerification.JavaScriptResource(apiFramework.getNodeValue(),
                browserOptional != null ? Boolean.valueOf(browserOptional.getNodeValue()) : null,
                url);
    }

    /**
     * Parses <Tracking>
     */
    public static AdVerification.TrackingEvent parseTrackingEvent(Node item) {
        if (!item.getNodeName().equals("Tracking")) {
            return null;
        }
        Node event = item.getAttributes().getNamedItem("event");
        if (event == null) {
            return null;
        }
        // An empty Tracking element yields an empty-string URL rather than null, and
        // getTrackingUrls still returns it.
        Node url = item.getFirstChild();
        return new AdVerification.TrackingEvent(event.getNodeValue(), url != null ? url.getNodeValue() : "");
    }
}
