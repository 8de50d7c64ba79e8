/*
 * Base screen that subclasses fill in through abstract hooks. onCreate calls the subclass's
 * setContentView, then shows or hides the support action bar and offers Up for detail screens or
 * screens whose parent is reachable. onPostCreate reads colorPrimary and colorAccent through
 * ThemeAttributes and passes them to onToolbarSwatchReady. Pressing Up finishes the screen rather
 * than opening a parent. ParentChecker decides reachability by comparing this class's full name
 * with the package-qualified names from getParentClassNamesArray.
 */
package com.ixnovia.hiebmotiva;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, sets up the action bar and hands the theme's
 * toolbar colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen is reachable as this screen's parent.
     */
    static class ParentChecker {
        /**
         * True when the screens list names a screen other than this one, which Up can go back
         * to. The theme name does not change the answer.
         */
        boolean isReachable(AndromoActivity activity, String themeName) {
            // Entries are class names relative to the package, so the prefix turns them into full
            // names; e.g. with package p, the entry "Main" becomes "p.Main".
            String packagePrefix = activity.getPackageName() + ".";
            for (String className : activity.getParentClassNamesArray()) {
                // Returns at the first entry that is not this class; an empty array gives false.
                if (!activity.getClass().getName().equals(packagePrefix + className)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the theme's colours are known: the toolbar colour and the accent, -1 where the
     * theme has none.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColour, int accent);

    /**
     * Called when ads may load after the screen has settled; ads are not shown here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The bar is null under a theme without an action bar, so every use of it is guarded.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // Up is offered for detail screens or when isParentReachable says so; the press
                // itself is handled in onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen's own views exist by now, so the colours can be applied to them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary),
                ThemeAttributes.getColor(this, R.attr.colorAccent));
    }

    protected void setToolbarTitle(int titleResId) {
        // Sets both the activity's title and the action bar's own title, which can differ once the
        // bar has been given one.
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Finishes the options menu the screen has inflated; there are no common items to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addCommonItems) {
        // The inflater and addCommonItems are ignored; the result is the platform default for
        // showing the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, which returns to whatever started it rather than to a
        // declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
