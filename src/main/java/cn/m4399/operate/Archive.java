package cn.m4399.operate;

/**
 * A cloud archive of the player: an id the game chooses, a title, the content and the time the
 * server last stored it. The game builds one to save it with {@link CloudArchive#save}; the SDK
 * gives them back from {@link CloudArchive#get} and {@link CloudArchive#list} (a listed archive
 * has no content: read it with get).
 */
public class Archive {
    private int id;
    private String title;
    private String content;
    /**
     * Not set by the constructor, so a game-built archive holds 0 until the server's value is set.
     */
    private long updateTime;

    /**
     * @param id      The archive's id, the slot it is saved in.
     * @param title   A short title the game shows in its list.
     * @param content The archive's content.
     */
    public Archive(int id, String title, String content) {
        // Nothing is checked: a null title or content is kept as given.
        this.id = id;
        this.title = title;
        this.content = content;
    }

    /** The archive's id. */
    public int getId() {
        return id;
    }

    /** Set the archive's id. */
    public void setId(int id) {
        this.id = id;
    }

    /** The title. */
    public String getTitle() {
        return title;
    }

    /** Set the title. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** The content; null in a listed archive. */
    public String getContent() {
        return content;
    }

    /** Set the content. */
    public void setContent(String content) {
        this.content = content;
    }

    /** When the server stored the archive, in milliseconds since the epoch; 0 before it did. */
    public long getUpdateTime() {
        return updateTime;
    }

    /** Set the update time, in milliseconds since the epoch. */
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
