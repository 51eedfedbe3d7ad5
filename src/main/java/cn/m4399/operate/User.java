package cn.m4399.operate;

/**
 * The logged-in player, as the game sees it.
 */
public class User {
    /**
     * All fields are final, so a changed player needs a new User.
     */
    private final String uid;
    private final String name;
    private final String nick;
    private final String state;
    private final String phone;
    private final boolean idCheckedReal;
    private final int idCardState;
    private final boolean idCardEditable;

    /**
     * Several String parameters sit next to each other, so swapped arguments still compile. Keep
     * this order in step with the callers.
     */
    public User(String uid, String name, String nick, String state, String phone, boolean idCheckedReal,
                int idCardState, boolean idCardEditable) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.phone = phone;
        this.idCheckedReal = idCheckedReal;
        this.idCardState = idCardState;
        this.idCardEditable = idCardEditable;
    }

    /** The player's id. */
    public String getUid() {
        return uid;
    }

    /** The account name. */
    public String getName() {
        return name;
    }

    /** The nickname. */
    public String getNick() {
        return nick;
    }

    /** The session token the game server checks the login with. */
    public String getState() {
        return state;
    }

    /** The bound phone number, masked, or "". */
    public String getPhone() {
        return phone;
    }

    /** Whether the player passed real-name verification. */
    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    /** The real-name verification state; -1 when the game does not use verification. */
    public int getIdCardState() {
        return idCardState;
    }

    /** Whether the player may still edit the ID card details. */
    public boolean isIdCardEditable() {
        return idCardEditable;
    }

    @Override
    public String toString() {
        return "User{uid='" + uid + "', name='" + name + "', nick='" + nick + "', state='" + state
                + "', phone='" + phone + "', idCheckedReal=" + idCheckedReal + ", idCardState=" + idCardState
                + ", idCardEditable=" + idCardEditable + '}';
    }
}
