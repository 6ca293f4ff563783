/*
 * One process-wide AtomicInteger starts at 1000, so the first code is 1001 and concurrent callers
 * never get the same one; the count restarts with the process.
 */
package com.ixlerel.dev470543.app713301;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, one new number each call, so PendingIntents made with flags 0 are never
 * mistaken for an earlier one.
 */
public final class NotificationIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIdGenerator() {
    }

    public static int nextNotificationId() {
        return lastId.incrementAndGet();
    }
}
