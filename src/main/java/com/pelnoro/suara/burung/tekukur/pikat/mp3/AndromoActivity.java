/*
 * Base activity that sets the screen's layout and sets up the support action bar. When the toolbar
 * is enabled, Up is shown only if isParentReachable says so, and after the window is laid out the
 * subclass gets colorPrimary and the toolbar title color through onToolbarSwatchReady; otherwise
 * the bar is hidden. ParentResolver looks up candidate parent classes in the package manager. The
 * three-argument onCreateOptionsMenu tints menu icons with the same title color.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, the action bar (title, Up button) and reports
 * the action bar's colors through onToolbarSwatchReady, so the screen can match its look.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen's parent can be reached: one of the class names the activity
     * gives in getParentClassNamesArray is an activity of this app other than itself.
     */
    static class ParentResolver {

        // The navigation style does not change the answer
        boolean isReachable(Activity activity, String navigationStyle) {
            // Only AndromoActivity subclasses can name parents; any other activity is reported
            // unreachable.
            if (activity instanceof AndromoActivity) {
                String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
                if (classNames != null) {
                    for (String className : classNames) {
                        // Null, empty and self names are skipped, so a screen never counts itself
                        // as its own parent.
                        if (className != null && className.length() > 0
                                && !className.equals(activity.getClass().getName())) {
                            try {
                                // getActivityInfo throws NameNotFoundException unless the
                                // component is declared in this app's manifest, so reaching the
                                // next line means the parent exists, and the first such name ends
                                // the search.
                                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                                return true;
                            } catch (PackageManager.NameNotFoundException e) {
                                // Not an activity of this app; try the next name
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the action bar's background and title colors are known.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is fetched; a null bar, as with a theme without
        // one, skips all toolbar setup.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

                // Posted, so the subclass has finished onCreate (its views exist) when it runs
                getWindow().getDecorView().post(new Runnable() {

                    @Override
                    public void run() {
                        onToolbarSwatchReady(ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimary),
                                getToolbarTitleColor());
                    }
                });
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        // The action bar shows the activity title
        setTitle(titleResId);
    }

    /**
     * Finishes an options menu the subclass has inflated. Unless keepIconColors is set, the item
     * icons take the action bar's title color, so they stay readable on the bar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors) {
            // Read once before the loop; it is -1 when the theme has no toolbar_theme, which as an
            // ARGB int is opaque white.
            int titleColor = getToolbarTitleColor();
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so the filter does not tint
                    // other users of the same resource; SRC_IN keeps the icon's shape and replaces
                    // its color.
                    icon.mutate().setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // The inflater is not used here: the subclass has already inflated the menu before
        // calling.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The title text color of the theme's toolbar_theme, or -1 when the theme names none.
     */
    private int getToolbarTitleColor() {
        // 0 means the theme does not define toolbar_theme.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme == 0) {
            return -1;
        }
        // Resolves the title text appearance of that toolbar theme, then its text color.
        return ThemeUtils.getTextColor(ThemeUtils.getTitleTextAppearance(this, toolbarTheme));
    }
}
