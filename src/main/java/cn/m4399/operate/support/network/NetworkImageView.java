package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows the picture at a URL. Setting the URL it already shows or loads does
 * nothing, so list rows can set it on every bind.
 */
public class NetworkImageView extends ImageView {

    private String url;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Show the picture at {@code url}; null or empty clears the view.
     */
    public void setImageUrl(String url) {
        // Only one attempt is made; more attempts need NetworkImageLoader.create with a larger
        // count.
        NetworkImageLoader.create(1).url(url).into(this);
    }

    /**
     * Take {@code next} as this view's URL. False when there is nothing to fetch: the same URL,
     * or an empty one (which clears the view).
     */
    boolean claim(String next) {
        // A null URL never matches, so it always clears the view.
        if (next != null && next.equals(url)) {
            return false;
        }
        url = next;
        // Cleared at once so a reused view does not keep the previous URL's picture while the new
        // one loads.
        setImageDrawable(null);
        return next != null && !next.isEmpty();
    }

    boolean isBoundTo(String target) {
        // Callers pass a URL that claim accepted, so target is non-null here.
        return target.equals(url);
    }

    /**
     * Forget the URL, so the same one loads again; the picture shown stays.
     */
    void release() {
        url = null;
    }
}
