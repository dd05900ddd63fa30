/*
 * Holds request targeting (publisher-provided id, year of birth, gender and the child-protection
 * values) and moves it through a Parcel. writeToParcel and the Parcel constructor must agree field
 * by field: two strings, then gender as an ordinal, the two flags as 0 or 1, and the content
 * rating as an ordinal, with -1 for a null enum. getChildDirectedConfigs copies the three
 * child-protection values into a new ChildDirectedConfigs.
 */
package jp.lorlevik.fluctsdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * Targeting of an ad request. The mediation adapters read it from the host's extras Bundle (key
 * "targeting"), so it is Parcelable.
 */
public class LorlevikAdRequestTargeting implements Parcelable {

    public enum LorlevikGender {
        MALE("m"),
        FEMALE("f"),
        UNKNOWN("u");

        /**
         * Short code for each gender: "m", "f" or "u".
         */
        public final String val;

        LorlevikGender(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }
    }

    @Nullable
    private String publisherProvidedId;
    @Nullable
    private String yob;
    @Nullable
    private LorlevikGender gender;
    private boolean childDirectedTreatmentRequired;
    private boolean underAgeOfConsent;
    @Nullable
    private MaxAdContentRating maxAdContentRating;

    public LorlevikAdRequestTargeting() {
    }

    protected LorlevikAdRequestTargeting(Parcel in) {
        publisherProvidedId = in.readString();
        yob = in.readString();
        int g = in.readInt();
        // -1 means no gender, and any other value is an ordinal, so writer and reader must share
        // the same order of enum constants.
        gender = g < 0 ? null : LorlevikGender.values()[g];
        // Any non-zero int reads as true, and writeToParcel writes only 0 or 1.
        childDirectedTreatmentRequired = in.readInt() != 0;
        underAgeOfConsent = in.readInt() != 0;
        int r = in.readInt();
        // Uses the same -1 convention as gender.
        maxAdContentRating = r < 0 ? null : MaxAdContentRating.values()[r];
    }

    public static final Creator<LorlevikAdRequestTargeting> CREATOR = new Creator<LorlevikAdRequestTargeting>() {
        @Override
        public LorlevikAdRequestTargeting createFromParcel(Parcel in) {
            return new LorlevikAdRequestTargeting(in);
        }

        @Override
        public LorlevikAdRequestTargeting[] newArray(int size) {
            return new LorlevikAdRequestTargeting[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(publisherProvidedId);
        dest.writeString(yob);
        dest.writeInt(gender == null ? -1 : gender.ordinal());
        dest.writeInt(childDirectedTreatmentRequired ? 1 : 0);
        dest.writeInt(underAgeOfConsent ? 1 : 0);
        dest.writeInt(maxAdContentRating == null ? -1 : maxAdContentRating.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** True when any of year of birth, gender or publisher-provided id is set. */
    public static boolean isTargetingInfoDefined(LorlevikAdRequestTargeting targeting) {
        // Child-protection flags and the content rating do not count here. A null argument throws
        // NullPointerException.
        return targeting.yob != null || targeting.gender != null || targeting.publisherProvidedId != null;
    }

    @Nullable
    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    @Nullable
    public String getYOB() {
        return yob;
    }

    @Nullable
    public LorlevikGender getGender() {
        return gender;
    }

    public boolean isChildDirectedTreatmentRequired() {
        return childDirectedTreatmentRequired;
    }

    public void setIsChildDirectedTreatmentRequired(boolean childDirectedTreatmentRequired) {
        this.childDirectedTreatmentRequired = childDirectedTreatmentRequired;
    }

    public boolean isUnderAgeOfConsent() {
        return underAgeOfConsent;
    }

    public void setIsUnderAgeOfConsent(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public void setMaxAdContentRating(@Nullable MaxAdContentRating maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    public ChildDirectedConfigs getChildDirectedConfigs() {
        // Returns a new object on each call with the values of that moment, so later setter calls
        // leave it unchanged.
        return new ChildDirectedConfigs(childDirectedTreatmentRequired, underAgeOfConsent, maxAdContentRating);
    }
}
