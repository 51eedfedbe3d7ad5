/*
 * Holds the SDK settings a game chooses: screen orientation, floating-icon style and position,
 * game key, and feature flags. Builder starts from defaults (landscape, style one, left position,
 * SM on, debug and excess recharge off). Its chained setters silently drop invalid orientations,
 * and build copies its fields into an OperateConfig. Every field except loginOrientation and
 * supportExcess is final, and the login orientation falls back to the main one when it was never
 * set.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ActivityInfo;

@SuppressWarnings("unused")
public class OperateConfig {
    private final PopLogoStyle popLogoStyle;
    private final PopWinPosition popWinPosition;
    private final String gameKey;
    private final boolean forCloud;
    private final int orientation;
    private final boolean debugEnabled;
    private final Context appContext;
    private final boolean smEnable;
    private final boolean compatNotch;
    /**
     * Holds -1 when the builder never received a valid login orientation; getLoginOrientation then
     * substitutes orientation.
     */
    private int loginOrientation;

    /**
     * Package-private and non-final so OperateCenter.setSupportExcess can change it after the
     * config is built; Order reads it when it is constructed.
     */
    boolean supportExcess;

    /**
     * Copies each builder field once, so the builder can be changed or reused afterwards without
     * affecting this config.
     */
    public OperateConfig(Builder builder) {
        this.appContext = builder.context;
        this.debugEnabled = builder.debugEnabled;
        this.orientation = builder.orientation;
        this.loginOrientation = builder.loginOrientation;
        this.supportExcess = builder.supportExcess;

        this.gameKey = builder.gameKey;
        this.forCloud = builder.forCloud;
        this.popLogoStyle = builder.popLogoStyle;
        this.popWinPosition = builder.popWinPosition;

        this.smEnable = builder.smEnable;
        this.compatNotch = builder.compatNotch;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getGameKey() {
        return gameKey;
    }

    /**
     * Get orientation used for login, if not set, orientation in config is used.
     *
     * @return The orientation for login.
     */
    public int getLoginOrientation() {
        // Example: with only setOrientation(1) called, loginOrientation stays -1 and this returns
        // 1; adding setLoginOrientation(0) makes it return 0.
        return loginOrientation == -1 ? orientation : loginOrientation;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * 四种浮标动画样式
     */
    public int getPopLogoStyle() {
        // Maps the enum to indices 0 to 3. ONE and a null style both give 0.
        if (popLogoStyle == null) {
            return 0;
        }
        // Uses a switch, not ordinal(), so reordering the enum constants would not change the
        // returned index; for example, POPLOGOSTYLE_THREE gives 2.
        switch (popLogoStyle) {
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_THREE:
                return 2;
            case POPLOGOSTYLE_FOUR:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * 浮标位置
     */
    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public boolean getSMEnable() {
        return smEnable;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    // 0: landscape, 6: sensorLandscape
    public boolean isLandscape() {
        // With orientation set through the Builder, which keeps only the four valid values,
        // exactly one of isLandscape and isPortrait is true.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    // 1: portrait, 7: sensorPortrait
    public boolean isPortrait() {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    @Override
    public String toString() {
        // Lists every setting except the application context.
        return "OperateConfig{" +
                "mDebugEnabled=" + debugEnabled +
                ", mOrientation=" + orientation +
                ", mGameKey='" + gameKey + '\'' +
                ", mForCloud=" + forCloud +
                ", mPopLogoStyle=" + popLogoStyle +
                ", mPopWinPosition=" + popWinPosition +
                ", mSMEnable=" + smEnable +
                ", mLoginOrientation=" + loginOrientation +
                ", mCompatNotch=" + compatNotch +
                ", mSupportExcess=" + supportExcess +
                '}';
    }

    /**
     * Fields are package-private so the OperateConfig constructor can read them directly; each
     * setter returns this for chaining.
     */
    public static class Builder {
        boolean debugEnabled;
        int orientation;
        PopLogoStyle popLogoStyle;
        PopWinPosition popWinPosition;
        Context context;
        boolean smEnable;
        String gameKey;
        boolean forCloud;
        boolean supportExcess;
        boolean compatNotch;
        /**
         * -1 marks the login orientation as unset; it is not a valid orientation, so no setter can
         * store it.
         */
        int loginOrientation = -1;

        /**
         * Config where {@code context} is using application context.
         *
         * @param context The app context.
         */
        public Builder(final Context context) {
            // Stores the application context, not the given one, so passing an Activity does not
            // keep that activity referenced; a null context throws NullPointerException.
            this.context = context.getApplicationContext();
            // Fields not set here keep Java defaults: gameKey is null, and forCloud and
            // compatNotch are false.
            applyDefaults();
        }

        private void applyDefaults() {
            this.debugEnabled = false;
            this.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            this.supportExcess = false;
            this.popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            this.popWinPosition = PopWinPosition.POS_LEFT;
            this.smEnable = true;
        }

        /**
         * ORIENTATION_LANDSCAPE: 0
         * ORIENTATION_PORTRAIT: 1
         * ORIENTATION_SENSOR_LANDSCAPE: 6
         * ORIENTATION_SENSOR_PORTRAIT: 7
         */
        private boolean isValidOrientation(int orientation) {
            return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        /**
         * Can be called more than once; each call yields a separate config from the builder's
         * current fields.
         */
        public OperateConfig build() {
            return new OperateConfig(this);
        }

        /**
         * 是否兼容刘海屏
         *
         * @param compat 是否兼容刘海屏
         */
        public Builder compatNotch(boolean compat) {
            this.compatNotch = compat;
            return this;
        }

        /**
         * Enable logcat in sdk. <b>Set to false on publish.</b>
         *
         * @param enable true - enable logcat, false - disable logcat.
         */
        public Builder setDebugEnabled(boolean enable) {
            this.debugEnabled = enable;
            return this;
        }

        /**
         * @param enable 是否使用"云存档"
         */
        public Builder setForCloud(boolean enable) {
            this.forCloud = enable;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * Set app orientation for login; if not set, the orientation is used.
         * <p>
         * ORIENTATION_LANDSCAPE: 0
         * ORIENTATION_PORTRAIT: 1
         * ORIENTATION_SENSOR_LANDSCAPE: 6
         * ORIENTATION_SENSOR_PORTRAIT: 7
         *
         * @param orientation
         */
        public Builder setLoginOrientation(int orientation) {
            // An invalid value, such as 2, is ignored and the earlier setting, or -1, is kept,
            // with no error reported.
            if (isValidOrientation(orientation)) {
                this.loginOrientation = orientation;
            }
            return this;
        }

        /**
         * ORIENTATION_LANDSCAPE: 0
         * ORIENTATION_PORTRAIT: 1
         * ORIENTATION_SENSOR_LANDSCAPE: 6
         * ORIENTATION_SENSOR_PORTRAIT: 7
         *
         * @param orientation The screen orientation
         */
        public Builder setOrientation(int orientation) {
            // Invalid values are dropped the same way, so orientation keeps its previous value,
            // which is landscape by default.
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

        /**
         * 设置浮标的动画样式
         *
         * @param type
         */
        public Builder setPopLogoStyle(PopLogoStyle type) {
            // Null is accepted; getPopLogoStyle then returns 0, the same as style one.
            this.popLogoStyle = type;
            return this;
        }

        /**
         * 设置浮标的位置
         * POS_LEFT 左
         * POS_BOTTOM 下
         * POS_RIGHT 右
         * POS_TOP 上
         *
         * @param position
         */
        public Builder setPopWinPosition(PopWinPosition position) {
            // Null is accepted and returned unchanged by getPopWinPosition, replacing the default
            // POS_LEFT.
            this.popWinPosition = position;
            return this;
        }

        /**
         * @param enable 是否开启 SM
         */
        public Builder setSMEnable(boolean enable) {
            this.smEnable = enable;
            return this;
        }

        /**
         * 是否支持超额充值
         */
        public Builder setSupportExcess(boolean enable) {
            this.supportExcess = enable;
            return this;
        }
    }

    /**
     * 游戏启动四种浮标样式
     */
    public enum PopLogoStyle {
        /**
         * getPopLogoStyle maps these to 0 through 3 in declaration order.
         */
        POPLOGOSTYLE_ONE,
        POPLOGOSTYLE_TWO,
        POPLOGOSTYLE_THREE,
        POPLOGOSTYLE_FOUR
    }

    /**
     * 游戏浮标显示位置
     */
    public enum PopWinPosition {
        POS_LEFT, POS_BOTTOM, POS_RIGHT, POS_TOP
    }
}
