/*
 * Fragment that shows an AlWebView for the URL in its arguments. It can appear as a page inside an
 * AbsActivity or as a non-cancelable dialog, with the same navigation-bar and error-view handling
 * as HtmlDialog but driven by Bundle arguments. entryUrl is read in onCreate and again through
 * isReady in onCreateView. The view and clients are set up in initViews, and onViewCreated starts
 * the load with this fragment as error listener plus getJsBridges. Builder gathers the navigation
 * type, URL, title and target class, then starts a container activity, shows a dialog or adds the
 * fragment to an AbsActivity.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.JsBridge;
import cn.m4399.operate.support.component.webview.PageClient;
import cn.m4399.operate.support.component.webview.WebErrorListener;

public class HtmlFragment extends AbsFragment implements WebErrorListener {

    /**
     * Argument keys written by Builder and read in createNavBar and isReady.
     */
    static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
    static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";

    protected AlWebView webView;
    protected View errorView;
    protected String entryUrl;
    private NavBar navBar;
    /**
     * Created in initViews. onActivityResult forwards results to it, so file-chooser results reach
     * the page.
     */
    protected FileChooseWebChromeClient chromeClient;

    private NavBar createNavBar() {
        // 0: outside navigation bar, 1: inside navigation bar, other values: no navigation bar
        int navigationType = 2;
        // With no arguments the type stays 2 and no bar is shown. With arguments that lack the
        // key, getInt yields 0, which means the outside bar.
        if (getArguments() != null) {
            navigationType = getArguments().getInt(KEY_NAVIGATION, 0);
        }
        boolean hasNav = navigationType == 0 || navigationType == 1;
        if (hasNav) {
            boolean insideNav = navigationType == 1;
            ViewStub stub = (ViewStub) findView(
                    ResourceHelper.id(
                            insideNav ? "m4399_webview_stub_inside_nav" : "m4399_webview_stub_outside_nav"));
            stub.inflate();
            NavBar navBar = new NavBar(rootView);
            String title = getTitle();
            // Only the outside bar (type 0) gets a title, and only a non-empty one from getTitle.
            if (navigationType == 0 && !TextUtils.isEmpty(title)) {
                navBar.setTitle(title);
            }

            return navBar;
        } else {
            // With no bar, a non-null EmptyNavBar is returned, so navBar is never null after
            // createNavBar.
            return new NavBar.EmptyNavBar(getContext());
        }
    }

    /**
     * Makes back on the bar close the page. It is used when the page has no history and after load
     * errors.
     */
    private void bindNavClose() {
        navBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });
    }

    /**
     * Replaces the client set in initViews with one that keeps the same nav-bar handling and also
     * reports AlResult.OK each time a page starts loading, so the callback can fire more than
     * once. It does nothing unless webView already exists (that is, after initViews) and callback
     * is non-null.
     */
    protected void setupWebClient(final ResultCallback<Void> callback) {
        if (webView != null && callback != null) {
            webView.setWebViewClient(new PageClient(getContext(), webView) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (webView.canGoBack(url)) {
                        navBar.setBackListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                webView.goBack();
                            }
                        }).setCloseListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closePage();
                            }
                        });
                    } else {
                        bindNavClose();
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    callback.onResult(AlResult.OK);
                }
            });
        }
    }

    @Override
    public void onWebError(String url, String desc) {
        // The error view is inflated once and reused. Its listeners are rebound on every error.
        if (errorView == null) {
            ViewStub stub = (ViewStub) findView(
                    ResourceHelper.id("m4399_webview_stub_error_view"));
            errorView = stub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        bindNavClose();

        errorView.findViewById(
                ResourceHelper.id("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry swaps the views back and reloads entryUrl with its history
                        // cleared.
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        webView.loadUrlAndClearHistory(entryUrl);
                    }
                });
        errorView.findViewById(ResourceHelper.id("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system settings screen from the fragment.
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.layout("m4399_ope_support_fragment_html");
    }

    @Override
    protected boolean isReady() {
        entryUrl = getArguments() == null
                ? ""
                : getArguments().getString(KEY_ENTRY_URL, "");
        return true;
    }

    @Override
    protected void initViews() {
        navBar = createNavBar();
        // navBar must exist before the client is installed, because onPageFinished rebinds its
        // back and close listeners.
        webView = (AlWebView) findView(ResourceHelper.id("m4399_webview_parent"));
        webView.setWebViewClient(new PageClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // With history, back steps back within the page and close shuts the page. Without
                // history, back shuts it.
                if (webView.canGoBack(url)) {
                    navBar.setBackListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePage();
                        }
                    });
                } else {
                    bindNavClose();
                }
                super.onPageFinished(view, url);
            }
        });

        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    @Override
    public boolean isInterceptingBack() {
        return false;
    }

    protected JsBridge[] getJsBridges() {
        return new JsBridge[0];
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The load starts only once the view exists, with this fragment receiving load errors.
        this.webView.loadUrl(entryUrl, this, getJsBridges());
    }

    /**
     * When shown as a dialog, getDialog is non-null and the fragment dismisses itself. When
     * embedded in an activity, it asks the activity to handle back instead.
     */
    protected void closePage() {
        if (getDialog() != null) {
            dismiss();
        } else {
            goBack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads entryUrl before any view exists. setStyle has to run before the dialog is created
        // to take effect.
        isReady();
        setStyle(DialogFragment.STYLE_NORMAL, AppConfig.dialogTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Non-cancelable, so the back key and outside touches don't dismiss the dialog; closing
        // goes through closePage.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(AppConfig.get().windowAnimations);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView stays null when no view was created. Otherwise the inner WebView is looked up by
        // id and destroyed.
        if (webView != null) {
            WebView nativeWebView = webView.findViewById(ResourceHelper.id("m4399_native_webview"));
            if (nativeWebView != null) {
                nativeWebView.destroy();
            }
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Collects every argument in one Bundle; targetClass defaults to HtmlFragment.
     */
    public static class Builder {

        protected final Bundle args;
        protected Class<? extends HtmlFragment> targetClass;

        protected Builder() {
            targetClass = HtmlFragment.class;
            args = new Bundle();
        }

        public Builder setNavigation(int navigationType) {
            args.putInt(HtmlFragment.KEY_NAVIGATION, navigationType);
            return this;
        }

        public Builder setEntryUrl(String entryUrl) {
            args.putString(HtmlFragment.KEY_ENTRY_URL, entryUrl);
            return this;
        }

        public Builder setTargetClass(Class<? extends HtmlFragment> targetClass) {
            this.targetClass = targetClass;
            return this;
        }

        /**
         * setTitleRes and setTitle write the same key, so the later call replaces the earlier one.
         * getTitle then reads whichever type is stored.
         */
        public Builder setTitleRes(Integer resId) {
            args.putInt(AbsFragment.KEY_FRAGMENT_TITLE, resId);
            return this;
        }

        public Builder setTitle(String title) {
            args.putString(AbsFragment.KEY_FRAGMENT_TITLE, title);
            return this;
        }

        /**
         * Launches targetActivity with the fragment class, the theme and the collected args.
         */
        public void start(Activity activity,
                int theme,
                Class<? extends AbsActivity> targetActivity) {
            AbsActivity.builder(activity, targetActivity)
                    .setEntryFragment(targetClass)
                    .setTheme(theme)
                    .setArguments(args)
                    .start();
        }

        public void start(Activity activity,
                Class<? extends AbsActivity> containerActivity) {
            // The default theme is the platform's full-screen black theme without a title bar.
            start(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen, containerActivity);
        }

        public void show(FragmentActivity supportActivity) {
            // Shows the fragment as a dialog, tagged with the target class name.
            build().show(supportActivity.getSupportFragmentManager(), targetClass.getName());
        }

        public void addTo(FragmentActivity activity) {
            // Does nothing unless the activity is an AbsActivity. This overload adds the fragment;
            // the next one replaces the current fragment and passes backable through.
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = build();
                AbsActivity transactionActivity = (AbsActivity) activity;
                transactionActivity.addFragment(fragment);
            }
        }

        public void addTo(FragmentActivity activity, boolean backable) {
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = build();
                AbsActivity transactionActivity = (AbsActivity) activity;
                transactionActivity.replaceFragment(fragment, backable);
            }
        }

        /**
         * Returns null whenever AbsFragment.create does.
         */
        public AbsFragment build() {
            return AbsFragment.create(targetClass, args);
        }
    }
}
