/*
 * A name field that limits input by a weighted length in which wide characters count twice. A
 * fresh constraint array is installed each time an input connection is created, so
 * ConstraintEditText always wraps the IME connection. The limit set through setConstraintLength is
 * doubled and compared with the weighted length of the existing text plus the addition.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.support.ResourceHelper;

public class IdCardNameEditText extends ConstraintEditText {
    // 中文（全角）字符范围
    private static final String CHINESE_CHAR_PATTERN = "[\u0391-\uFFE5]";

    public IdCardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * setInputType runs only through this constructor. The two-argument constructor goes through
     * the parent's constructor chain instead.
     */
    public IdCardNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    /**
     * 构造实名姓名输入约束
     */
    private TextConstraint[] createConstraints() {
        return new TextConstraint[]{
                new TextConstraint() {
                    @Override
                    public String errorMessage(Editable existing, int cursor, String addition) {
                        // The limit is counted in half-width units, twice the constraint length.
                        // With a limit of 5 there are 10 units: existing text of two wide
                        // characters (4) plus the addition "abc" (3) is 7, which is allowed.
                        boolean overflow =
                                getConstraintLength() > 0
                                        && countLength(existing.toString()) + countLength
                                        (addition)
                                        > getConstraintLength() * 2;

                        // The message gets the limit and its doubled value as its two format
                        // arguments.
                        return overflow ? ResourceHelper.format(ResourceHelper.lookupString("m4399_ope_bind_id_real_name_max"),
                                new Object[]{"" + getConstraintLength(), "" + getConstraintLength() * 2}) : "";
                    }
                }
        };
    }

    /**
     * 统计字符串真实长度，汉字算两个字符
     */
    private static int countLength(String str) {
        int resultLength = 0;
        // The length is counted per UTF-16 unit. Any unit from U+0391 to U+FFE5 adds 2 and
        // anything else adds 1, so one wide character followed by "a" gives 3.
        for (int i = 0; i < str.length(); i++) {
            String unit = str.substring(i, i + 1);
            if (unit.matches(CHINESE_CHAR_PATTERN)) {
                resultLength += 2;
            } else {
                resultLength++;
            }
        }
        return resultLength;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The constraints must be set before super runs, because the parent installs its wrapper
        // only when constraints already exist.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }
}
