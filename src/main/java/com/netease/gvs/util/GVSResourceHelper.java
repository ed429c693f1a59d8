/*
 * Static shortcuts that read values through the application singleton's Resources, so they work
 * without a Context but only after the application instance exists. Each getter passes its id
 * straight to the platform, which throws Resources.NotFoundException for an unknown id.
 */
package com.netease.gvs.util;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.netease.gvs.app.GVSApplication;

public class GVSResourceHelper {

    public static String getString(int resId) {
        return GVSApplication.getInstance().getResources().getString(resId);
    }

    public static Drawable getDrawable(int resId) {
        return GVSApplication.getInstance().getResources().getDrawable(resId);
    }

    public static int getColor(int redId) {
        return GVSApplication.getInstance().getResources().getColor(redId);
    }

    public static int getInteger(int redId) {
        return GVSApplication.getInstance().getResources().getInteger(redId);
    }

    /**
     * Resolves references (the true argument) and reads the raw data as a float, which is
     * meaningful only for a plain float resource.
     */
    public static float getFloat(int resId) {
        TypedValue typedValue = new TypedValue();
        GVSApplication.getInstance().getResources().getValue(resId, typedValue, true);
        return typedValue.getFloat();
    }

    public static float getDimension(int resId) {
        return GVSApplication.getInstance().getResources().getDimension(resId);
    }

    /**
     * Returns the integer pixel size widened to float; the platform rounds the dimension and makes
     * any nonzero value at least 1 px.
     */
    public static float getDimensionPixelSize(int resId) {
        return GVSApplication.getInstance().getResources().getDimensionPixelSize(resId);
    }

    public static String[] getStringArray(int resId) {
        return GVSApplication.getInstance().getResources().getStringArray(resId);
    }

    public static int getDrawableIdentifier(String name) {
        return getResourceIdentifier(name, "drawable");
    }

    public static int getStringIdentifier(String name) {
        return getResourceIdentifier(name, "string");
    }

    /**
     * Looks up an id by resource name and type in the app's own package. It returns 0 when no such
     * resource exists, so callers must check for 0 before using the id.
     */
    public static int getResourceIdentifier(String name, String resourceType) {
        return GVSApplication.getInstance().getResources().getIdentifier(name, resourceType,
                GVSApplication.getInstance().getPackageName());
    }
}
