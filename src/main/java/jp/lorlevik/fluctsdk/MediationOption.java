package jp.lorlevik.fluctsdk;

/**
 * The mediation platform that runs this SDK, and its version.
 */
public class MediationOption {
    public enum MediationPlatform {
        GOOGLE_MOBILE_ADS
    }

    public final MediationPlatform platform;
    public final String version;

    public MediationOption(MediationPlatform platform, String version) {
        this.platform = platform;
        this.version = version;
    }
}
