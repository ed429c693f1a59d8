/*
 * Shows short toasts from any thread by posting them to the app's shared handler with the
 * application context, so no activity is needed.
 */
package com.netease.gvs.util;

import android.widget.Toast;

import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSHandler;

/*
 * Toast 显示辅助类，函数可以在非UI线程中正常显示
 */
public class GVSToastHelper {
	/** @deprecated 使用{@link #makeText(int)} */
	@Deprecated
	public static void makeText(final String text) {
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GVSApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The resource id is resolved only when the posted task runs.
	 */
	public static void makeText(final int res) {
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GVSApplication.getInstance(), res, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
