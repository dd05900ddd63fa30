/*
 * Holds a video interstitial's settings, of which only testMode is chosen here; the second
 * argument to super is always false. The Builder is the public way to make one, since the
 * constructor is package-private, and the Parcelable parts let the settings travel through a
 * Bundle.
 */
package jp.lorlevik.fluctsdk;

import android.os.Parcel;
import android.os.Parcelable;

import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;

/**
 * Settings of a video interstitial. The mediation adapters read them from the host's extras Bundle
 * (key "settings"), so they are Parcelable.
 */
public class LorlevikVideoInterstitialSettings extends FullscreenVideoSettings implements Parcelable {

    LorlevikVideoInterstitialSettings(boolean testMode) {
        super(testMode, false);
    }

    public static class Builder {
        private boolean testMode;

        public Builder testMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public LorlevikVideoInterstitialSettings build() {
            return new LorlevikVideoInterstitialSettings(testMode);
        }
    }

    public static final Creator<LorlevikVideoInterstitialSettings> CREATOR = new Creator<LorlevikVideoInterstitialSettings>() {
        @Override
        public LorlevikVideoInterstitialSettings createFromParcel(Parcel in) {
            // Reads the single int that writeToParcel writes, so the two must stay in step; any
            // nonzero value means test mode.
            return new LorlevikVideoInterstitialSettings(in.readInt() != 0);
        }

        @Override
        public LorlevikVideoInterstitialSettings[] newArray(int size) {
            return new LorlevikVideoInterstitialSettings[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only testMode is written, as 1 or 0; the fixed false given to super is not parceled but
        // restored by the constructor.
        dest.writeInt(testMode ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
