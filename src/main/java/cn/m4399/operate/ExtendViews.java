package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Extra views a login screen shows in its extension container.
 */
public final class ExtendViews {

    private ExtendViews() {
    }

    /**
     * Inflate each of {@code layouts} into {@code container}; the container is hidden when there
     * are none.
     */
    public static void attach(ViewGroup container, int[] layouts) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // attachToRoot is true, so each layout is added to the container in array order, after any
        // children already there.
        for (int layout : layouts) {
            inflater.inflate(layout, container, true);
        }
        // An empty array hides the container; layouts must not be null, or the loop throws first.
        container.setVisibility(layouts.length == 0 ? View.GONE : View.VISIBLE);
    }
}
