/*
 * Counts up atomically from 1000, so the first code is 1001 and concurrent callers never get the
 * same one.
 */
package com.ixlerel.dev739608.app942202;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other request of this process uses.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
