/*
 * Gives the app's label resource id and turns it into the app's name; an id of 0 or less falls
 * back to the package manager's label.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Context;

/**
 * The app's name, as shared text falls back to it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId) {
        return nameId > 0 ? context.getString(nameId) : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
