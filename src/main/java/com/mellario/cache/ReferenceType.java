package com.mellario.cache;

/**
 * 缓存引用
 */
public enum ReferenceType {
    /**
     * <p>
     * 强引用
     * </p>
     */
    STRONG,
    /**
     * <p>
     * 弱引用
     * </p>
     */
    WEAK,
    /**
     * <p>
     * 软引用
     * </p>
     */
    SOFT;
}
