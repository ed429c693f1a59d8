/*
 * Keeps the app's persistent settings and small cached values in one private SharedPreferences
 * file, behind static typed getters and setters. init must run before any other call, since every
 * accessor goes through the sharedPref it sets. Each getter supplies a default that is returned
 * while its key has never been written. Each setter writes one key and applies it at once. A few
 * keys are built per item by appending an id or index to a prefix.
 */
package com.netease.gvs.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.gvs.util.GVSUtils;

public class GVSSharedPreference {
    private static final String PREFS_DEVICE_Id = "pref.deviceid";
    /**
     * Name of the preferences file opened by init; changing it makes every stored value appear
     * absent.
     */
    private static final String PREFS_NAME = "_com_netease_csn_pref";
    private static final String PREF_TIME_SYNC_TIMESTAMP = "pref.time_sync_timestamp";
    private static final String PREF_TIME_SYNC_ELAPSETIME = "pref.time_sync_elapsetime";
    private static final String PREF_USER_Id = "pref.accountid";
    private static final String PREF_CATEGORY_HOME = "pref.category_home";
    private static final String PUSH_BIND = "pref.push.bind";
    private static final String PREF_SETTINGS_AUTO_PLAY = "pref.setting_auto_play";
    private static final String PREF_SETTINGS_WIFI_AUTO_PLAY = "pref.setting_wifi_auto_play";
    private static final String PREF_SETTINGS_3G_AUTO_PLAY = "pref.setting_3g_auto_play";
    private static final String PREF_SETTINGS_WIFI_UPLOAD_VIDEO = "pref.settings_wifi_upload_video";
    /**
     * This is a prefix: the work id is appended with no separator, so id 42 is stored under
     * "pref.video_cache42". PREF_GAME_CACHE works the same way.
     */
    private static final String PREF_VIDEO_CACHE = "pref.video_cache";
    private static final String PREF_GAME_CACHE = "pref.game_cache";
    private static final String PREF_GUIDE_VERSION = "pref.guide_version";
    private static final String PREF_URS = "pref.urs";
    private static final String PREF_URS_ID = "pref.urs_id";
    private static final String PREF_URS_TOKEN = "pref.urs_token";
    private static final String PREF_NEWBIE_GUIDE_PUBLISH = "pref.newbie_guide_publish";
    private static final String PREF_NEWBIE_GUIDE_NOTEBOX = "pref.newbie_guide_notebox";
    private static final String PREF_AUTH_PLATFORM = "pref.auth_platform";
    private static final String PREF_SIGNIN_TOKEN = "pref.signin_token";
    private static final String PREF_LOGINED = "pref.logined";
    private static final String PREF_PROFILE_FINISHED = "pref.profile_finished";
    private static final String PREF_APP_INITIALIZED = "pref.app_initialized";
    private static final String PREF_APP_NEW_VERSION = "pref.new_version";
    private static final String PREF_APP_VERSION_DETAIL = "pref.version_detail";
    private static final String PREF_APP_VERSION_LAST_SHOW = "pref.version_last_show";
    /**
     * This is a prefix only: index 0 is stored under "pref_notification_new_0".
     */
    private static final String PREF_NOTIFICATION_NEW = "pref_notification_new_";
    private static final String PREF_USER_TYPE = "pref.user_type";
    private static final String PREF_ACTIVITY_STARTTIME = "pref.activity_starttime";
    private static final String PREF_ACTIVITY_ENDTIME = "pref.activity_endtime";
    private static final String PREF_ACTIVITY_URL = "pref_activity_url";
    private static final String PREF_ACTIVITY_IMAGE = "pref_activity_image";
    private static final String PREF_ACTIVITY_BG_COLOR = "pref_activity_bg_color";
    private static final String PREF_UP_CATEGORY_IDS = "pref.up_category_ids";
    private static final String PREF_UP_INTEREST_IDS = "pref.up_interest_ids";
    private static final String PREF_DOWNLOAD_IDS = "pref.download_ids";
    private static final String TAG = GVSSharedPreference.class.getSimpleName();
    /**
     * Null until init runs, so any accessor used before that throws NullPointerException.
     */
    private static SharedPreferences sharedPref;

