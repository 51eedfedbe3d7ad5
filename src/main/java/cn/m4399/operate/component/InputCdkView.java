/*
 * A text field that offers to paste an activation code from the clipboard on long press. When
 * CdkValidator.isCdk accepts the clipboard's first item, a small tip window is added through the
 * WindowManager just above the field. Tapping the tip writes the code into the field and removes
 * it; a touch outside the tip, or the field leaving its window, also removes it. While shown, the
 * tip repositions itself on each layout pass.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.CdkValidator;
import cn.m4399.operate.support.ResourceHelper;

public class InputCdkView extends EditText {

    private final PasteTip pasteTip;

    public InputCdkView(Context context) {
        this(context, null);
    }

    public InputCdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pasteTip = new PasteTip(context, this);
    }

    /**
     * Reads only the first clipboard item as text; a missing service, an empty clip or a non-text
     * item gives null.
     */
    private String getClipboardText() {
        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(
                Context.CLIPBOARD_SERVICE
        );
        if (manager != null) {
            ClipData clipData = manager.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                CharSequence text = item.getText();
                return text != null ? text.toString() : null;
            }
        }
        return null;
    }

    public boolean pasteFromClipboard() {
        String clipboardText = getClipboardText();
        // Returns true only when the tip was shown, which the long-press override uses to skip the
        // default handling.
        if (CdkValidator.isCdk(clipboardText)) {
            pasteTip.showCdk(clipboardText);
            return true;
        }
        return false;
    }

    @Override
    public boolean performLongClick() {
        // Short-circuit: the default long click runs only when no code was offered.
        return pasteFromClipboard() || super.performLongClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tip still showing goes with the field's screen.
        pasteTip.dismiss();
        super.onDetachedFromWindow();
    }

    private static class PasteTip {

        private final Context context;
        private final EditText target;

        private final View tipView;
        private final WindowManager.LayoutParams layoutParams;
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateLayout();
            }
        };

        /**
         * cdk holds the code the tip will paste. bounds is the tip's screen rectangle from the
         * last measureTip, used both to place the window and to test for outside touches. showing
         * tracks whether the view has been handed to the window manager.
         */
        private String cdk = "";
        private Rect bounds = new Rect();
        private boolean showing = false;

        public PasteTip(Context context, EditText editText) {
            this.context = context;
            target = editText;

            tipView = View.inflate(
                    context,
                    ResourceHelper.layoutId("m4399_ea_activation_view_paste_cdk_tool_tip"),
                    null
            );
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            // FLAG_WATCH_OUTSIDE_TOUCH lets touches outside the tip reach its touch listener,
            // which closes the tip for them.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

            tipView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch whose raw screen point lies outside bounds closes the tip. Returning
                    // false lets touches inside go on to the click listener.
                    if (!bounds.contains(
                            Math.round(event.getRawX()), Math.round(event.getRawY())
                    )) {
                        dismiss();
                    }
                    return false;
                }
            });

            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the field's whole text with the code and puts the cursor after its
                    // last character.
                    target.setText(cdk);
                    target.setSelection(cdk.length());
                    dismiss();
                }
            });
        }

        private void show() {
            measureTip();
            applyLayoutParams();

            try {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(tipView, layoutParams);
                // The layout listener keeps the tip in place while it is shown, and window-manager
                // errors are ignored.
                tipView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } catch (Exception e) {
            }

            showing = true;
        }

        private void updateLayout() {
            if (showing) {
                measureTip();
                applyLayoutParams();

                try {
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.updateViewLayout(tipView, layoutParams);
                } catch (Exception exception) {
                }
            }
        }

        @SuppressLint("SetTextI18n")
        private void setCdk(String cdk) {
            this.cdk = cdk;
            ((TextView) tipView.findViewById(
                    ResourceHelper.viewId("m4399_ea_id_paste_cdk_text")
            )).setText(context.getString(ResourceHelper.stringId("m4399_ea_activation_paste_cdk")) + cdk);
        }

        /**
         * Example: a field at screen x 100 and y 800, 400 wide, with a tip 200 wide and 60 high,
         * gives x = 100 + (400 - 200) / 2 = 200 and y = 800 - 60 = 740. bounds then spans 200,740
         * to 400,800, so the tip's bottom edge meets the field's top.
         */
        private void measureTip() {
            // 提示框显示在输入框正上方并水平居中
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            tipView.measure(spec, spec);

            int tipWidth = tipView.getMeasuredWidth();
            int tipHeight = tipView.getMeasuredHeight();

            int[] anchorPos = new int[2];
            target.getLocationOnScreen(anchorPos);

            int x = anchorPos[0] + (target.getWidth() - tipWidth) / 2;
            int y = anchorPos[1] - tipHeight;

            bounds = new Rect(x, y, x + tipWidth, y + tipHeight);
        }

        private void dismiss() {
            if (showing) {
                try {
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.removeView(tipView);

                    // removeOnGlobalLayoutListener exists from API 16. Below that the listener
                    // stays attached, but updateLayout does nothing once showing is false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tipView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    }
                } catch (Exception exception) {
                }

                showing = false;
            }
        }

        private void applyLayoutParams() {
            layoutParams.width = bounds.width();
            layoutParams.height = bounds.height();
            layoutParams.x = bounds.left;
            layoutParams.y = bounds.top;
        }

        /**
         * Removing any current tip first keeps the view from being added to the window manager
         * twice when the user long-presses again.
         */
        public void showCdk(String cdk) {
            dismiss();
            setCdk(cdk);
            show();
        }
    }
}
