/*
 * Reads one raw resource fully into memory, decodes it as UTF-8, and reports either a Success with
 * the text or a Failure with the exception to the listener. Loading is synchronous: load blocks
 * the calling thread and calls the listener before returning.
 */
package jp.lorlevik.fluctsdk.internal.resource;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a raw resource as UTF-8 text and hands the result to its listener.
 */
public class RawResourceLoader {

    public interface Listener {
        void onResult(Result result);
    }

    public abstract static class Result {
        public static class Success extends Result {
            public final String content;

            public Success(String content) {
                this.content = content;
            }
        }

        public static class Failure extends Result {
            public final Exception error;

            public Failure(Exception error) {
                this.error = error;
            }
        }
    }

    private final Context context;
    private final int rawResId;
    private final Listener listener;

    public RawResourceLoader(Context context, int rawResId, Listener listener) {
        this.context = context;
        this.rawResId = rawResId;
        this.listener = listener;
    }

    public void load() {
        Result result;
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            result = new Result.Success(out.toString("UTF-8"));
        } catch (Exception e) {
            result = new Result.Failure(e);
        }
        listener.onResult(result);
    }
}
