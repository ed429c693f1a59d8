/*
 * Holds the product identifier LoginApp sends when requesting app initialization.
 */
package com.netease.logindemo.app;

public class AppConfig {
    // 三方应用标识
    public static final String PRODUCT = "YOUR_PRODUCT_ID";
}
