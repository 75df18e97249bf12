/*
 * Base for the app's screens. onCreate applies the detail overrides to the theme for detail
 * screens, paints the window, lets the subclass set its layout, then installs the toolbar found
 * there as the action bar, with Up shown when a parent is reachable. After creation, onPostCreate
 * hands subclasses the toolbar theme's primary colour and a contrasting text colour. The options
 * menu always gets a Preferences item. Up walks the subclass's parent class names and opens the
 * first one that resolves, clearing the screens above it.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: its layout, the toolbar as action bar with Up to the parent screen, the
 * toolbar theme's colours, and the options menu with Preferences.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: one of its parent class names is a screen
     * of this app other than the screen itself.
     */
    public static class ParentChecker {

        /**
         * Goes through the names in order and answers true at the first that loads as a class
         * other than the screen's own. Names that can't be loaded are skipped, so an empty array,
         * or one naming only the screen itself, gives false.
         */
        public boolean check(AndromoActivity activity, String style) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    if (Class.forName(name) != activity.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
            return false;
        }
    }

    /**
     * Null when the layout has no view with id toolbar; it is looked up even when the toolbar is
     * disabled.
     */
    protected Toolbar toolbar;

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Read in onCreate for the Up arrow and in onOptionsItemSelected to allow Up navigation; the
     * default false turns both off.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** False lets this class paint the window in the theme's window colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Fully qualified class names, tried in order by Up; they are loaded with Class.forName, so
     * they must be the classes' binary names.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The theme's detail overrides style, applied to detail screens. */
    protected int getDetailOverridesResId() {
        return DisplayUtils.getThemeResourceId(this, R.attr.detail_overrides);
    }

    /** Called once the screen is built, with the toolbar theme's colour and its title colour. */
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate and before the layout is inflated, so every
        // view of the screen is built with the overridden attributes.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        if (!getHandleCustomWindowColor()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(AppHelper.getWindowColor(this)));
        }
        setContentView();
        toolbar = findViewById(R.id.toolbar);
        // With the toolbar disabled or missing from the layout, no action bar is set here.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posted after the subclass's onCreate, so the views it inflates there exist.
        int color = DisplayUtils.getPrimaryColor(this, DisplayUtils.getThemeResourceId(this, R.attr.toolbar_theme));
        onToolbarSwatchReady(color, DisplayUtils.getContrastColor(color));
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Adds the app's own items to a screen's menu; showAsAction lets them into the toolbar when
     * there is room, false keeps them in the overflow.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        // CATEGORY_SECONDARY sorts Preferences after items in the default category that subclasses
        // add.
        MenuItem item = menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            Navigator.navigate(this, new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Up only acts when a parent is reachable; otherwise, and when no parent name loads, the
        // item goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String name : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(name));
                    // CLEAR_TOP removes the screens above an existing instance of the parent. This
                    // screen then finishes, and the loop stops at the first name that loads.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Navigator.navigate(this, intent);
                    finish();
                    return true;
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
