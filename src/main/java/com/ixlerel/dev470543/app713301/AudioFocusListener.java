/*
 * Receives focus changes, with canDuck set for duckable transient losses.
 */
package com.ixlerel.dev470543.app713301;

public interface AudioFocusListener {
    void onFocusGained();
    void onFocusLost(boolean canDuck);
}
