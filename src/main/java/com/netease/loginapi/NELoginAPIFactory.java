/*
 * Lazily builds one NELoginAPIImpl from the application context, double-checked under a class
 * lock; getInstance() returns null until createAPI receives a non-null context.
 */
package com.netease.loginapi;

import android.content.Context;

public class NELoginAPIFactory {

	private static INELoginAPI instance = null;

	public static INELoginAPI createAPI(Context context) {
		if (context == null) {
			return null;
		} else if (instance != null) {
			return instance;
		}

		synchronized (NELoginAPIFactory.class) {
			if (instance == null) {
				instance = new NELoginAPIImpl(context.getApplicationContext());
			}

			return instance;
		}
	}
	
	public static INELoginAPI getInstance() {
	    return instance;
	}
	
}
