/*
 * Base for full-screen dialogs. It fixes the platform full-screen theme, the shared layout, full
 * width and non-cancelable, then in initData hides the system bars, lets the subclass fill the
 * container and routes the back button to onBackClick.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.m4399.operate.extension.index.IndexDialogHelper;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.app.AbsDialog;

public abstract class FullscreenDialog extends AbsDialog {

    public FullscreenDialog(Context context) {
        super(
                context,
                new DialogBuilder().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .setLayout(ResourceHelper.layoutId("m4399_ope_fullscreen_dialog"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable(false)
        );
    }

    /**
     * Subclasses add their views to the frame container here, once per initData.
     */
    protected abstract void attachContent(FrameLayout parent);

    protected abstract void onBackClick();

    @Override
    protected void initViews() {
    }

    @Override
    protected final void initData() {
        // initData is final, so every subclass gets the same order: bars hidden, content attached,
        // then the back button raised above whatever attachContent added.
        IndexDialogHelper.hideSystemBars(getWindow());

        FrameLayout container = (FrameLayout) findViewById(ResourceHelper.viewId("m4399_ope_id_fl_container"));
        attachContent(container);

        ImageButton back = (ImageButton) findViewById(ResourceHelper.viewId("m4399_ope_id_ibtn_back"));
        back.bringToFront();
        back.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackClick();
                    }
                }
        );
    }
}
