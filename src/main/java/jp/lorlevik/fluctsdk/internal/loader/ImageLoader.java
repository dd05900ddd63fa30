/*
 * Fetches a bitmap into a caller-supplied LruCache keyed by URL and reports through an
 * ImageCallback; on success the callback receives the cache, not the bitmap, and reads the image
 * by URL. A cache hit answers at once on the calling thread. A miss starts one ImageDownloadTask,
 * which downloads and decodes in the background and reports on post-execute. The loader tracks
 * only its latest task in the task field, which cancel stops.
 */
package jp.lorlevik.fluctsdk.internal.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.lorlevik.fluctsdk.shared.logevent.LorlevikAsyncTask;

public class ImageLoader {
    public ImageLoader.ImageDownloadTask task;

    public ImageLoader() {
    }

    public void load(String url, LruCache<String, Bitmap> cache, ImageLoader.ImageCallback callback) {
        // A hit calls onSuccess synchronously, before load returns, and starts no task.
        Bitmap cachedBitmap = cache.get(url);
        if (cachedBitmap != null) {
            callback.onSuccess(cache);
        } else {
            this.task = new ImageLoader.ImageDownloadTask(cache, new ImageLoader.ImageCallback() {
                @Override
                public void onSuccess(LruCache<String, Bitmap> cache) {
                    // Clears task only if it still points at the download that is finishing; if a
                    // later load has replaced task, the newer download stays tracked and
                    // cancellable.
                    if (task != null && task.callback == this) {
                        task = null;
                    }
                    callback.onSuccess(cache);
                }

                @Override
                public void onFailure(Exception e) {
                    if (task != null && task.callback == this) {
                        task = null;
                    }
                    callback.onFailure(e);
                }
            });
            // A new miss replaces task; any earlier download keeps running untracked and still
            // reports to its own callback.
            this.task.execute(new String[]{url});
        }

    }

    public void cancel() {
        // Setting task to null means a later callback from this download finds no match and leaves
        // task alone.
        if (this.task != null) {
            this.task.cancel(true);
            this.task = null;
        }

    }

    public static class ImageDownloadTask extends LorlevikAsyncTask<String, Void, Exception> {
        public final LruCache<String, Bitmap> cache;
        public final ImageLoader.ImageCallback callback;

        public ImageDownloadTask(LruCache<String, Bitmap> cache, ImageLoader.ImageCallback callback) {
            super(Feature.IMAGE_DOWNLOAD);
            this.cache = cache;
            this.callback = callback;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Exception doInBackground(String... strings) {
            String url = strings[0];
            HttpURLConnection conn = null;

            try {
                URL url1 = new URL(url);
                conn = (HttpURLConnection) url1.openConnection();
                int responseCode = conn.getResponseCode();
                // Any 2xx status is accepted, for example 200 or 204; any other status returns
                // INVALID_HTTP_STATUS without reading the body.
                if (200 <= responseCode && responseCode < 300) {
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    // A body that BitmapFactory cannot decode gives a null bitmap, which is
                    // reported as CACHE_FAILURE, and nothing is cached.
                    if (bitmap == null) {
                        return new ImageException(ImageException.Reason.CACHE_FAILURE);
                    }

                    this.cache.put(url, bitmap);
                    is.close();
                    return null;
                }

                return new ImageException(ImageException.Reason.INVALID_HTTP_STATUS);
            } catch (Exception e) {
                // Failures are returned rather than thrown, so onPostExecute receives them as its
                // result; a null result means the bitmap was cached.
                return e;
            } finally {
                // The connection is released on every path, including the early returns.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        public void onPostExecute(Exception exception) {
            if (exception != null) {
                this.callback.onFailure(exception);
            } else {
                this.callback.onSuccess(this.cache);
            }

        }

        @Override
        public void onCancelled() {
        }
    }

    public interface ImageCallback {
        void onSuccess(LruCache<String, Bitmap> cache);

        void onFailure(Exception e);
    }

    /**
     * Failure that carries a Reason for the two outcomes that throw nothing: a non-2xx status or a
     * body that cannot be decoded.
     */
    public static class ImageException extends Exception {
        public final Reason reason;

        public ImageException(Reason reason) {
            this.reason = reason;
        }

        public enum Reason {
            INVALID_HTTP_STATUS,
            CACHE_FAILURE;

            private Reason() {
            }
        }
    }
}
