package cn.m4399.operate;

/**
 * The newest message the current player has read.
 */
public class MessageReadRecord extends ReadRecord {

    public MessageReadRecord() {
        // The name "message" keeps this record apart from NoticeReadRecord's "notice".
        super("message");
    }
}
