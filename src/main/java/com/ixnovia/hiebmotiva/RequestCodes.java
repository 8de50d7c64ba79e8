/*
 * Returns 1000, 1001 and upward, one code per call; the AtomicInteger keeps the codes distinct
 * across threads.
 */
package com.ixnovia.hiebmotiva;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents that differ only in extras stay apart.
 */
public class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
