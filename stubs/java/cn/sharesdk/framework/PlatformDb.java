/*
 * Stand-in for ShareSDK's PlatformDb, which no package registry serves: only the members this app
 * calls. Like the SDK it keeps a platform's authorisation in shared preferences: Platform.showUser
 * stores it, removeAccount clears it.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
    private static final String KEY_USER_ID = "userID";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_NAME = "nickname";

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

    void putAuthorization(String token, String userId, String userName) {
        mPreferences.edit().putString(KEY_TOKEN, token).putString(KEY_USER_ID, userId)
                .putString(KEY_USER_NAME, userName).commit();
    }

    void removeAccount() {
        mPreferences.edit().clear().commit();
    }
}
