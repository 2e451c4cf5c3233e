/*
 * Supplies the app's Roboto typefaces from the assets folder, each loaded once on first use and
 * cached in a static field for the rest of the process. Every getter works the same way: if the
 * cached Typeface is null, it is created from the asset path through the given Context, and later
 * calls return that same object whatever Context they pass. getBookFontType loads the Bold file.
 * Loading a font asset is costly, so the cache avoids building a new Typeface for every view that
 * sets a font.
 */
package com.dorsaria.cinematix.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtil {

    /**
     * Asset paths are relative to the assets folder, and a missing file makes createFromAsset
     * throw on the first getter call.
     */
    public static final String FONT_BOOK_FONT_NAME = "fonts/Roboto-Bold.ttf";
    public static final String FONT_REGULAR_FONT_NAME = "fonts/Roboto-Regular.ttf";
    public static final String FONT_MEDIUM_FONT_NAME = "fonts/Roboto-Medium.ttf";
    public static final String FONT_LIGHT_FONT_NAME = "fonts/Roboto-Light.ttf";
    public static final String FONT_THIN_FONT_NAME = "fonts/Roboto-Thin.ttf";
    /**
     * The getters never use or set this instance; all caching lives in the static Typeface fields.
     */
    private static FontUtil mInstance = null;
    private static Typeface mBookFontType = null;
    private static Typeface mRegularFontType = null;
    private static Typeface mMediumFontType = null;
    private static Typeface mLightFontType = null;
    private static Typeface mThinFontType = null;

    public FontUtil() {
    }

    synchronized public static FontUtil shared() {
        return mInstance;
    }

    /**
     * Only the first call's Context is used to load the font, because the result is cached after
     * that.
     */
    public static Typeface getBookFontType(Context c) {
        if (mBookFontType == null) {
            mBookFontType = Typeface.createFromAsset(c
                    .getAssets(), FONT_BOOK_FONT_NAME);
        }
        return mBookFontType;
    }

    public static Typeface getRegularFontType(Context c) {
        if (mRegularFontType == null) {
            mRegularFontType = Typeface.createFromAsset(c
                    .getAssets(), FONT_REGULAR_FONT_NAME);
        }
        return mRegularFontType;
    }

    public static Typeface getMediumFontType(Context c) {
        if (mMediumFontType == null) {

            mMediumFontType = Typeface.createFromAsset(c
                    .getAssets(), FONT_MEDIUM_FONT_NAME);
        }
        return mMediumFontType;
    }

    public static Typeface getLightFontType(Context c) {
        if (mLightFontType == null) {
            mLightFontType = Typeface.createFromAsset(c
                    .getAssets(), FONT_LIGHT_FONT_NAME);
        }
        return mLightFontType;
    }

    public static Typeface getThinFontType(Context c) {
        if (mThinFontType == null) {
            mThinFontType = Typeface.createFromAsset(c
                    .getAssets(), FONT_THIN_FONT_NAME);
        }
        return mThinFontType;
    }
}
