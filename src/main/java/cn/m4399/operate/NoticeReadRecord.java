package cn.m4399.operate;

/**
 * The newest notice the current player has read.
 */
public class NoticeReadRecord extends ReadRecord {

    public NoticeReadRecord() {
        // The name "notice" keeps this record apart from MessageReadRecord's "message".
        super("notice");
    }
}
