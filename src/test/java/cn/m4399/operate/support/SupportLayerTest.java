/*
 * Checks the support layer under Robolectric, without the rest of the SDK. It covers
 * OperateActivity hosting an entry fragment and honouring that fragment's back interception, and
 * HtmlFragment loading its URL, routing callback URLs to a JsBridge and showing its error view. It
 * also covers ConfirmDialog wiring its texts and listener, and ResourceHelper's answers for dotted
 * and missing names. Pages are started as the SDK starts them: an ActivityBuilder launches from a
 * caller, and the intent captured on the caller's shadow is replayed into a new OperateActivity.
 * Each test first applies a page launch config with a full-screen theme.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.JsBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportLayerTest {

    @Before
    public void setUp() {
        AppConfig.apply(new AppConfig.PageLaunchBuilder(RuntimeEnvironment.getApplication())
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
    }

    /** A page that holds back while its argument asks it to. */
    public static class HoldingFragment extends AbsFragment {
        @Override
        protected int getLayoutId() {
            return ResourceHelper.layout("m4399_ope_support_activity");
        }

        @Override
        protected void initViews() {
        }

        /**
         * Read on every back press, so changing "hold" in the same Bundle changes what the next
         * press does.
         */
        @Override
        public boolean isInterceptingBack() {
            return getArguments().getBoolean("hold");
        }
    }

    /** A web page whose bridge takes the callback URLs. */
    public static class BridgedHtmlFragment extends HtmlFragment {
        /**
         * Static, so the test can read what the bridge received without a reference to the
         * fragment the activity built.
         */
        static String handled;

        @Override
        protected JsBridge[] getJsBridges() {
            return new JsBridge[]{new JsBridge() {
                @Override
                public boolean accept(String url) {
                    return url.startsWith("app://");
                }

                @Override
                public boolean handle(WebView view, String url) {
                    handled = url;
                    return true;
                }
            }};
        }
    }

    /**
     * start() only records the launch on the caller's shadow; the captured intent is then built
     * into a real OperateActivity through create, start and resume.
     */
    private OperateActivity launch(AbsActivity.ActivityBuilder builder, Activity caller) {
        builder.start();
        Intent started = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(OperateActivity.class, started).setup().get();
    }

    private Fragment entry(OperateActivity activity) {
        // Finds the fragment the activity placed in its container view.
        return activity.getSupportFragmentManager().findFragmentById(ResourceHelper.id("m4399_fragment_container"));
    }

    @Test
    public void operateActivityShowsEntryFragmentAndHonoursBackInterception() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle args = new Bundle();
        args.putBoolean("hold", true);
        OperateActivity activity = launch(AbsActivity.builder(caller, OperateActivity.class)
                .setEntryFragment(HoldingFragment.class).setArguments(args), caller);

        Fragment fragment = entry(activity);
        assertTrue(fragment instanceof HoldingFragment);
        assertTrue(fragment.getArguments().getBoolean("hold"));
        // While the fragment holds back, the press leaves the activity running; after "hold" is
        // cleared, the same press finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        fragment.getArguments().putBoolean("hold", false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void operateActivityWithoutEntryFragmentFinishes() {
        // An intent that names no entry fragment makes the activity finish during setup.
        Activity activity = Robolectric.buildActivity(OperateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OperateActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void htmlFragmentLoadsUrlShowsErrorAndRunsBridge() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The builder's arguments carry the entry URL and the title, and they reach the page like
        // any other arguments.
        Bundle args = HtmlFragment.newBuilder().setEntryUrl("https://m.api.example/page.html")
                .setTitle("T").build().getArguments();
        OperateActivity activity = launch(AbsActivity.builder(caller, OperateActivity.class)
                .setEntryFragment(BridgedHtmlFragment.class).setArguments(args), caller);
        // Idles the main looper so that work the page posts while starting has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        AlWebView alWebView = activity.findViewById(ResourceHelper.id("m4399_webview_parent"));
        WebView webView = alWebView.findViewById(ResourceHelper.id("m4399_native_webview"));
        assertEquals("https://m.api.example/page.html", shadowOf(webView).getLastLoadedUrl());
        TextView title = activity.findViewById(ResourceHelper.id("m4399_nav_title"));
        assertEquals("T", title.getText().toString());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "app://done"));
        assertEquals("app://done", BridgedHtmlFragment.handled);
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other/"));

        // A load error for the entry URL swaps the views: the error container becomes visible and
        // the web view parent becomes gone.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "down", "https://m.api.example/page.html");
        assertEquals(View.VISIBLE, activity.findViewById(ResourceHelper.id("m4399_webview_error_view_container")).getVisibility());
        assertEquals(View.GONE, alWebView.getVisibility());
    }

    @Test
    public void confirmDialogShowsTextsAndCallsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array, so the anonymous listener can store the button code it was called with.
        final int[] clicked = {0};
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .setTitle("标题")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicked[0] = which;
                    }
                }), "内容");
        dialog.show();

        assertEquals("标题", ((TextView) dialog.findViewById(ResourceHelper.id("m4399_id_tv_dialog_title"))).getText().toString());
        assertEquals("内容", ((TextView) dialog.findViewById(ResourceHelper.id("m4399_component_tv_message"))).getText().toString());
        // The view with the negative id shows the text given to setPositiveButton, and clicking it
        // calls that listener with BUTTON_NEGATIVE.
        TextView confirm = (TextView) dialog.findViewById(ResourceHelper.id("m4399_id_tv_negative"));
        assertEquals("确定", confirm.getText().toString());
        assertEquals("取消", ((TextView) dialog.findViewById(ResourceHelper.id("m4399_id_tv_positive"))).getText().toString());
        confirm.performClick();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, clicked[0]);
    }

    @Test
    public void resourceHelperResolvesDottedStylesAndMissesWithZero() {
        // A style name with dots still resolves to a nonzero id; a missing layout gives 0 and a
        // missing string gives an empty string, not an exception.
        assertNotEquals(0, ResourceHelper.styleId("m4399.Theme.Dialog.Base"));
        assertEquals(0, ResourceHelper.layout("m4399_no_such_layout"));
        assertEquals("", ResourceHelper.getString("m4399_no_such_string"));
    }
}
