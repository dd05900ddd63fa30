package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

/**
 * The child-protection part of a request's targeting: COPPA (child-directed treatment), GDPR (under
 * the age of consent) and the most mature content accepted.
 */
public class ChildDirectedConfigs {
    public final boolean childDirectedTreatmentRequired;
    public final boolean underAgeOfConsent;
    @Nullable
    public final MaxAdContentRating maxAdContentRating;

    public ChildDirectedConfigs(boolean childDirectedTreatmentRequired, boolean underAgeOfConsent,
                                @Nullable MaxAdContentRating maxAdContentRating) {
        this.childDirectedTreatmentRequired = childDirectedTreatmentRequired;
        this.underAgeOfConsent = underAgeOfConsent;
        this.maxAdContentRating = maxAdContentRating;
    }

    /** A user is treated as a child when either COPPA or GDPR says so. */
    public static boolean isChildForCOPPAOrGDPR(@Nullable ChildDirectedConfigs configs) {
        return configs != null && (configs.childDirectedTreatmentRequired || configs.underAgeOfConsent);
    }

    @Nullable
    public static MaxAdContentRating getRequiredMaxAdContentRating(@Nullable ChildDirectedConfigs configs) {
        return configs == null ? null : configs.maxAdContentRating;
    }
}
