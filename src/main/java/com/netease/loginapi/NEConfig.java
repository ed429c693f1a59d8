/*
 * Keeps the login SDK's persistent state as strings in one private SharedPreferences file, reached
 * through static put/get helpers that look the preferences up again on each call. The context
 * comes from the factory's singleton, so NELoginAPIFactory.createAPI must run first; until then
 * getInstance() returns null and every accessor throws NullPointerException. NELoginAPIImpl writes
 * id and key on app init, appsid after an SMS code request, and token and flag_pass after logins
 * and password setting. The can... checks read those values back to tell which request may follow.
 */
package com.netease.loginapi;

import android.content.Context;
import android.content.SharedPreferences;

public class NEConfig {

    /**
     * Class.toString gives "class " followed by the full class name, so that is the log tag.
     */
    private static final String TAG = NEConfig.class.toString();

	/**
	 * Debug开关
	 */
	public static boolean SDK_DEBUG = true;

    private static final String PREFERENCE_NAME = "NELoginConfig";

    private static final String KEY_PRODUCT = "product";
    private static final String KEY_ID = "id";
    private static final String KEY_KEY = "key";

    private static final String KEY_APPSID = "appsid";

    private static final String KEY_USER_NAME = "username";
    private static final String KEY_TOKEN = "token";

    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_FLAG_PASS = "flag_pass";

    /**
     * 清除基本用户数据
     */
    public static void clearLoginData() {
        // Removes only session values, with all removals in one commit; product, id and key stay,
        // so needMobInit() remains false afterwards.
        SharedPreferences pref = getConfigSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(KEY_APPSID);
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_MOBILE);
        editor.remove(KEY_FLAG_PASS);
        editor.remove(KEY_USER_NAME);
        editor.commit();

        NELog.i(TAG, "account info cleared!");
    }

    // ============================ product ===============================

    public static void setProduct(String product) {
        put(KEY_PRODUCT, product);
    }

    public static String getProduct() {
        return get(KEY_PRODUCT);
    }

    // ============================ id,key ===============================

    /** product, id, key在没有调用初始化的情况下全部都是空的 */
    public static boolean needMobInit() {
        // Only the id is checked, so a stored id with no key still counts as initialised.
        return get(KEY_ID) == null;
    }

    public static void setId(String id) {
        put(KEY_ID, id);
    }

    public static String getId() {
        return get(KEY_ID);
    }

    public static void setKey(String key) {
        put(KEY_KEY, key);
    }

    public static String getKey() {
        return get(KEY_KEY);
    }

    // ============================ appsid ===============================

    public static void setAppsid(String appsid) {
        put(KEY_APPSID, appsid);
    }

    public static String getAppsid() {
        return get(KEY_APPSID);
    }

    /**
     * NELoginAPIImpl stores appsid after a successful requestSmsCode, so this turns true once a
     * code has been requested.
     */
    public static boolean canRequestSmsLogin() {
        return getAppsid() != null;
    }

    // ============================ username, token ===============================

    public static void setUserName(String username) {
        put(KEY_USER_NAME, username);
    }

    public static String getUserName() {
        return get(KEY_USER_NAME);
    }

    public static void setToken(String token) {
        put(KEY_TOKEN, token);
    }

    public static String getToken() {
        return get(KEY_TOKEN);
    }

    /** 是否可以进行校验密码(token)请求 */
    public static boolean canRequestCheckToken() {
        return getToken() != null;
    }

    // ============================ mobile, flag_pass ===============================

    public static void setMobile(String mobile) {
        put(KEY_MOBILE, mobile);
    }

    public static String getMobile() {
        return get(KEY_MOBILE);
    }

    public static void setFlagPass(String flag_pass) {
        put(KEY_FLAG_PASS, flag_pass);
    }

    public static String getFlagPass() {
        return get(KEY_FLAG_PASS);
    }

    /** 是否可以进行设置密码请求 */
    public static boolean canRequestSetPasswd() {
        // flag_pass "0" is written after an SMS login, and "1" after setting a password or after a
        // passport login; null or any other value allows neither setting nor changing.
        final String flagPass = getFlagPass();
        return (flagPass != null && flagPass.equals("0"));
    }

    /** 是否可以进行修改密码请求 */
    public static boolean canRequestChangePasswd() {
        final String flagPass = getFlagPass();
        return (flagPass != null && flagPass.equals("1"));
    }

    /** 写入数据 */
    private static void put(String key, String value) {
        SharedPreferences pref = getConfigSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(key, value);
        // commit() writes synchronously, and each put is its own commit, so storing id and then
        // key makes two separate writes.
        editor.commit();
    }

    /** 读出数据 */
    private static String get(String key) {
        SharedPreferences pref = getConfigSharedPreferences();
        // A missing key reads as null, which the need and can checks above rely on.
        return pref.getString(key, null);
    }

    /** 获得参数配置的SharedPreferences */
    private static SharedPreferences getConfigSharedPreferences() {
        SharedPreferences pref = getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref;
    }

    /** 获得Context */
    public static Context getContext() {
        return NELoginAPIFactory.getInstance().getApplicationContext();
    }

}
