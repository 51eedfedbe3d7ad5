package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The full-screen page of the customer-service desk.
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {

    /**
     * A builder whose page is this class unless {@link Builder#fragment(Class)} says otherwise.
     */
    public static Builder builder() {
        // The Builder constructor sets HtmlFullScreenFragment54 as the page.
        return new Builder();
    }

    /**
     * Open the desk at the URL in OperateActivity, the config's entries added to its query.
     *
     * @param url    The desk's address; nothing opens without one.
     * @param config Query parameters for the desk, or null.
     */
    public void open(Activity activity, String url, JSONObject config) {
        // A null or empty url opens nothing, only logs.
        if (TextUtils.isEmpty(url)) {
            Logger.warn("customer service without url");
            return;
        }
        // The url's own query stays. Entries are appended, so a key already in it appears twice.
        // Values are read with optString and encoded by appendQueryParameter.
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (config != null) {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                uri.appendQueryParameter(key, config.optString(key));
            }
        }
        // builder() targets HtmlFullScreenFragment54 whatever this instance's class is.
        builder().url(uri.toString()).start(activity, OperateActivity.class);
    }

    /**
     * The page's arguments.
     */
    public static class Builder extends HtmlFragment.Builder {

        Builder() {
            // This is the default page; fragment replaces it.
            targetClass = HtmlFullScreenFragment54.class;
        }

        /**
         * The page's class.
         */
        public Builder fragment(Class<? extends HtmlFragment> fragment) {
            setTargetClass(fragment);
            return this;
        }

        /**
         * The title's string resource.
         */
        public Builder title(Integer titleRes) {
            setTitleRes(titleRes);
            return this;
        }

        /** The page's address. */
        public Builder url(String url) {
            setEntryUrl(url);
            return this;
        }

        /**
         * Start the page full screen in the activity.
         */
        public void launch(Activity activity, Class<? extends AbsActivity> container) {
            // Same as start.
            start(activity, container);
        }
    }
}
