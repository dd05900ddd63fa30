package jp.lorlevik.fluctsdk.shared.adid;

import android.content.Context;

import jp.lorlevik.fluctsdk.internal.adid.AdIdFetchTask;

/**
 * Fetches the advertising ID off the main thread and hands the result to a callback on it.
 */
public class AdIdClient {

    public interface Callback {
        void onResult(Result result);
    }

    public abstract static class Result {
    }

    public static class Succeed extends Result {
        public final String adId;
        public final boolean isLmt;

        public Succeed(String adId, boolean isLmt) {
            this.adId = adId;
            this.isLmt = isLmt;
        }
    }

    public static class Failed extends Result {
        public final Exception error;

        public Failed(Exception error) {
            this.error = error;
        }
    }

    public void load(Context context, Callback callback) {
        new AdIdFetchTask(context, callback).execute();
    }
}
