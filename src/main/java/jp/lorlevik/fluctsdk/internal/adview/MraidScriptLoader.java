/*
 * Reads the bundled MRAID script from a raw resource and injects a JSON string into it, for the ad
 * HTML.
 */
package jp.lorlevik.fluctsdk.internal.adview;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

import jp.lorlevik.fluctsdk.R;

public class MraidScriptLoader {

    public final Context context;

    public MraidScriptLoader(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public String loadDefault() {
        return load("{}");
    }

    /**
     * Reads the resource again on each call, one byte at a time into a memory buffer, and decodes
     * it as UTF-8. It then replaces every %@ placeholder with json, and any I/O failure becomes an
     * unchecked RuntimeException.
     */
    @NonNull
    public String load(@NonNull String json) {
        final String script;

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedInputStream in = new BufferedInputStream(
                    context.getResources().openRawResource(R.raw.fluctsdk_mraid));
            try {
                int b = in.read();
                while (b != -1) {
                    out.write((byte) b);
                    b = in.read();
                }
            } finally {
                in.close();
            }
            script = out.toString("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return script.replace("%@", json);
    }
}
