package com.netease.logindemo.util;

/**
 * Input checks of the login screens.
 */
public class TypeValidateUtil {

    /** 11 digits starting with 1 */
    public static boolean isMobileNum(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    /** 6 digits */
    public static boolean isSmsCode(String s) {
        return s != null && s.matches("\\d{6}");
    }

    /** 6 to 16 characters */
    public static boolean isPasswd(String s) {
        return s != null && s.length() >= 6 && s.length() <= 16;
    }

    /** an e-mail address or a mobile number */
    public static boolean isAccount(String s) {
        return isMobileNum(s) || (s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"));
    }
}
