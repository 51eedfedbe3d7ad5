package cn.m4399.operate.aga.anti.view;

import android.text.Editable;

/**
 * A rule on the text typed or pasted into a {@link ConstraintEditText}.
 */
public abstract class TextConstraint {

    /**
     * Whether the rule applies to this input; it does unless a subclass says otherwise.
     *
     * @param existing The text already in the field.
     * @param cursor   The cursor position.
     * @param addition The text being added.
     */
    public boolean matches(Editable existing, int cursor, String addition) {
        // Subclasses override this to limit the rule to some inputs. Without an override,
        // errorMessage judges every addition.
        return true;
    }

    /**
     * Why the input is refused, or "" when it is accepted.
     *
     * @param existing The text already in the field.
     * @param cursor   The cursor position.
     * @param addition The text being added.
     */
    public abstract String errorMessage(Editable existing, int cursor, String addition);
}
