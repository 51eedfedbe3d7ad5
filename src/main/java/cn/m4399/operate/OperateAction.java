package cn.m4399.operate;

import android.content.Intent;

/**
 * Static wrapper that forwards action strings to OperateDispatcher.
 */
public class OperateAction {

    /**
     * Opens the user center.
     */
    public static final String USER_CENTER = "cn.m4399.operate.action.USER_CENTER";

    /**
     * Opens customer service: the complaint and feedback page.
     */
    public static final String CUSTOMER_SERVICE = "cn.m4399.operate.action.CUSTOMER_SERVICE";

    /**
     * 执行Action
     *
     * @param action 要执行的动作
     * @return 执行结果
     */
    public static int perform(String action) {
        // Same as perform with data, passing no extra data.
        return OperateDispatcher.perform(action, null);
    }

    /**
     * 执行Action,带数据
     *
     * @param action 要执行的动作
     * @param data   要执行的数据
     * @return 执行结果
     */
    public static int perform(String action, Intent data) {
        return OperateDispatcher.perform(action, data);
    }

    /**
     * 查询目前版本SDK是否支持该Action
     *
     * @param action   要执行的动作
     * @param listener 查询结果
     */
    public static void support(String action, OpeResultListener listener) {
        OperateDispatcher.support(action, listener);
    }
}
