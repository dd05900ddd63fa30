package jp.lorlevik.fluctsdk;

/**
 * The most mature ad content that a request accepts; the label is what the ad request sends.
 */
public enum MaxAdContentRating {
    LESS_THAN_THIRTEEN("lt13"),
    LESS_THAN_FIFTEEN("lt15"),
    FOR_EVERYONE("all");

    public final String label;

    MaxAdContentRating(String label) {
        this.label = label;
    }
}
