package cn.m4399.operate;

import cn.m4399.operate.provider.UserModel;

/**
 * The outcome of applying a login: the user now current.
 */
public class LoginModel {
    public final UserModel user;

    /**
     * Keeps the given user as is. The field is final, so the model never changes user.
     */
    public LoginModel(UserModel user) {
        this.user = user;
    }
}
