/*
 * An ID-number field that rejects additions pushing the plain character count past the configured
 * limit. The constraint is rebuilt and installed on each input-connection request, so the parent's
 * IME wrapper and its paste check both apply it.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.support.ResourceHelper;

/**
 * 身份证号等
 */
public class IdCardSerialEditText extends ConstraintEditText {

    /**
     * 构造身份证号输入约束
     */
    private TextConstraint[] createConstraints() {
        return new TextConstraint[]{
                new TextConstraint() {
                    @Override
                    public String errorMessage(Editable existing, int cursor, String addition) {
                        // Plain UTF-16 length is used here. With a limit of 18 and 17 existing
                        // characters, an addition of "12" gives 19 and is rejected.
                        boolean overflow = getConstraintLength() > 0
                                && existing.length() + addition.length()
                                > getConstraintLength();
                        return overflow ?
                                ResourceHelper.format(ResourceHelper.lookupString("m4399_ope_bind_id_card_max"),
                                        new Object[]{"" + getConstraintLength()})
                                : "";
                    }
                }
        };
    }

    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdCardSerialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // TYPE_NULL is set only through this constructor. The two-argument path keeps whatever
        // input type the parent chain and XML give.
        setInputType(InputType.TYPE_NULL);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Setting the constraints first lets the parent see them and wrap the connection.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }
}
