package cn.m4399.operate.account;

import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.provider.UserModel;

/**
 * Logs players in and out and keeps the current user.
 */
public class AccountManager {

    /**
     * Set the game server the current user plays on, and store it.
     */
    public static void setServer(String server) {
        UserModel user = AppConfigs.get().currentUser();
        user.setServer(server);
        user.persist();
    }
}
