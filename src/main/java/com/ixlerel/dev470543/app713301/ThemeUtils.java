/*
 * Static helpers that resolve attributes of a Context's current theme into resource ids or colour
 * ints, plus screen-size checks read from the resource configuration. Each call resolves afresh
 * and caches nothing.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme, and the screen's size.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, 0 when the theme has none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed. A literal value, such as a colour given
        // inline, has resourceId 0, so 0 is returned then as well.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeWrapper(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour, which stands out on the theme's background. */
    public static int getContrastColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /** A colour's inactive look in a theme: the colour at the theme's disabled alpha. */
    public static int applyTheme(Context context, int color) {
        TypedValue value = new TypedValue();
        // disabledAlpha is read as a float, or 0.5 when the theme lacks it. 0.5 gives round(127.5)
        // = 128, so 0xFFFF0000 becomes 0x80FF0000.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return (color & 0x00ffffff) | (Math.round(alpha * 255) << 24);
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // A colour resource is read through its ColorStateList's default colour, so a selector
        // works too. An inline colour comes straight from value.data. An unresolved attribute
        // returns 0, which is transparent black.
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
    }

    public static boolean isTablet(Context context) {
        // Uses the smallest width, so the answer does not change when the device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidthDp(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Unlike smallestScreenWidthDp, this value changes with orientation.
        return configuration.screenWidthDp;
    }
}
