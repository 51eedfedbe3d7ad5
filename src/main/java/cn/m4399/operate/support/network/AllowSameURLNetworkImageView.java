package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A {@link NetworkImageView} whose URL can be forgotten, so the same URL loads again.
 */
public class AllowSameURLNetworkImageView extends NetworkImageView {

    public AllowSameURLNetworkImageView(Context context) {
        super(context);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forget the URL: the next load of the same URL fetches it again, and a load still under way
     * is dropped. The picture shown stays.
     */
    public void reset() {
        // Call it before setting the same URL again when the picture must be fetched anew.
        release();
    }
}
