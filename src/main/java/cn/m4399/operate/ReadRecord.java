package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.AppConfigs;

/**
 * The newest item of a kind (notice, message) that the current player has read, kept per uid.
 */
abstract class ReadRecord {

    private final String kind;

    ReadRecord(String kind) {
        this.kind = kind;
    }

    private String key() {
        // The uid in the key keeps each player's record apart, so a different player starts with
        // nothing read.
        return "m4399_ope_read_" + kind + "_" + AppConfigs.get().currentUser().uid;
    }

    /**
     * Whether the player has read the item; an empty id (there is none) counts as read.
     */
    public boolean isRead(String id) {
        // Only the last marked id is kept, so any other id, older ones included, counts as unread.
        return TextUtils.isEmpty(id) || id.equals(SharedPrefs.getString(key(), ""));
    }

    /**
     * Record that the player has read the item, the newest of its kind.
     */
    public void markRead(String id) {
        SharedPrefs.putString(key(), id);
    }
}
