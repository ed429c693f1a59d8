/*
 * Static helpers that query ConnectivityManager for the current connection state and type. The
 * no-argument methods use the application context from GVSApplication.getInstance(), so they block
 * until the application exists. The others take the Context they are given. init does nothing.
 */
package com.netease.gvs.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class GVSNetworkManager {
    private static final String TAG = GVSNetworkManager.class.getSimpleName();

    public static void init() {
    }

    /**
     * 判断是否有网络连接
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) GVSApplication.getInstance()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Counts a network that is still connecting as connected, unlike the Wi‑Fi and mobile
        // checks below, which require a full connection.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * 判断是否有wifi连接
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Looks only at the Wi‑Fi network, whether or not it is the active one.
        return mWifiNetwork != null && mWifiNetwork.isConnected();
    }

    /**
     * 判断移动网络是否有连接
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifiNetwork = cm
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Looks only at the mobile network, whether or not it is the active one.
        return mWifiNetwork != null && mWifiNetwork.isConnected();
    }

    public static String getNetworkType() {
        return getNetworkType(GVSApplication.getInstance());
    }

    /**
     * 检测手机的网络类型。
     */
    public static String getNetworkType(Context context) {
        String networkType = "Unknown";
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getActiveNetworkInfo();

        if (info == null) {
            networkType = "NotReachable";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = "WIFI";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "4G";
                    break;
                default:
                    break;
            }
        }
        return networkType;

    }
}
