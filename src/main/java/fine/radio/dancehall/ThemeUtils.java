/*
 * Resolves theme attributes to style resources and colours. A caller can resolve an attribute to a
 * style with getThemeResId, layer that style over its context's theme with obtainTheme, and then
 * read the foreground or tint colour from the result. The colour readers fall back to a given
 * colour when the theme lacks the attribute.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() { }

    /**
     * The style that a theme attribute names, or 0.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value; an attribute the theme does not
        // define gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    } // getThemeResId

    /**
     * The context's theme with the style applied over it.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme first copies the context's theme, so attributes the style leaves out keep
        // the context's values.
        theme.setTo(context.getTheme());
        // force is true, so the style's values replace ones already set by the copied theme.
        theme.applyStyle(themeResId, true);
        return theme;
    } // obtainTheme

    /**
     * The theme's primary text colour.
     */
    public static int getForegroundColor(Resources.Theme theme) {
        // A theme without textColorPrimary gives white.
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    } // getForegroundColor

    /**
     * The theme's colour for controls, or the base colour when it has none.
     */
    public static int getTintColor(Resources.Theme theme, int baseColor) {
        return getColor(theme, R.attr.colorControlNormal, baseColor);
    } // getTintColor

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        // A one-element attribute array, so the colour sits at index 0; recycle in finally returns
        // the TypedArray even if getColor throws.
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    } // getColor

} // ThemeUtils
