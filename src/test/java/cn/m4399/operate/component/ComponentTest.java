/*
 * Robolectric tests for view and page components. They cover full-screen HTML pages hosted in
 * `OperateActivity`, closing a page through `BackGameHelper`, keeping the shown fragment across
 * recreation, the CDK input's paste tip, link taps in `AlignTextView`, the `DashLineView` path,
 * and `ViewHolderAdapter` binding. `setUp` applies an `AppConfig` with a full-screen theme and
 * builds a plain caller activity. Page tests build the `OperateActivity` from the intent the
 * caller started and idle the main looper before asserting.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.ViewHolderAdapter;
import cn.m4399.operate.extension.index.BackGameHelper;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComponentTest {

    private Activity caller;

    @Before
    public void setUp() {
        // Each test starts from this config, whose page theme is the no-title full-screen one.
        AppConfig.apply(new AppConfig.PageLaunchBuilder(RuntimeEnvironment.getApplication())
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private OperateActivity startedPage() {
        // The page is built from whatever the caller last started, so this fails if the caller
        // started nothing.
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // Idling the main looper runs posted work, such as fragment transactions and loads, before
        // the test reads the page.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static String loadedUrl(Activity page) {
        WebView webView = page.findViewById(ResourceHelper.id("m4399_native_webview"));
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void customerServicePageOpensFullScreenWithConfigInQuery() throws Exception {
        // Opening with a null URL and config starts no activity.
        new HtmlFullScreenFragment54().open(caller, null, null);
        assertNull(shadowOf(caller).getNextStartedActivity());

        // The config's keys become the query, so uid 7 turns the entry into `kf.html?uid=7`.
        new HtmlFullScreenFragment54().open(caller, "https://m.api.example/kf.html",
                new JSONObject().put("uid", "7"));
        OperateActivity page = startedPage();
        assertEquals("https://m.api.example/kf.html?uid=7", loadedUrl(page));
        // Full screen is checked by the hide-navigation bit in the decor view's system UI flags.
        assertNotEquals(0, page.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void backGamePageLoadsUrlAndFinishesOnBackToGame() {
        HtmlFragment.newBuilder().setTargetClass(HtmlFullScreenBackGameFragment.class)
                .setEntryUrl("https://m.api.example/activity.html").start(caller, OperateActivity.class);
        OperateActivity page = startedPage();
        assertEquals("https://m.api.example/activity.html", loadedUrl(page));
        assertFalse(page.isFinishing());

        // `backToGame` is called with the caller, yet the separately started page finishes after
        // the looper idles.
        BackGameHelper.backToGame(caller);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aRecreatedPageKeepsTheFragmentItShowed() {
        HtmlFragment.newBuilder().setTargetClass(HtmlFullScreenBackGameFragment.class)
                .setEntryUrl("https://m.api.example/activity.html").start(caller, OperateActivity.class);
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        // A second fragment is added into the running page with `addTo`, and it is the one the
        // container holds after `recreate`, not the builder's first target.
        HtmlFragment.newBuilder().setTargetClass(HtmlFullScreenFragment54.class)
                .setEntryUrl("https://m.api.example/kf.html").addTo(page.get());
        shadowOf(Looper.getMainLooper()).idle();

        page.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.get().getSupportFragmentManager()
                .findFragmentById(ResourceHelper.id("m4399_fragment_container")) instanceof HtmlFullScreenFragment54);
    }

    private List<View> windows() {
        // Views added through the caller's window manager; the paste tip appears as one more such
        // view, so counting them shows whether it opened.
        return ((ShadowWindowManagerImpl) Shadow.extract(caller.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void cdkInputOffersPasteTipOnlyForCdk() {
        InputCdkView input = new InputCdkView(caller);
        caller.setContentView(input);
        ClipboardManager clipboard = (ClipboardManager) caller.getSystemService(Context.CLIPBOARD_SERVICE);
        int shown = windows().size();

        // A clip with a leading space and a trailing newline gets no tip, and nothing is pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, " GIFT2024ABCD\n"));
        input.performLongClick();
        assertEquals(shown, windows().size());
        assertEquals("", input.getText().toString());

        // A clip of twelve letters and digits gets a tip: the long click is handled and one window
        // is added.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "ABCD1234EFGH"));
        assertTrue(input.performLongClick());
        assertEquals(shown + 1, windows().size());
        // The tip is the window added after the `shown` existing ones, and clicking it pastes the
        // code into the input.
        View tip = windows().get(shown);
        TextView text = tip.findViewById(ResourceHelper.id("m4399_ea_id_paste_cdk_text"));
        assertEquals("粘贴兑换码：ABCD1234EFGH", text.getText().toString());
        tip.performClick();
        assertEquals("ABCD1234EFGH", input.getText().toString());
    }

    @Test
    public void alignTextKeepsAColorItCannotReadAndOpensALinkOnlyWhenATapLiftsOnIt() {
        AlignTextView text = new AlignTextView(caller, null);
        final List<String> opened = new ArrayList<>();
        text.setOnALabelClick(new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                opened.add(result.data());
            }
        });
        // The content holds one link and one font-coloured span; the other three arguments are
        // passed as they stand.
        text.setContent("<a href='https://m.api.example/rules.html'>规则</a><font color='#f00'>红</font>",
                ResourceHelper.colorId("m4399_ope_color_333333"), 3, 16);
        // Measured 600 px wide exactly with a height spec of 0 (unspecified), then laid out and
        // drawn on a bitmap before any touch is sent.
        text.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), 0);
        text.layout(0, 0, text.getMeasuredWidth(), text.getMeasuredHeight());
        text.draw(new Canvas(Bitmap.createBitmap(600, 100, Bitmap.Config.ARGB_8888)));

        // All events hit x 0.5, y 1, the top-left where the link text begins. `DOWN` must be
        // consumed, `MOVE` opens nothing, and only `UP` reports the link's href, once.
        assertTrue(text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.5f, 1, 0)));
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 1, 0));
        assertEquals(0, opened.size());
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0.5f, 1, 0));
        assertEquals(Arrays.asList("https://m.api.example/rules.html"), opened);
    }

    @Test
    public void dashLinesRunAlongTheMiddleOfTheirView() {
        for (String orientation : new String[]{"h", "v"}) {
            // The tag is parsed as "orientation,colour,3,2"; only orientation changes between the
            // two rounds.
            DashLineView line = new DashLineView(caller, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.tag, orientation + ",#cccccc,3,2").build());
            boolean horizontal = orientation.equals("h");
            // Horizontal lines get 40×8 and vertical ones 8×40, so the middle of the short side is
            // 4.
            line.layout(0, 0, horizontal ? 40 : 8, horizontal ? 8 : 40);
            line.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
            RectF bounds = new RectF();
            ((Path) ReflectionHelpers.getField(line, "path")).computeBounds(bounds, true);
            // The path's bounds form a zero-thickness line at the middle: y = 4 from x 0 to 40, or
            // x = 4 from y 0 to 40.
            assertEquals(horizontal ? new RectF(0, 4, 40, 4) : new RectF(4, 0, 4, 40), bounds);
        }
    }

    /** Shows an item with its position. */
    public static class TextHolder extends ItemHolder<String> {
        TextView text;

        @Override
        protected void bindViews(View root) {
            // The row layout is `simple_list_item_1`, whose only text view is `text1`.
            text = root.findViewById(android.R.id.text1);
        }

        @Override
        protected void bindData(int position, String item) {
            // Writes "position:item", for example `"0:a"`, so a test can tell which position was
            // bound.
            text.setText(position + ":" + item);
        }
    }

    @Test
    public void viewHolderAdapterBindsEachItemThroughItsHolder() {
        ListView list = new ListView(caller);
        // The adapter gets the list, the items, the holder class and the row layout to inflate.
        ViewHolderAdapter<String> adapter = new ViewHolderAdapter<>(list, Arrays.asList("a", "b"),
                TextHolder.class, android.R.layout.simple_list_item_1);
        assertEquals(2, adapter.getCount());

        // A null convert view inflates a new row bound to position 0.
        View row = adapter.getView(0, null, list);
        assertEquals("0:a", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Passing that row back returns the same view, rebound to position 1.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("1:b", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }
}
