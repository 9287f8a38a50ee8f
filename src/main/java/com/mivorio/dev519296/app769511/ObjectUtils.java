package com.mivorio.dev519296.app769511;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
