package com.garrotro.megamix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate asks the screen for its layout through the setContentView()
 * hook, makes the layout's Toolbar (R.id.toolbar) the action bar when the screen wants one, and
 * shows Up when a parent screen can be reached. Once the screen's own onCreate has run, the
 * screen is told its toolbar colours from the theme through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go Up to.
     */
    public static class NavigationHelper {
        /**
         * True when one of the activity's parent classes (getParentClassNamesArray) exists in
         * this app. style is the look the screen is drawn in ("material"); it does not change the
         * answer.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this app; try the next one.
                    }
                }
            }
            return false;
        }
    }

    /** The kind of screen, as reported to analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** The screen's title, as reported to analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True when the layout's Toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True for a screen that shows one item in detail. */
    protected abstract boolean isDetailActivity();

    /** True when the action bar shows Up. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens this one can go Up to. */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Tells the screen its toolbar colours once its views exist: the theme's colorPrimary and
     * the toolbar theme's text colour, each -1 when the theme does not set it.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Runs after the screen's onCreate, so the views the screen colours (such as its inflated
     * controls) are in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int textColor = -1;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), textColor);
    }

    /** Up goes back to the screen this one was opened from. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Shows the title on the toolbar (and as the activity title). */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes a menu the screen has inflated. This base has no items of its own to add, so
     * addOwnItems (false from every screen) changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
