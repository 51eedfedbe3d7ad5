package cn.m4399.operate.aga.anti;

/**
 * The broadcast that closes the anti-addiction dialogs once the player's real-name state has
 * been reloaded.
 */
public final class CloseDialog {

    /** The action of the broadcast. */
    public static final String CLOSE_ACTION = "cn.m4399.operate.aga.anti.CLOSE_DIALOG";

    /**
     * Holds only the action constant and is never instantiated.
     */
    private CloseDialog() {
    }
}
