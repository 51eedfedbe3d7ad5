/*
 * An EditText that runs every typed or pasted addition through a list of TextConstraint objects
 * and rejects it with a toast when one of them reports an error. IME commits pass through a
 * wrapping InputConnection, and paste passes through onTextContextMenuItem. Both paths call
 * checkConstraints, which compares the addition against the current text minus any composing
 * region. Subclasses set the constraints, and the length limit the constraints read, before the
 * input connection is created.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.ToastUtil;

public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {

    /**
     * Null or empty means no filtering; set through setConstraints.
     */
    private TextConstraint[] constraints;

    /**
     * The limit read by subclass constraints; the value 0 or less disables their length checks.
     */
    private int constraintLength;

    public ConstraintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ConstraintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnEditorActionListener(this);
    }

    /**
     * IME 输入过滤
     */
    private boolean checkConstraints(CharSequence newText) {
        // With no constraints every addition is accepted.
        if (constraints == null) {
            return true;
        }
        String errorMsg;
        Editable text = ConstraintEditText.this.getText();
        // getComposingSpanStart returns -1 when nothing is being composed, so the text is used
        // unchanged.
        int composing = BaseInputConnection.getComposingSpanStart(text);
        if (composing >= 0) {
            // The committed text replaces the text being composed, so that is not counted twice.
            text = new SpannableStringBuilder(text).delete(composing, BaseInputConnection.getComposingSpanEnd(text));
        }
        // The selection start is passed to each constraint as the insert position.
        int cursor = ConstraintEditText.this.getSelectionStart();
        // Constraints are checked in array order. The first one that matches and returns a
        // non-empty message shows that message and rejects the addition. A match with an empty
        // message does not reject.
        for (TextConstraint constraint : constraints) {
            if (constraint.matches(text, cursor, newText.toString())) {
                errorMsg = constraint.errorMessage(text, cursor, newText.toString());
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.show(errorMsg);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 剪贴板取值
     */
    private String getCopied() {
        ClipboardManager clipboard =
                (ClipboardManager) AppConfig.appContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);

        // Only the first item of the primary clip is read. Null is returned for an empty clipboard
        // or a non-text item.
        if (null != clipboard && null != clipboard.getPrimaryClip()) {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence itemText = item.getText();
            return itemText != null ? itemText.toString() : null;
        }
        return null;
    }

    public int getConstraintLength() {
        return constraintLength;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        boolean hasConstraints = null != constraints && constraints.length > 0;
        // The wrapper is only installed when at least one constraint exists and the field takes
        // input, so plain instances keep the default connection.
        return hasConstraints && null != connection ? new ConstraintInputConnection(connection, true) :
                connection;
    }

    /**
     * IME_ACTION_DONE|IME_ACTION_GO ...
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning false leaves every editor action to the default handling.
        return false;
    }

    /**
     * 粘贴板输入过滤
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        String copied;
        // Only paste is filtered. An empty clipboard, or a paste that passes every constraint,
        // falls through to normal handling.
        if (id == android.R.id.paste
                && !TextUtils.isEmpty(copied = getCopied())
                && !checkConstraints(copied)
                ) {
            // Returning true consumes the paste, so the rejected text never reaches the field.
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    public void setConstraintLength(int constraintLength) {
        this.constraintLength = constraintLength;
    }

    /**
     * 设置输入约束
     */
    public void setConstraints(TextConstraint... constraints) {
        // The paste check reads this value at call time. The IME wrapper, however, is chosen only
        // when an input connection is created.
        this.constraints = constraints;
    }

    private class ConstraintInputConnection extends InputConnectionWrapper
            implements InputConnection {

        ConstraintInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence newText, int newCursorPosition) {
            // The short-circuit keeps a rejected commit from reaching the wrapped connection.
            // Returning false then reports the commit as not applied.
            return checkConstraints(newText) && super.commitText(newText, newCursorPosition);
        }
    }
}
