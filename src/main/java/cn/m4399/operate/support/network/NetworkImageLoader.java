package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Loads a picture from a URL into a {@link NetworkImageView} through {@link HttpClient}, so the
 * {@value HttpClient#SERVER_PROPERTY} setting applies. The bytes are fetched and decoded off the
 * main thread; listeners and the error callback run on the main thread. A load whose view has
 * meanwhile moved to another URL, or was reset, is dropped.
 */
public final class NetworkImageLoader {

    /**
     * Sees the loaded picture before it is shown, and may replace it.
     */
    public interface ImageLoadListener {
        /**
         * @param drawable The loaded picture.
         * @return The drawable to show, or null to keep the one given.
         */
        Drawable transform(BitmapDrawable drawable);
    }

    private final int attempts;
    private String url;
    private ImageLoadListener[] listeners = new ImageLoadListener[0];
    private ResultCallback<Void> onError;

    private NetworkImageLoader(int attempts) {
        // A count of zero or below still fetches once, because the loop below would otherwise
        // never run.
        this.attempts = Math.max(1, attempts);
    }

    /**
     * A new loader.
     *
     * @param attempts How many times a fetch is tried when the network fails (at least once).
     */
    public static NetworkImageLoader create(int attempts) {
        return new NetworkImageLoader(attempts);
    }

    /**
     * The picture's URL.
     */
    public NetworkImageLoader url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Listeners called in turn with the loaded picture; the last drawable one returns is shown.
     */
    public NetworkImageLoader listeners(ImageLoadListener... listeners) {
        this.listeners = listeners == null ? new ImageLoadListener[0] : listeners;
        return this;
    }

    /**
     * Called with a failed result when the picture cannot be fetched or decoded.
     */
    public NetworkImageLoader onError(ResultCallback<Void> callback) {
        this.onError = callback;
        return this;
    }

    /**
     * Load the picture into the view. Nothing is fetched when the view already shows or loads
     * this URL; an empty URL clears the view.
     */
    public void into(final NetworkImageView view) {
        // Read once before the background work starts. A later url(...) call on this loader then
        // cannot change which URL this load checks against the view.
        final String target = url;
        if (!view.claim(target)) {
            return;
        }
        HttpClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                int code = AlResult.NETWORK_ERROR_PARSE_RESPONSE;
                for (int i = 0; i < attempts; i++) {
                    try {
                        byte[] body = HttpClient.getInstance().url(target).perform().getBody();
                        bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                        // Reset after a fetch succeeds, so a body that does not decode reports a
                        // parse failure rather than an earlier attempt's network code.
                        code = AlResult.NETWORK_ERROR_PARSE_RESPONSE;
                        // Only network failures are retried. Bytes that do not decode end the loop
                        // with a null bitmap.
                        break;
                    } catch (HttpClient.Failure e) {
                        code = e.code;
                    }
                }
                final Bitmap loaded = bitmap;
                final int failure = code;
                HttpClient.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been given another URL or cleared during the fetch.
                        // Showing this result would then overwrite the newer one.
                        if (!view.isBoundTo(target)) {
                            return;
                        }
                        if (loaded != null) {
                            show(view, loaded);
                        } else {
                            // Forgetting the URL lets the same URL be set again to retry, instead
                            // of being ignored by claim.
                            view.release();
                            if (onError != null) {
                                // The code is the last attempt's failure.
                                onError.onResult(HttpClient.<Void>failure(failure, null));
                            }
                        }
                    }
                });
            }
        });
    }

    private void show(NetworkImageView view, Bitmap bitmap) {
        BitmapDrawable picture = new BitmapDrawable(view.getResources(), bitmap);
        Drawable shown = picture;
        // Each listener gets the original picture, not the previous listener's result. Only the
        // last non-null return is kept.
        for (ImageLoadListener listener : listeners) {
            Drawable d = listener.transform(picture);
            if (d != null) {
                shown = d;
            }
        }
        view.setImageDrawable(shown);
    }
}
