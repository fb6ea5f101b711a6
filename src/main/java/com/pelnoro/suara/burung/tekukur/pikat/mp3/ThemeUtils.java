/*
 * Resolves theme colors, resource ids and the toolbar title's text appearance.
 * getTitleTextAppearance has to run for an appearance before getTextColor or getInactiveColor,
 * because it caches that appearance's text colors in titleColors by style id. Without that entry,
 * those two fall back to white and to half alpha. The cache is static and shared by all callers
 * for the life of the process.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    /**
     * A negated attribute in a state set means "not in that state", so this set selects the
     * disabled color.
     */
    private static final int[] DISABLED_STATE = new int[]{-android.R.attr.state_enabled};

    // Text colors of the title appearances found by getTitleTextAppearance, resolved in the theme
    // they were looked up in, by appearance style id
    private static final SparseArray<ColorStateList> titleColors = new SparseArray<>();

    /**
     * The color the theme gives the attribute, or -1 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // The default -1, as an int, is 0xFFFFFFFF, which is opaque white.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * The resource id the theme gives the attribute, or 0 when it gives none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resourceId = a.getResourceId(0, 0);
        a.recycle();
        return resourceId;
    }

    /**
     * The style id of the toolbar title's text appearance under the theme themeResId, or 0. Its
     * text colors are resolved in that theme and kept for getTextColor and getInactiveColor.
     */
    static int getTitleTextAppearance(Context context, int themeResId) {
        Context themed = new ContextThemeWrapper(context, themeResId);
        // With no attribute set given, the title appearance comes from the theme's toolbarStyle.
        TypedArray a = themed.obtainStyledAttributes(null, new int[]{R.attr.titleTextAppearance},
                R.attr.toolbarStyle, 0);
        int textAppearance = a.getResourceId(0, 0);
        a.recycle();

        if (textAppearance != 0) {
            TypedArray b = themed.obtainStyledAttributes(textAppearance, new int[]{android.R.attr.textColor});
            ColorStateList colors = b.getColorStateList(0);
            b.recycle();
            if (colors != null) {
                // Only appearances with a text color are cached. Looking up the same id under
                // another theme replaces the entry.
                titleColors.put(textAppearance, colors);
            }
        }
        return textAppearance;
    }

    /**
     * The text color of an appearance found by getTitleTextAppearance; white when it has none.
     */
    static int getTextColor(int textAppearance) {
        ColorStateList colors = titleColors.get(textAppearance);
        return colors != null ? colors.getDefaultColor() : Color.WHITE;
    }

    /**
     * The active color with the alpha of the appearance's disabled text color, or with half its
     * own alpha when the appearance has no disabled color.
     */
    static int getInactiveColor(int textAppearance, int activeColor) {
        int alpha = Color.alpha(activeColor) / 2;
        ColorStateList colors = titleColors.get(textAppearance);
        if (colors != null) {
            int disabled = colors.getColorForState(DISABLED_STATE, colors.getDefaultColor());
            // A disabled color equal to the default counts as none, and the halved alpha stays.
            if (disabled != colors.getDefaultColor()) {
                alpha = Color.alpha(disabled);
            }
        }
        // Example: active 0xFF202020 with no disabled color gives alpha 255 / 2 = 127 and the
        // result 0x7F202020.
        return (alpha << 24) | (activeColor & 0x00FFFFFF);
    }
}
