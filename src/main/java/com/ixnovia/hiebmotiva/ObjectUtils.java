/*
 * Compares two values for equality, treating two nulls as equal.
 */
package com.ixnovia.hiebmotiva;

public class ObjectUtils {
    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
