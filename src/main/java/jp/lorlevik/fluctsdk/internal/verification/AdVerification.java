package jp.lorlevik.fluctsdk.internal.verification;

import com.iab.omid.library.fyber.adsession.VerificationScriptResource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.omsdk.AdVerificationErrorReason;

/**
 * Internal usage domain object for media verification.
 */
public class AdVerification {
    private final String vendor;
    private final List<JavaScriptResource> javaScriptResources;
    private final List<TrackingEvent> trackingEvents;
    private final List<String> verificationParams;
    private final List<AdVerificationErrorReason> errorReasons;

    /**
     * Creates an instance
     *
     * @param vendor vendor name
     * @param javaScriptResources A list of item in <JavaScriptResource>
     * @param trackingEvents A list of item in <TrackingEvent>
     * @param verificationParams A list of item in <VerificationParameters>
     * @param errorReasons A list of errors on parsing <AdVerification>
     */
    public AdVerification(
            String vendor,
            List<JavaScriptResource> javaScriptResources,
            List<TrackingEvent> trackingEvents,
            List<String> verificationParams,
            List<AdVerificationErrorReason> errorReasons) {
        this.vendor = vendor;
        this.javaScriptResources = javaScriptResources;
        this.trackingEvents = trackingEvents;
        this.verificationParams = verificationParams;
        this.errorReasons = errorReasons;
    }

    /**
     * Creates a {@link VerificationScriptResource}.
     *
     * @param factory Factory to inject the creation process. See also {@link ScriptResourceFactory}
     * @return {@link VerificationScriptResource}
     */
    public VerificationScriptResource createScriptResource(ScriptResourceFactory factory) {
        if (!isSingleResource()) {
            throw new IllegalArgumentException("<JavascriptResource/> must declare as a single item.");
        }

        if (verificationParams.size() == 1) {
            return factory.createWithParameters(vendor, javaScriptResources.get(0).url, verificationParams.get(0));
        }
        if (verificationParams.size() != 0) {
            throw new IllegalArgumentException("<VerificationParameters/> must declare as a single-item or nothing.");
        }
        return factory.createWithoutParameters(javaScriptResources.get(0).url);
    }

    /**
     * Get first error reason.
     *
     * @return Parse error reason
     */
    public AdVerificationErrorReason getErrorReason() {
        return errorReasons.get(0);
    }

    /**
     * Returns true when there is a single <JavaScriptResource>.
     *
     * @return true when there is only one <JavaScriptResource> item
     */
    public boolean isSingleResource() {
        return javaScriptResources.size() == 1;
    }

    /**
     * Returns if this {@link AdVerification} has some parse errors.
     *
     * @return true when there is one or more errors on parsing {@link AdVerification}
     */
    public boolean hasErrorReasons() {
        return errorReasons.size() > 0;
    }

    /**
     * Creates a {@link VerificationScriptResource}.
     *
     * @return {@link VerificationScriptResource}
     */
    public VerificationScriptResource createVerificationScriptResource() {
        return createScriptResource(new ScriptResourceFactory() {
            @Override
            public VerificationScriptResource createWithParameters(
                    String vendorKey, URL resourceUrl, String parameters) {
                return VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        vendorKey, resourceUrl, parameters);
            }

            @Override
            public VerificationScriptResource createWithoutParameters(URL resourceUrl) {
                return VerificationScriptResource.createVerificationScriptResourceWithoutParameters(resourceUrl);
            }
        });
    }

    /**
     * Get tracking URLs defined as <Tracking event="verificationNotExecuted">.
     *
     * @return Tracking URLs
     */
    public List<String> getNotExecutedTrackers() {
        return getTrackingUrls("verificationNotExecuted");
    }

    /**
     * Get tracking URLs of the event.
     *
     * @param event A type of tracking event (eg. "verificationNotExecuted")
     *
     * @return Tracking URLs
     */
    public final List<String> getTrackingUrls(String event) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < trackingEvents.size(); i++) {
            TrackingEvent trackingEvent = trackingEvents.get(i);
            if (event.equals(trackingEvent.event)) {
                urls.add(trackingEvent.url);
            }
        }
        return urls;
    }

    /**
     * An inner domain object to parse node item in <Tracking>
     */
    public static class TrackingEvent {
        public final String event;
        public final String url;

        public TrackingEvent(String event, String url) {
            this.event = event;
            this.url = url;
        }
    }

    /**
     * An inner domain object to parse node item in <JavaScriptResource>
     */
    public static class JavaScriptResource {
        public final String apiFramework;
        public final Boolean browserOptional;
        public final URL url;

        public JavaScriptResource(String apiFramework, Boolean browserOptional, URL url) {
            this.apiFramework = apiFramework;
            this.browserOptional = browserOptional;
            this.url = url;
        }
    }

    /**
     * Factory to inject creation process of {@link VerificationScriptResource}.
     */
    public interface ScriptResourceFactory {
        VerificationScriptResource createWithParameters(String vendorKey, URL resourceUrl, String parameters);
        VerificationScriptResource createWithoutParameters(URL resourceUrl);
    }
}
