package cn.m4399.operate;

/**
 * Reports the steps of an upgrade.
 *
 * @param <T> The data a finished step gives.
 */
public interface UpgradeProgress<T> {
}
