/*
 * Wraps AESUtil encryption and decryption with NEConfig's key and returns null on failure. It also
 * offers helpers that split "k=v" strings into an ordered map and parse integers with -1 as the
 * fallback.
 */
package com.netease.loginapi.util;

import android.content.Context;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELog;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Basic String Util
 */
public class StringUtil {

    private final static String TAG = "StringUtil";

    public static String getAESEncryptString(Context context, String sourceString){
        String tEncryptStr = null;
        String hexPasswd = NEConfig.getKey();
        try {
            // Exceptions are caught and printed, so a failure yields null rather than throwing.
            tEncryptStr = AESUtil.encrypt(sourceString, hexPasswd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NELog.d(TAG, "enc result: "+tEncryptStr);
        return tEncryptStr;
    }

    public static String getAESDencryptString(Context context, String sourceString){
        String tEncryptStr = null;
        String hexPasswd = NEConfig.getKey();
        try {
            tEncryptStr = AESUtil.desEncrypt(sourceString, hexPasswd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NELog.d(TAG, "denc enc: "+sourceString);
        return tEncryptStr;
    }

    public static HashMap<String, String> splitUrl(String url, String split) {
        HashMap<String, String> hashMap = new LinkedHashMap<String, String>();

        // split takes a regex, so separators such as "|" need escaping.
        String[] kvPairs = url.split(split);
        for (String kvPair : kvPairs) {
            int position = kvPair.indexOf("=");
            // Splitting "a=1&=2&b&c=" on "&" gives {a=1, c=""}, because pieces without a key are
            // skipped.
            if (position <= 0) {
                continue;
            }

            // Only the first '=' splits, so "k=a=b" maps k to "a=b", and a repeated key keeps the
            // last value.
            hashMap.put(kvPair.substring(0, position), kvPair.substring(position+1));
        }

        return hashMap;
    }

    public static int parseInt(String strInt) {
        int intvalue = -1;
        try {
            // Null or non-numeric input throws NumberFormatException, which leaves -1 as the
            // result.
            intvalue = Integer.parseInt(strInt);
        } catch (NumberFormatException e) {
            // not a number: keep -1
        }

        return intvalue;
    }
}
