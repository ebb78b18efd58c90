package com.qiyukf.android.extension.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equals(Object a, Object b) {
        // When the references differ, the result is whatever a's equals says.
        return a == b || (a != null && a.equals(b));
    }
}
