/*
 * Maps supported ad API frameworks to numeric codes and turns a list of them into a sorted,
 * de-duplicated, comma-joined string.
 */
package jp.lorlevik.fluctsdk.internal;

import java.util.SortedSet;
import java.util.TreeSet;

import jp.lorlevik.fluctsdk.LorlevikUtils;

public enum ApiFramework {
    MRAID2(5),
    MRAID3(6),
    OMID1(7);
    public final int value;

    ApiFramework(int value) {
        this.value = value;
    }

    public static String joinValues(ApiFramework... fwList) {
        return LorlevikUtils.join(",", toSortedValues(fwList));
    }

    public static SortedSet<String> toSortedValues(ApiFramework... fwList) {
        // A TreeSet of strings drops duplicates and sorts lexically. OMID1, MRAID2, OMID1 yields 5
        // then 7, but a code of 10 would sort before 5.
        SortedSet<String> values = new TreeSet<>();

        for (ApiFramework fw : fwList) {
            values.add(fw.getValueString());
        }

        return values;
    }

    public String getValueString() {
        return String.valueOf(this.value);
    }
}
