package cn.m4399.operate;

/**
 * The game's union (channel) the recharge and the user center report.
 */
public class UnionInfo {
    /** The union's name; empty when there is none. */
    public String union = "";
}
