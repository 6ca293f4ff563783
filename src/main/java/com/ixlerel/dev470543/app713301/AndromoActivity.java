/*
 * Sets up every screen in one order: the subclass lays out its content, then the action bar gets
 * an Up arrow only when the toolbar is on and a parent is reachable. A tap on that arrow opens the
 * first named parent screen. The other hooks are empty defaults that screens override.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's layout through the setContentView() hook, shows
 * its title in the action bar and navigates Up to the parent screen when the theme allows it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the app's theme is of a kind, by the theme's resource name. */
    public static class ThemeChecker {
        /**
         * Matches a substring of the lowercased theme entry name, so the name passed in must be
         * lowercase: an entry "AppTheme.NoActionBar" becomes "apptheme.noactionbar" and matches
         * "noactionbar". A theme id of 0 means the app sets no theme, and the result is always
         * false.
         */
        public boolean hasTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(name);
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout hook runs before getSupportActionBar, so an action bar that the layout step
        // installs is the one configured here.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screens inflate their own menu; returning true shows it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return true;
    }

    /** Called when a delayed ad may load; the screens load their own. */
    public void onDelayedAdLoad() {
    }

    /** Called with a toolbar colour and a text colour for it, -1 when there is none. */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        if (item.getItemId() == android.R.id.home && isParentReachable() && parents != null && parents.length > 0) {
            // CLEAR_TOP brings back a running parent and closes the screens above it, and finish
            // keeps this screen off the back stack. Only the first parent name is ever used.
            Intent up = new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
