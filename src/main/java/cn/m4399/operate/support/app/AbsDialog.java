package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceHelper;

/**
 * App Alert dialog, has common setting functions for dialog, whose title can
 * be set by setTitle() with resId.
 *
 * {@link DialogBuilder} is used to packaging configurations of the
 * dialog, which is able to reduce the code of dialog setups. It supports
 * chain call.
 */
public abstract class AbsDialog extends Dialog {

    protected DialogBuilder params;
    private int width;

    /**
     * Create a AbsDialog.
     *
     * @param context The context used to create the dialog.
     * @param builder Dialog params to configure the dialog output.
     */
    public AbsDialog(Context context, DialogBuilder builder) {
        // The theme must be passed to super, so it is applied even when the context is invalid.
        super(context, builder.themeRes);
        if (!Activities.isValid(context)) {
            Logger.warn("Activity used to create dialog is invalid");
            // On an invalid context, params stays null, and a later onCreate or show would fail
            // dereferencing it.
            return;
        }

        this.params = builder;

        // A widthRes of 0 or below keeps the window's own width, since the width is then neither
        // read nor applied.
        if (builder.widthRes > 0) {
            width = getContext().getResources().getDimensionPixelOffset(params.widthRes);
        }
    }

    protected final void setTextRes(int viewId, int text) {
        TextView textView = (TextView) findViewById(viewId);
        if (textView != null) {
            textView.setText(text);
        }
    }

    protected void setClickListener(int viewId, View.OnClickListener l) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(l);
        }
    }

    protected final void setText(int viewId, CharSequence text) {
        TextView textView = (TextView) findViewById(viewId);
        if (textView != null) {
            textView.setText(text);
        }
    }

    protected final void setVisibleOrGone(int resId, boolean visibleOrGone) {
        View view = findViewById(resId);
        if (null != view) {
            view.setVisibility(visibleOrGone ? View.VISIBLE : View.GONE);
        }
    }

    protected final void inflateStub(int stubId) {
        ViewStub stub = (ViewStub) findViewById(stubId);
        if (stub != null) {
            stub.inflate();
        }
    }

    protected final void setVisibleOrInvisible(int resId, boolean visibleOrInvisible) {
        View view = findViewById(resId);
        if (null != view) {
            view.setVisibility(visibleOrInvisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Init view while creating dialog.
     */
    protected abstract void initViews();

    /**
     * Update data after created dialog successfully.
     */
    protected abstract void initData();

    protected final void applyWidth() {
        // Set window's width.
        if (params.widthRes > 0) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = width;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.launchConfig().adjustWindow) {
            ActivityUtils.adjustDialog(this);
        }

        // Set dialog layout
        setContentView(params.layoutRes);

        // Is dialog cancelable?
        setCancelable(params.cancelable);

        // Init views and insert data to views
        initViews();
        initData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Width is reapplied on each focus change because the window attributes may be reset after
        // show.
        applyWidth();
    }

    /**
     * Reset dialog title basing on resource id.
     *
     * @param titleRes String resource for the dialog's title.
     */
    @Override
    public final void setTitle(int titleRes) {
        setTextRes(ResourceHelper.viewId("m4399_id_tv_dialog_title"), titleRes);
    }

    /**
     * Reset dialog title.
     *
     * @param title Some values for the dialog's title.
     */
    @Override
    public final void setTitle(CharSequence title) {
        setText(ResourceHelper.viewId("m4399_id_tv_dialog_title"), title);
    }

    @Override
    public void show() {
        /*
         * Set dialog's animation
         */
        try {
            Window window = getWindow();
            if (window != null) {
                // An explicit animation wins. The default dialog animation applies only when no
                // width resource is set (-1).
                if (params.animationRes != -1) {
                    window.setWindowAnimations(params.animationRes);
                } else if (params.widthRes == -1) {
                    window.setWindowAnimations(AppConfig.launchConfig().dialogAnim);
                }
            }
            // Show failures, such as a finished activity, are caught and only printed.
            super.show();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The DialogBuilder holds the configuration of an AbsDialog to
     * avoid duplicate code.
     */
    public static class DialogBuilder {
        boolean cancelable = false;
        int layoutRes;
        int themeRes = ResourceHelper.styleId("m4399.Theme.Dialog.Base");
        // Window animation of the dialog, -1 for none.
        int animationRes = -1;
        // Dialog width
        int widthRes = ResourceHelper.dimenId("m4399_dialog_width_normal");
        int negativeRes;
        int positiveRes;
        int titleRes;
        CharSequence title;
        CharSequence negativeText;
        CharSequence positiveText;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnClickListener positiveListener;

        /**
         * Dialog's title with plain text.
         *
         * @param title Plain text as the title.
         */
        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Dialog's title from a string resource.
         *
         * @param res Title string resource.
         */
        public DialogBuilder setTitle(int res) {
            this.titleRes = res;
            return this;
        }

        /**
         * The dialog's layout.
         *
         * @param layoutRes The dialog's corresponding layout
         */
        public DialogBuilder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /**
         * Positive button text and it's click listener.
         *
         * @param text     Positive button text.
         * @param listener Positive button click listener.
         */
        public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * Positive button text and it's click listener.
         *
         * @param text     The positive button text's string resource.
         * @param listener Positive button click listener.
         */
        public DialogBuilder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            this.positiveRes = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * Negative button text and it's click listener.
         *
         * @param text     Negative button text.
         * @param listener Negative button click listener.
         */
        public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Negative button text and it's click listener.
         *
         * @param text     The negative button text's string resource.
         * @param listener Negative button click listener.
         */
        public DialogBuilder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.negativeRes = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Set the dialog is cancelable by back key.
         *
         * @param cancelable Whether the dialog is cancelable by back key.
         */
        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The theme style of dialog.
         *
         * @param themeId Dialog theme.
         */
        public DialogBuilder setTheme(int themeId) {
            this.themeRes = themeId;
            return this;
        }

        /**
         * Dialog animation.
         *
         * @param animationRes The animation for dialog.
         */
        public DialogBuilder setAnimation(int animationRes) {
            this.animationRes = animationRes;
            return this;
        }

        /**
         * Dialog width.
         *
         * @param widthRes Dialog width.
         */
        public DialogBuilder setWidth(int widthRes) {
            this.widthRes = widthRes;
            return this;
        }
    }
}
