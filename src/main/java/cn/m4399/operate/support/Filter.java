package cn.m4399.operate.support;

/**
 * Decides whether an item is kept.
 */
public interface Filter<T> {
    /**
     * True keeps the item, false drops it.
     */
    boolean accept(T item);
}
