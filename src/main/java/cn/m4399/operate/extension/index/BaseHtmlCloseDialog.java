package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.ViewGroup;

import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A web page dialog over the game with a navigation bar ({@code m4399_ope_id_ll_container}) that
 * can close it or go back to the game.
 */
public class BaseHtmlCloseDialog extends HtmlDialog {

    /**
     * @param cancelOnTouchOutside Whether a tap outside the page closes it.
     * @param navigationType       HtmlDialog's: 0 for the navigation bar above the page.
     */
    public BaseHtmlCloseDialog(Activity activity, boolean cancelOnTouchOutside, String url, int navigationType) {
        // Cancelable, so back closes the page. A tap outside is set apart below.
        super(activity, url, navigationType, new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.layout("m4399_ope_uc_close_dialog"))
                .setTheme(ResourceHelper.style("m4399.Operate.UserCenterDialog.Theme"))
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable(true));
        // backToGame needs the owner activity to send its broadcast.
        setOwnerActivity(activity);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    @Override
    protected void initData() {
        super.initData();
        // Runs after HtmlDialog's own set-up, so subclasses see the page already loading.
        initContent();
    }

    /**
     * Set up the navigation bar and the rest of the content, once the page is loading.
     */
    protected void initContent() {
    }

    /**
     * Close the page.
     */
    protected void closeDialog() {
        dismiss();
    }

    /**
     * Close the SDK's pages, this one too, so the game is in front.
     */
    protected void backToGame() {
        if (getOwnerActivity() != null) {
            // Without an owner activity no broadcast goes out. This dialog still closes.
            BackGameHelper.backToGame(getOwnerActivity());
        }
        dismiss();
    }
}
