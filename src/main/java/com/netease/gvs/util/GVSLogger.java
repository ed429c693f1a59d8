/*
 * Thin wrapper over android.util.Log that drops messages below a shared static level and defaults
 * the tag to "GVS". The array and varargs overloads join their parts with no separator, even when
 * the message will be dropped, and then pass the result to the two-argument methods, which do the
 * filtering.
 */
package com.netease.gvs.util;

import android.util.Log;

public class GVSLogger {

    private static final String TAG = GVSLogger.class.getSimpleName();

    /**
     * Minimum priority that gets logged. VERBOSE is the lowest Log constant and lets everything
     * through; setLevel(Log.WARN) would keep only w and e calls.
     */
    private static int level = Log.VERBOSE;

    private static final String tag = "GVS";

    public static void setLevel(int level) {
        GVSLogger.level = level;
    }

    public static void d(String msg) {
        d(tag, msg);
    }

    public static void i(String msg) {
        i(tag, msg);
    }

    public static void w(String msg) {
        w(tag, msg);
    }

    public static void e(String msg) {
        e(tag, msg);
    }

    public static void v(String msg) {
        v(tag, msg);
    }

    /**
     * Joins the elements with no separator and logs under the GVS tag. For example, {"a=", "1"}
     * logs "a=1", and a null element appends "null".
     */
    public static void d(String[] msg) {
        StringBuilder sb = new StringBuilder();
        for (String m : msg)
            sb.append(m);
        d(sb.toString());
    }

    public static void i(String[] msg) {
        StringBuilder sb = new StringBuilder();
        for (String m : msg)
            sb.append(m);
        i(sb.toString());
    }

    public static void w(String[] msg) {
        StringBuilder sb = new StringBuilder();
        for (String m : msg)
            sb.append(m);
        w(sb.toString());
    }

    public static void e(String[] msg) {
        StringBuilder sb = new StringBuilder();
        for (String m : msg)
            sb.append(m);
        e(sb.toString());
    }

    public static void v(String[] msg) {
        StringBuilder sb = new StringBuilder();
        for (String m : msg)
            sb.append(m);
        v(sb.toString());
    }

    /**
     * Filtering happens only in these two-argument methods: a message is logged when its priority
     * is at or above level.
     */
    public static void d(String tag, String msg) {
        if (Log.DEBUG >= level)
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (Log.INFO >= level)
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (Log.WARN >= level)
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (Log.ERROR >= level)
            Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (Log.VERBOSE >= level)
            Log.v(tag, msg);
    }

    /**
     * With exactly one message argument, Java picks d(String, String) instead. This overload
     * handles two or more parts, or an explicit array, and joins them before filtering.
     */
    public static void d(String tag, String... msg) {
        StringBuilder sb = new StringBuilder();
        for (String m : msg)
            sb.append(m);
        d(tag, sb.toString());
    }

    public static void i(String tag, String... msg) {
        StringBuilder sb = new StringBuilder();
        for (String m : msg)
            sb.append(m);
        i(tag, sb.toString());
    }

    public static void w(String tag, String... msg) {
        StringBuilder sb = new StringBuilder();
        for (String m : msg)
            sb.append(m);
        w(tag, sb.toString());
    }

    public static void e(String tag, String... msg) {
        StringBuilder sb = new StringBuilder();
        for (String m : msg)
            sb.append(m);
        e(tag, sb.toString());
    }

    public static void v(String tag, String... msg) {
        StringBuilder sb = new StringBuilder();
        for (String m : msg)
            sb.append(m);
        v(tag, sb.toString());
    }
}
