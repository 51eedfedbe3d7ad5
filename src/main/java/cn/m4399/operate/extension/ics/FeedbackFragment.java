/*
 * Shows a full-screen web page for filing a complaint and closes its host activity once the page
 * reports a successful submission. open() fetches the entry's title and URL asynchronously, then
 * starts this fragment in OperateActivity with the SDK version appended to the URL. onViewCreated
 * registers the JS success handler and builds the nav bar. The nav bar's two tools open customer
 * service or leave for the game, and leaving closes the corner pages before finishing this
 * activity.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.CornerPages;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtil;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavBar;

public class FeedbackFragment extends HtmlFullScreenFragment {

    /**
     * Load the complaint entry and open its page with the SDK version in its query, over the
     * corner pages; a failed load toasts why.
     */
    public static void open(final Activity activity) {
        // The callback runs only after the entry loader answers, so nothing is started if the load
        // fails.
        IcsEntryLoader.load(activity, "complaintAdd", new ResultCallback<IcsEntryLoader.Entry>() {
            @Override
            public void onResult(AlResult<IcsEntryLoader.Entry> result) {
                // On failure the loader's message is shown and no page is opened.
                if (!result.success()) {
                    ToastUtil.show(result.message());
                    return;
                }
                // setTargetClass names this class as the fragment to show, so the page gets the JS
                // handler and nav bar set up in onViewCreated.
                HtmlFragment.newBuilder().setTargetClass(FeedbackFragment.class).setTitle(result.data().title)
                        .setEntryUrl(UrlUtils.appendQuery(result.data().url, "sdk_version=" + AppConfigs.sdkVersion()))
                        .start(activity, OperateActivity.class);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The page reaches this handler under the name CommitComplaintsSuccess, and its success
        // callback finishes the hosting activity.
        ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
        // The listener is set after the interface is registered, so a success call that comes in
        // before setListener has run finds no listener yet.
        webView.addJsInterface(jsHandler, "CommitComplaintsSuccess");
        jsHandler.setListener(new ComplaintsJSHandler.Listener() {
            @Override
            public void onSuccess() {
                FeedbackFragment.this.finishActivity();
            }
        });
        // The nav bar is bound to the m4399_navigation_bar view, so the fragment's layout must
        // contain a view with that id.
        new NavBar(findView(ResourceHelper.id("m4399_navigation_bar")))
                .onBack(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The back arrow goes back as the system back key does, through the
                        // fragment's own back handling.
                        goBack();
                    }
                })
                .title(getTitle())
                .tools(ResourceHelper.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavBar.Tool(ResourceHelper.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The fully qualified name is needed because that class
                                        // has the same simple name as this one.
                                        cn.m4399.operate.component.FeedbackFragment.openCustomerService(getActivity());
                                    }
                                }),
                        new NavBar.Tool(ResourceHelper.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        exitToGame();
                                    }
                                }));
    }

    /**
     * Returns silently when the activity is null or no longer alive, so a click that lands after
     * the fragment is detached does nothing.
     */
    private void exitToGame() {
        FragmentActivity activity = getActivity();
        if (!Activities.isAlive(activity)) {
            return;
        }
        // The corner pages are closed with the still-live activity before finish() runs, so both
        // they and this host go away together.
        CornerPages.close(activity);
        activity.finish();
    }
}
