package cn.m4399.operate;

/**
 * A newer build of the game that the player may upgrade to.
 */
public class UpgradeInfo {
}
