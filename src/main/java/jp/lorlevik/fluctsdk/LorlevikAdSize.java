/*
 * Lists the three banner sizes, each with a width-by-height id and its size in dp, and maps an id
 * back to its size.
 */
package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

/**
 * Banner sizes in dp, by the id that a layout gives as adSize.
 */
public enum LorlevikAdSize {
    BANNER("320x50", 320, 50),
    LARGE_BANNER("320x100", 320, 100),
    RECTANGLE("300x250", 300, 250);

    public final String id;
    public final int widthInDp;
    public final int heightInDp;

    LorlevikAdSize(String id, int widthInDp, int heightInDp) {
        this.id = id;
        this.widthInDp = widthInDp;
        this.heightInDp = heightInDp;
    }

    /**
     * Linear search by id. For example, "320x100" gives LARGE_BANNER, while an unknown id such as
     * "728x90", or null, gives null.
     */
    @Nullable
    public static LorlevikAdSize fromId(String id) {
        for (LorlevikAdSize size : values()) {
            if (size.id.equals(id)) {
                return size;
            }
        }
        return null;
    }
}
