/*
 * Shows short coloured banner messages with the Crouton library in three styles: alert, confirm
 * and info. A static block builds the styles once. They share one 1000 ms configuration and take
 * their height from a dimension resource, and styleMap links each GVSCroutonType to its Style.
 * Callers holding an Activity show a message directly. makeText(type, resId) has no Activity, so
 * it posts a CROUTON_SHOW event carrying the type and resource id on the event bus for a
 * subscriber to display. makeText(activity, type, resId) accepts that same type and id pair.
 */
package com.netease.gvs.util;

import android.app.Activity;
import android.os.Bundle;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSOtherEvent;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

public class GVSCroutonHelper {
    private static final String TAG = GVSCroutonHelper.class.getSimpleName();
    public static final String ARG_RES_ID = "res_id";

    public enum GVSCroutonType {ALERT, CONFIRM, INFO}

    public static final Style GVS_ALERT;
    public static final Style GVS_CONFIRM;
    public static final Style GVS_INFO;
    /**
     * Public and not final, so any caller can replace or change it; makeText(activity, type,
     * resId) uses whatever Style it holds for the type.
     */
    public static Map<GVSCroutonType, Style> styleMap;

    static {
        final Configuration config = new Configuration.Builder()
                .setDuration(1000).build();

        GVS_ALERT = new Style.Builder()
                .setConfiguration(config).setBackgroundColorValue(0xFFFF4444)
                .setHeightDimensionResId(R.dimen.tab_h).build();
        GVS_CONFIRM = new Style.Builder()
                .setConfiguration(config).setBackgroundColorValue(0xFF99CC00)
                .setHeightDimensionResId(R.dimen.tab_h).build();
        GVS_INFO = new Style.Builder()
                .setConfiguration(config).setBackgroundColorValue(0xFF33B5E5)
                .setHeightDimensionResId(R.dimen.tab_h).build();

        // Double-brace initialisation creates an anonymous HashMap subclass and fills it in its
        // instance initialiser.
        styleMap = new HashMap<GVSCroutonType, Style>() {{
            put(GVSCroutonType.ALERT, GVS_ALERT);
            put(GVSCroutonType.CONFIRM, GVS_CONFIRM);
            put(GVSCroutonType.INFO, GVS_INFO);
        }};
    }

    /**
     * The plain-text variants are deprecated in favour of the resource-id overloads below.
     */
    @Deprecated
    public static void makeAlertText(Activity activity, String text) {
        Crouton.makeText(activity, text, GVS_ALERT).show();
    }

    @Deprecated
    public static void makeConfirmText(Activity activity, String text) {
        Crouton.makeText(activity, text, GVS_CONFIRM).show();
    }

    @Deprecated
    public static void makeInfoText(Activity activity, String text) {
        Crouton.makeText(activity, text, GVS_INFO).show();
    }

    public static void makeAlertText(Activity activity, int resId) {
        Crouton.makeText(activity, resId, GVS_ALERT).show();
    }

    public static void makeConfirmText(Activity activity, int resId) {
        Crouton.makeText(activity, resId, GVS_CONFIRM).show();
    }

    public static void makeInfoText(Activity activity, int resId) {
        Crouton.makeText(activity, resId, GVS_INFO).show();
    }

    public static void makeInfoText(int resId) {
        makeText(GVSCroutonType.INFO, resId);
    }

    /**
     * A subscriber must read the type back under the GVSCroutonType simple class name and the id
     * under ARG_RES_ID, the keys set here.
     */
    public static void makeText(GVSCroutonType type, int resId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(GVSCroutonType.class.getSimpleName(), type);
        bundle.putInt(ARG_RES_ID, resId);
        GVSEventBusManager.getEventBus().post(
                new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.CROUTON_SHOW, bundle));
    }

    public static void makeText(Activity activity, GVSCroutonType type, int resId) {
        Crouton.makeText(activity, resId, styleMap.get(type)).show();
    }

    /**
     * Removes every crouton that is showing or queued, whatever its style.
     */
    public static void cancelAll() {
        Crouton.cancelAllCroutons();
    }
}
