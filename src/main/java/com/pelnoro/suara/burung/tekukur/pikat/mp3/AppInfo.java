/*
 * Helpers that read the application's label and the theme's primary color from a Context.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.content.Context;

final class AppInfo {

    /**
     * The application's label. The theme color the callers pass along does not change the name.
     */
    static String getAppName(Context context, int themeColor) {
        // loadLabel yields a CharSequence, so it is turned into a String here.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme's colorPrimary, or -1 when the theme has none.
     */
    static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }
}
