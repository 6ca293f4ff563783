/*
 * Broadcast receiver whose onReceive is empty, so every delivered intent is accepted and ignored.
 */
package com.ixlerel.dev470543.app713301;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