    /**
     * MODE_PRIVATE keeps the file readable only by this app. Android hands back the same instance
     * for the same name within a process, so a repeated call just re-assigns the same object.
     */
    public static void init(Context context) {
        sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setUserId(int userid) {
        putInt(PREF_USER_Id, userid);
    }

    /**
     * Returns 0 until setUserId has been called.
     */
    public static int getUserId() {
        return getInt(PREF_USER_Id, 0);
    }

    public static void setUserType(String usertype) {
        putString(PREF_USER_TYPE, usertype);
    }

    /**
     * Like the other string getters here, returns "" when the key is absent, not null.
     */
    public static String getUserType() {
        return getString(PREF_USER_TYPE, "");
    }

    public static void setUrs(String urs) {
        putString(PREF_URS, urs);
    }

    public static String getUrs() {
        return getString(PREF_URS, "");

    }

    public static void setUrsId(String urs) {
        putString(PREF_URS_ID, urs);
    }

    public static String getUrsId() {
        return getString(PREF_URS_ID, "");
    }

    public static void setUrsToken(String token) {
        putString(PREF_URS_TOKEN, token);
    }

    public static String getUrsToken() {
        return getString(PREF_URS_TOKEN, "");
    }

    public static String getAuthPlatform() {
        return getString(PREF_AUTH_PLATFORM, "");
    }

    public static void setAuthPlatform(String authPlatform) {
        putString(PREF_AUTH_PLATFORM, authPlatform);
    }

    public static String getSigninToken() {
        return getString(PREF_SIGNIN_TOKEN, "");
    }

    public static void setSigninToken(String signinToken) {
        putString(PREF_SIGNIN_TOKEN, signinToken);
    }

    public static void setLogined(boolean logined) {
        putBoolean(PREF_LOGINED, logined);
    }

    /**
     * Returns false until setLogined(true) is stored.
     */
    public static boolean isLogined() {
        return getBoolean(PREF_LOGINED, false);
    }

    public static void setProfileFinished(boolean finished) {
        putBoolean(PREF_PROFILE_FINISHED, finished);
    }

    public static boolean isProfileFinished() {
        return getBoolean(PREF_PROFILE_FINISHED, false);
    }

    public static void setCategoryHome(int categoryHome) {
        putInt(PREF_CATEGORY_HOME, categoryHome);
    }

    /**
     * Returns 0 when nothing is stored.
     */
    public static int getCategoryHome() {
        return getInt(PREF_CATEGORY_HOME, 0);
    }

    /**
     * Stored independently of the elapsed-time value; each defaults to 0 when absent.
     */
    public static void setTimeSyncTimestamp(long timestamp) {
        putLong(PREF_TIME_SYNC_TIMESTAMP, timestamp);
    }

    public static long getTimeSyncTimestamp() {
        return getLong(PREF_TIME_SYNC_TIMESTAMP, 0);
    }

    public static void setTimeSyncElapsetime(long elapsetime) {
        putLong(PREF_TIME_SYNC_ELAPSETIME, elapsetime);
    }

    public static long getTimeSyncElapsetime() {
        return getLong(PREF_TIME_SYNC_ELAPSETIME, 0);
    }

    /**
     * Returns "" until setDeviceId stores a value.
     */
    public static String getDeviceId() {
        return getString(PREFS_DEVICE_Id, "");
    }

    public static void setDeviceId(String deviceId) {
        putString(PREFS_DEVICE_Id, deviceId);
    }

    /**
     * Defaults to false.
     */
    public static boolean getPushBind() {
        return getBoolean(PUSH_BIND, false);
    }

    public static void setGuideVersion(String version) {
        putString(PREF_GUIDE_VERSION, version);
    }

    public static String getGuideVersion() {
        return getString(PREF_GUIDE_VERSION, "");
    }

    /**
     * Tells a stored choice apart from the default, which isAutoPlay cannot do because it returns
     * a value either way.
     */
    public static boolean hasSetAutoPlay() {
        return sharedPref.contains(PREF_SETTINGS_AUTO_PLAY);
    }

    public static void setAutoPlay(boolean flag) {
        putBoolean(PREF_SETTINGS_AUTO_PLAY, flag);
    }

    /**
     * With nothing stored, the default follows GVSUtils.poorPerformance() at call time: auto-play
     * is on unless that reports true.
     */
    public static boolean isAutoPlay() {
        return getBoolean(PREF_SETTINGS_AUTO_PLAY, !GVSUtils.poorPerformance());
    }

    public static void setWifiAutoPlay(boolean flag) {
        putBoolean(PREF_SETTINGS_WIFI_AUTO_PLAY, flag);
    }

    /**
     * Defaults to true, unlike is3GAutoPlay, which defaults to false.
     */
    public static boolean isWifiAutoPlay() {
        return getBoolean(PREF_SETTINGS_WIFI_AUTO_PLAY, true);
    }

    public static void set3GAutoPlay(boolean flag) {
        putBoolean(PREF_SETTINGS_3G_AUTO_PLAY, flag);
    }

    public static boolean is3GAutoPlay() {
        return getBoolean(PREF_SETTINGS_3G_AUTO_PLAY, false);
    }

    public static void setWifiUploadVideo(boolean flag) {
        putBoolean(PREF_SETTINGS_WIFI_UPLOAD_VIDEO, flag);
    }

    /**
     * Defaults to true while nothing is stored.
     */
    public static boolean isWifiUploadVideo() {
        return getBoolean(PREF_SETTINGS_WIFI_UPLOAD_VIDEO, true);
    }

    public static void setAppNewVersion(String version) {
        putString(PREF_APP_NEW_VERSION, version);
    }

    public static String getAppNewVersion() {
        // With nothing stored, returns the running app's version from GVSUtils.getAppVersion()
        // rather than an empty string.
        return getString(PREF_APP_NEW_VERSION, GVSUtils.getAppVersion());
    }

    public static void setAppVersionDetail(String detail) {
        putString(PREF_APP_VERSION_DETAIL, detail);
    }

    public static String getAppVersionDetail() {
        return getString(PREF_APP_VERSION_DETAIL, "");
    }

    public static void setAppVersionLastShowTime(long time) {
        putLong(PREF_APP_VERSION_LAST_SHOW, time);
    }

    /**
     * Returns 0 when never stored.
     */
    public static long getAppVersionLastShowTime() {
        return getLong(PREF_APP_VERSION_LAST_SHOW, 0);
    }

    /**
     * Each work id gets its own key, so entries for different ids never overwrite each other.
     */
    public static void setVideoCache(int workid, String cache) {
        putString(PREF_VIDEO_CACHE + workid, cache);
    }

    public static String getVideoCache(int workid) {
        return getString(PREF_VIDEO_CACHE + workid, "");
    }

    /**
     * Keyed per game id, the same way as the video cache.
     */
    public static void setGameCache(int gameid, String cache) {
        putString(PREF_GAME_CACHE + gameid, cache);
    }

    public static String getGameCache(int gameid) {
        return getString(PREF_GAME_CACHE + gameid, "");
    }

    public static void setNewBieGuideNoteboxShown(boolean shown) {
        putBoolean(PREF_NEWBIE_GUIDE_NOTEBOX, shown);
    }

    /**
     * Both newbie-guide flags default to false, so each guide counts as not yet shown.
     */
    public static boolean isNewBieGuideNoteboxShown() {
        return getBoolean(PREF_NEWBIE_GUIDE_NOTEBOX, false);
    }

    public static void setNewBieGuidePublishShown(boolean shown) {
        putBoolean(PREF_NEWBIE_GUIDE_PUBLISH, shown);
    }

    public static boolean isNewBieGuidePublishShown() {
        return getBoolean(PREF_NEWBIE_GUIDE_PUBLISH, false);
    }

    public static void setAppInitialized(boolean flag) {
        putBoolean(PREF_APP_INITIALIZED, flag);
    }

    /**
     * Returns false until setAppInitialized(true) is stored, for example on a fresh install or
     * after the app's data is cleared.
     */
    public static boolean isAppInitialized() {
        return getBoolean(PREF_APP_INITIALIZED, false);
    }

    /**
     * Stores one boolean per index, under PREF_NOTIFICATION_NEW plus the index.
     */
    public static void setNewNotification(int index, boolean flag) {
        putBoolean(PREF_NOTIFICATION_NEW + index, flag);
    }

    /**
     * Returns false for any index never written, including indexes past those
     * updateNewNotification has seen.
     */
    public static boolean getNewNotification(int index) {
        return getBoolean(PREF_NOTIFICATION_NEW + index, false);
    }

    /**
     * Only ever raises flags: index i becomes true when stackSizes[i] > 0 and otherwise keeps its
     * stored value, so clearing a flag takes setNewNotification(i, false). Example: stackSizes {0,
     * 3} with stored {true, false} gives {true, true}. Indexes beyond the array are not touched,
     * and each index is written with its own apply.
     */
    public static void updateNewNotification(int[] stackSizes) {
        for (int i = 0; i < stackSizes.length; i++) {
            setNewNotification(i, stackSizes[i] > 0 || getNewNotification(i));
        }
    }

    public static void setActivityStartTime(long time) {
        putLong(PREF_ACTIVITY_STARTTIME, time);
    }

    /**
     * Start and end times both default to 0 when absent.
     */
    public static long getActivityStartTime() {
        return getLong(PREF_ACTIVITY_STARTTIME, 0);
    }

    public static void setActivityEndTime(long time) {
        putLong(PREF_ACTIVITY_ENDTIME, time);
    }

    public static long getActivityEndTime() {
        return getLong(PREF_ACTIVITY_ENDTIME, 0);
    }

    public static void setActivityUrl(String url) {
        putString(PREF_ACTIVITY_URL, url);
    }

    public static String getActivityUrl() {
        return getString(PREF_ACTIVITY_URL, "");
    }

    public static void setActivityImage(String imgUrl) {
        putString(PREF_ACTIVITY_IMAGE, imgUrl);
    }

    public static String getActivityImage() {
        return getString(PREF_ACTIVITY_IMAGE, "");
    }

    public static void setActivityBgColor(String bgColor) {
        putString(PREF_ACTIVITY_BG_COLOR, bgColor);
    }

    public static String getActivityBgColor() {
        // Defaults to "#FFFFFF" rather than an empty string when no colour was stored.
        return getString(PREF_ACTIVITY_BG_COLOR, "#FFFFFF");
    }

    /**
     * The Up tab's channels: the chosen category ids in page order, as a JSON list ("[]" when none
     * was chosen yet).
     */
    public static void setCategoryIds(String ids) {
        putString(PREF_UP_CATEGORY_IDS, ids);
    }

    /**
     * Returns the stored text as is; parsing it as JSON is left to the caller.
     */
    public static String getCategoryIds() {
        return getString(PREF_UP_CATEGORY_IDS, "[]");
    }

    /**
     * The chosen interest (game style) ids in page order, as for setCategoryIds.
     */
    public static void setInterestIds(String ids) {
        putString(PREF_UP_INTEREST_IDS, ids);
    }

    /**
     * Uses the same "[]" default as getCategoryIds.
     */
    public static String getInterestIds() {
        return getString(PREF_UP_INTEREST_IDS, "[]");
    }

    /**
     * The ids of the games whose download the user started, as a JSON list ("[]" when none).
     */
    public static void setDownloadIds(String ids) {
        putString(PREF_DOWNLOAD_IDS, ids);
    }

    /**
     * Uses the same "[]" default as getCategoryIds.
     */
    public static String getDownloadIds() {
        return getString(PREF_DOWNLOAD_IDS, "[]");
    }

    /**
     * Android's getters throw ClassCastException when the key holds another type, so each key must
     * always be written with the same put method.
     */
    private static int getInt(String key, int defValue) {
        return sharedPref.getInt(key, defValue);
    }

    /**
     * Each put opens a new editor and calls apply(). The in-memory value changes before the call
     * returns, while the disk write happens in the background with no error reported.
     */
    private static void putInt(String key, int value) {
        sharedPref.edit().putInt(key, value).apply();
    }

    private static float getFloat(String key, float defValue) {
        return sharedPref.getFloat(key, defValue);
    }

    private static void putFloat(String key, float value) {
        sharedPref.edit().putFloat(key, value).apply();
    }

    private static long getLong(String key, long defValue) {
        return sharedPref.getLong(key, defValue);
    }

    private static void putLong(String key, long value) {
        sharedPref.edit().putLong(key, value).apply();
    }

    private static String getString(String key, String defaultValue) {
        return sharedPref.getString(key, defaultValue);
    }

    /**
     * A null value removes the key instead of storing null, so the matching getter falls back to
     * its default.
     */
    private static void putString(String key, String value) {
        sharedPref.edit().putString(key, value).apply();
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return sharedPref.getBoolean(key, defaultValue);
    }

    private static void putBoolean(String key, boolean value) {
        sharedPref.edit().putBoolean(key, value).apply();
    }
}
