package com.ixlerel.dev470543.app713301;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service behind the screens' ad calls. It is not part of the app's own logic:
 * it shows no ad and makes no call, and leaves the ad area empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
