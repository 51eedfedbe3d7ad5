package cn.m4399.operate.cloud.archive;

/**
 * The player a cloud archive call speaks for, as it was when the call's CloudArchive was made.
 */
public final class CloudArchiveUser {
    /** The player's id. */
    public final String uid;
    /** The login state that proves the player to the server. */
    public final String state;
    /** The player's level. */
    public final String level;

    /** A player as the archive calls send them. */
    public CloudArchiveUser(String uid, String state, String level) {
        // The fields are final, so a call keeps the player it was made with.
        this.uid = uid;
        this.state = state;
        this.level = level;
    }
}
