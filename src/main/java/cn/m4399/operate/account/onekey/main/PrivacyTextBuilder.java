package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.List;

import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.ServerApi;

/**
 * Builds the privacy text of a login config: its template with each {@code %s} replaced by the
 * title of the next agreement link, each title a clickable span.
 */
public abstract class PrivacyTextBuilder {

    /**
     * A link in the text was tapped.
     */
    protected abstract void onLinkClick(Activity activity, ServerApi.AgreementLink link);

    /**
     * The activity that shows the text view {@code v}.
     */
    public abstract Activity getActivity(View v);

    /**
     * The privacy text of {@code config}, with one clickable span per agreement link.
     */
    public CharSequence build(LoginConfig config) {
        // A limit of -1 keeps trailing empty parts, so parts are always placeholders plus one. For
        // example, "Agree %s and %s" gives "Agree ", " and ", "" with two links.
        String[] parts = config.privacyTemplate().split("%s", -1);
        List<ServerApi.AgreementLink> links = config.agreementLinks();
        SpannableStringBuilder text = new SpannableStringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            // Placeholders beyond the links vanish from the text, and links beyond the
            // placeholders are ignored.
            if (i <= links.size()) {
                final ServerApi.AgreementLink link = links.get(i - 1);
                int start = text.length();
                text.append(link.title());
                // The span is exclusive at both ends, so the part appended next does not become
                // clickable.
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        onLinkClick(getActivity(widget), link);
                    }
                }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.append(parts[i]);
        }
        return text;
    }
}
