/*
 * Stand-in for the Baidu Frontia SDK's FrontiaApplication, which no package registry serves:
 * only the members this app calls. The SDK initialised its services here; the stand-in has none,
 * so it is a plain Application.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
