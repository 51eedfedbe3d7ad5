package cn.m4399.operate;

import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.support.ResourceHelper;

/**
 * How a one-key login screen looks: its layouts, logo, closing animations, the privacy box and
 * the privacy text with its agreement links.
 */
public class LoginConfig {

    private final String privacyTemplate;
    private final List<ServerApi.AgreementLink> agreementLinks;

    /**
     * @param privacyTemplate the privacy text, with one {@code %s} per link, in order
     * @param agreementLinks  the agreements the text links to
     */
    public LoginConfig(String privacyTemplate, ServerApi.AgreementLink... agreementLinks) {
        this.privacyTemplate = privacyTemplate;
        // The list is fixed-size and backed by the varargs array. No links gives an empty list,
        // and the template then needs no %s.
        this.agreementLinks = Arrays.asList(agreementLinks);
    }

    /** The layout of the login screen. */
    public int loginLayout() {
        return ResourceHelper.layoutId("ct_account_login_activity");
    }

    /** The layout of the dialog that asks to accept the agreements. */
    public int privacyDialogLayout() {
        return ResourceHelper.layoutId("ct_account_privacy_dialog");
    }

    /** The logo shown on the screen; 0 for the carrier's default. */
    public int appLogo() {
        return 0;
    }

    /** Whether a failed login closes the screen when no other way is offered. */
    public boolean finishOnFailure() {
        return true;
    }

    /** Whether the privacy box starts ticked. */
    public boolean privacyChecked() {
        return false;
    }

    /** The animation of the screen that comes back when the login screen closes. */
    public int enterAnim() {
        // This pairs with exitAnim: the earlier screen slides in from the left while the login
        // screen slides out to the right.
        return ResourceHelper.animId("m4399_ope_support_slide_in_left");
    }

    /** The animation of the login screen as it closes. */
    public int exitAnim() {
        return ResourceHelper.animId("m4399_ope_support_slide_out_right");
    }

    /** Layouts added to the screen's extension container; none. */
    public int[] extendViews() {
        // A new empty array on each call, so no layouts are added.
        return new int[0];
    }

    /** The privacy text, with one {@code %s} per agreement link, in order. */
    public String privacyTemplate() {
        return privacyTemplate;
    }

    /** The agreements the privacy text links to. */
    public List<ServerApi.AgreementLink> agreementLinks() {
        return agreementLinks;
    }
}
