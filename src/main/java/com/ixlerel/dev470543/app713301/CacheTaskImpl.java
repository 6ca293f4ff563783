/*
 * The flag is volatile, so a cancel from one thread is seen by the thread polling isCancelled().
 */
package com.ixlerel.dev470543.app713301;

public final class CacheTaskImpl implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
