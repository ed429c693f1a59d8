/*
 * Helpers that read device facts independently from the package manager, Build constants, secure
 * settings, display metrics and network interfaces. They keep no state, so any order of calls
 * gives the same answers.
 */
package com.netease.loginapi.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Device facts sent with the login requests. Values that can't be read come back as "".
 */
public class DeviceUtil {

    public static String getApplicationVersion(Context context) {
        try {
            // Flags 0 ask for only the basic package info, which already holds versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The hardware address of the wifi interface, as "aa:bb:cc:dd:ee:ff".
     */
    public static String getMacAddress(Context context) {
        try {
            // Only the interface named wlan0 is asked. If it is absent or reports no hardware
            // address, the result is "".
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan != null ? wlan.getHardwareAddress() : null;
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // b & 0xFF maps the signed byte to 0..255, so %02x prints two lowercase digits.
                // For example, -86 becomes 170, printed as "aa".
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (SocketException e) {
            return "";
        }
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    public static String getSystemName() {
        return "Android";
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Screen size in pixels, "width*height".
     */
    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // For example, a display 1080 wide and 1920 high gives "1080*1920".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String getUniqueId(Context context) {
        // The value is returned exactly as Settings gives it, with no "" fallback like the other
        // helpers use.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The first IPv4 address that is not loopback.
     */
    public static String getIpAddress(Context context) {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, so
            // that order decides which address comes first. IPv6 addresses fail the Inet4Address
            // test and are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // no interfaces
        }
        // Reached when no interface has a non-loopback IPv4 address, or when listing the
        // interfaces throws.
        return "";
    }
}
