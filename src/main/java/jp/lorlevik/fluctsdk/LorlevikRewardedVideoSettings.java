/*
 * Holds a rewarded video's settings, of which only testMode is chosen here; the second argument to
 * super is always false. The Builder is the public way to make one, since the constructor is
 * package-private, and the Parcelable parts let the settings travel through a Bundle.
 */
package jp.lorlevik.fluctsdk;

import android.os.Parcel;
import android.os.Parcelable;

import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;

/**
 * Settings of a rewarded video. The mediation adapters read them from the host's extras Bundle
 * (key "settings"), so they are Parcelable.
 */
public class LorlevikRewardedVideoSettings extends FullscreenVideoSettings implements Parcelable {

    LorlevikRewardedVideoSettings(boolean testMode) {
        super(testMode, false);
    }

    public static class Builder {
        private boolean testMode;

        public Builder testMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public LorlevikRewardedVideoSettings build() {
            return new LorlevikRewardedVideoSettings(testMode);
        }
    }

    public static final Creator<LorlevikRewardedVideoSettings> CREATOR = new Creator<LorlevikRewardedVideoSettings>() {
        @Override
        public LorlevikRewardedVideoSettings createFromParcel(Parcel in) {
            // Reads the single int that writeToParcel writes, so the two must stay in step; any
            // nonzero value means test mode.
            return new LorlevikRewardedVideoSettings(in.readInt() != 0);
        }

        @Override
        public LorlevikRewardedVideoSettings[] newArray(int size) {
            return new LorlevikRewardedVideoSettings[size];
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
