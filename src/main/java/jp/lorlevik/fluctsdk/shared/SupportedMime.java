package jp.lorlevik.fluctsdk.shared;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikUtils;

/**
 * Video types that the SDK's player plays; requests send them as "mimes".
 */
public enum SupportedMime {
    MP4("video/mp4"),
    WEBM("video/webm"),
    THREE_GPP("video/3gpp");

    public final String mime;

    SupportedMime(String mime) {
        this.mime = mime;
    }

    public static String getDlvParam() {
        List<String> mimes = new ArrayList<>();
        for (SupportedMime m : values()) {
            mimes.add(m.mime);
        }
        return LorlevikUtils.join(",", mimes);
    }
}
