/*
 * Reads the theme's background and primary text colours through one styled-attribute lookup,
 * falling back to white or black.
 */
package mbti.kickinglettuce.com.mbtidatabase.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours of the current theme, for rows that reset a highlighted look.
 */
public class PrimaryColor {

    public static int getBackgroundColor(Context context) {
        return themeColor(context, android.R.attr.colorBackground, Color.WHITE);
    }

    public static int getTextColor(Context context) {
        return themeColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Index 0 is the only requested attribute; the colour is read before recycle frees the
        // array.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
