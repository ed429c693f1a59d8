/*
 * Stand-in for ShareSDK's PlatformDb, which no package registry serves: only the members this app
 * calls. Like the SDK it keeps a platform's authorisation in shared preferences; nothing in the
 * stand-in authorises, so it stays empty unless something else has stored one.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
    private static final String KEY_USER_ID = "userID";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences mPreferences;

    PlatformDb(Context context, String platformName) {
        mPreferences = context.getSharedPreferences("cn_sharesdk_db_" + platformName,
                Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return mPreferences.getString(KEY_USER_ID, null);
    }

    public String getToken() {
        return mPreferences.getString(KEY_TOKEN, null);
    }

    void removeAccount() {
        mPreferences.edit().clear().commit();
    }
}
