/*
 * Sends app activate and deactivate events through the HTTP singleton only once the app is
 * initialized; until then, each call sends an initialize request instead and skips the event.
 */
package com.netease.gvs.util;

import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.http.GVSAppHttp;

public class GVSLogHelper {

    /**
     * True means the app was already initialized.
     */
    public static boolean logInitialize() {
        if (!GVSSharedPreference.isAppInitialized()) {
            GVSAppHttp.getInstance().initialize();
            return false;
        }
        return true;
    }

    public static void logAppActivate() {
        if (logInitialize()) {
            GVSAppHttp.getInstance().activate();
        }
    }

    public static void logAppDeActivate() {
        if (logInitialize()) {
            GVSAppHttp.getInstance().deActivate();
        }
    }
}
