/*
 * AsyncTask's own cancel(boolean) satisfies this interface, so FileInfoTask and LoadTask fit it as
 * they are.
 */
package com.ixlerel.dev470543.app713301;

/**
 * A running track-info lookup, which a screen cancels when the user gives up waiting.
 */
public interface MetadataTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
