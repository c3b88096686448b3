/*
 * Converts between dp or sp and pixels using densities read once when the class loads, so later
 * density changes are not picked up. Results are truncated: at density 2.75, fromDip(10) gives 27
 * and toDip(27) gives 9.
 */
package com.jalrafen.audiobible.util;

import android.util.DisplayMetrics;

import com.jalrafen.audiobible.app.BibleApplication;

public class PixelUtils {

    private final static float _density;
    private final static float _scaledDensity;

    static {

        DisplayMetrics displayMetrics = BibleApplication.getContext().getResources().getDisplayMetrics();

        _density = displayMetrics.density;
        _scaledDensity = displayMetrics.scaledDensity;

    }

    private PixelUtils() {}

    public static int fromDip( int dip ) {
        return (int) ( (float) dip * _density );
    }

    public static int toDip( int px ) {
        return  (int) ( (float) px / _density );
    }

    public static int fromSp( int sp ) {
        return (int) ( (float) sp * _scaledDensity );
    }

    public static int toSp( int px ) {
        return  (int) ( (float) px / _scaledDensity );
    }

}
