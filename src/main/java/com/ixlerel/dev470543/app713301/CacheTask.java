/*
 * One thread sets the flag with cancel(), and the task polls it with isCancelled().
 */
package com.ixlerel.dev470543.app713301;

/**
 * A load or save of an audio cache map that another thread may cancel.
 */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
