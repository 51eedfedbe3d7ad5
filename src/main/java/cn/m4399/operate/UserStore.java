package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the current user in the app's private storage, so a restart finds the player logged in.
 */
public final class UserStore {

    private static final String FILE = "m4399_ope_user";

    private UserStore() {
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE);
    }

    /**
     * Write the user; a cleared user is written too, which wipes the stored one.
     */
    public static void save(UserModel user) {
        Context context = AppConfig.appContext();
        // Without an app context nothing is written and nothing is reported.
        if (context == null) {
            return;
        }
        // The whole file is replaced. writeObject needs UserModel to be Serializable; a failure is
        // only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context)))) {
            out.writeObject(user);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The stored user, or a blank one when none is stored.
     */
    public static UserModel load(Context context) {
        File file = file(context);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // An unreadable or incompatible file is logged and left in place, and the caller
                // gets a blank user.
                return (UserModel) in.readObject();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return new UserModel();
    }
}
