package com.allefen.dilbar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the Audio screens. It sets the screen's content through the setContentView() hook,
 * shows the title and the Up button in the action bar, hands the action bar colours to the
 * screen once its controls exist, and navigates Up to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen has a parent screen to go Up to: the first entry of its
     * getParentClassNamesArray() (listed from the parent to home) that names another activity of
     * this app declared in the manifest.
     */
    public static class ParentChecker {

        /**
         * True when the activity has a parent screen to go Up to. The navigation style the
         * screens pass ("material") does not change the answer: every style goes Up the same way.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // The navigation style is passed along but not read; only the existence of a parent
            // decides.
            return findParent(activity) != null;
        }

        /**
         * The component of the activity's parent screen, or null when it has none.
         */
        static ComponentName findParent(Activity activity) {
            // Only AndromoActivity screens can list parent names, so any other activity has no
            // parent.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            // The names are read again on every call, so a screen may return a different array
            // each time.
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            // Package name and PackageManager are read once and used for every candidate name.
            String packageName = activity.getPackageName();
            PackageManager packageManager = activity.getPackageManager();
            for (String className : classNames) {
                // Null and blank entries are skipped; they do not end the search.
                if (className == null || className.trim().isEmpty()) {
                    continue;
                }
                String name = className.trim();
                // Short names are resolved against the app package. With package "p.q", both
                // ".Home" and "Home" give "p.q.Home", and "x.y.Home" is kept as it is.
                if (name.startsWith(".")) {
                    name = packageName + name;
                } else if (name.indexOf('.') < 0) {
                    name = packageName + "." + name;
                }
                // A screen that names itself is skipped, so Up never reopens the screen it leaves.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                // The component always uses this app's package, so only activities of this app can
                // be found.
                ComponentName parent = new ComponentName(packageName, name);
                try {
                    // getActivityInfo serves only as an existence check: a class not declared in
                    // the manifest throws NameNotFoundException.
                    packageManager.getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app; try the next name.
                }
            }
            // Null covers a missing array and an array in which no entry names a declared
            // activity.
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass hook runs before any action bar work, and before the subclass's own
        // onCreate continues, so their findViewById calls see this layout.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow is shown under the same isParentReachable test that
                // onOptionsItemSelected uses, so a visible arrow always has somewhere to go.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so its controls are inflated: hands the screen the action
     * bar colour (colorPrimary) and the action bar's text colour, then posts the delayed ad load.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the text colour is -1, which the screen takes to mean "use the
        // toolbar theme's colour".
        int textColor = actionBar != null ? ThemeUtils.getTextColor(actionBar.getThemedContext()) : -1;
        onToolbarSwatchReady(backgroundColor, textColor);
        // Posting to the decor view defers the ad load to a later pass of the main loop, after
        // create and post-create have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The screen may have been finished before the posted task runs; no ad is loaded
                // then.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the title shown in the action bar.
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Finishes the options menu after the screen has inflated its items. The base adds no items
     * of its own (the screens pass false for the flag), and the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Returning true keeps the menu visible; the inflater and flag are accepted but not used
        // here.
        return true;
    }

    /**
     * Handles the Up button: goes to the parent screen when there is one. Every other item is
     * left unconsumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent upIntent = new Intent().setComponent(parent);
                // CLEAR_TOP with SINGLE_TOP: if the parent is already in the task, the screens
                // above it are removed and that instance gets the intent instead of a new copy
                // being created.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                // This screen finishes even when the parent was not below it in the task, so Up
                // never leaves it on the back stack.
                finish();
                return true;
            }
        }
        // False leaves the item for the caller's own handling or the framework's default.
        return false;
    }

    /**
     * Called once the screen is fully created, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's content view. Called from onCreate. */
    protected abstract void setContentView();

    /** True when the screen has a parent screen to go Up to. */
    protected abstract boolean isParentReachable();

    /** True for a detail screen. */
    protected abstract boolean isDetailActivity();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True when the screen shows the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** The class names of the screen's parents, from the parent to home. */
    public abstract String[] getParentClassNamesArray();

    /** The screen's title for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's type for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Gives the screen the action bar colours once its controls exist: the background colour
     * (-1 when none) and the text colour (-1 to take it from the screen's toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);
}
