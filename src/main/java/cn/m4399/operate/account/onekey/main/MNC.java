package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.ResourceHelper;

/**
 * The carrier of the SIM in the device, told by the SIM operator code (MCC + MNC).
 */
public enum MNC {
    /** China Mobile. */
    CMCC("ct_account_mnc_cmcc", "46000", "46002", "46004", "46007", "46008"),
    /** China Unicom. */
    CUCC("ct_account_mnc_cucc", "46001", "46006", "46009"),
    /** China Telecom. */
    CTCC("ct_account_mnc_ctcc", "46003", "46005", "46011"),
    /** No SIM, or another carrier. */
    UNKNOWN("ct_account_mnc_unknown");

    private final String logo;
    private final String[] operators;

    /**
     * UNKNOWN has no codes, so the loop in current() never picks it; it is only the fallback.
     */
    MNC(String logo, String... operators) {
        this.logo = logo;
        this.operators = operators;
    }

    /**
     * The carrier of the SIM in the device.
     */
    public static MNC current() {
        TelephonyManager telephony = (TelephonyManager) AppConfigs.get().context()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator is MCC plus MNC digits, such as "46001". Without a SIM it matches no
        // code.
        String operator = telephony == null ? null : telephony.getSimOperator();
        for (MNC mnc : values()) {
            for (String code : mnc.operators) {
                // Calling equals on the constant keeps a null operator from throwing.
                if (code.equals(operator)) {
                    return mnc;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * The logo a one-key screen shows when its config and layout give none.
     */
    public int defaultAppLogo() {
        // logo is a drawable resource name.
        return ResourceHelper.drawableId(logo);
    }
}
