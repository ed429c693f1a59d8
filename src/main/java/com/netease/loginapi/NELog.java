/*
 * Gates logging on NEConfig.SDK_DEBUG, which starts as true; each method writes through Log.i only
 * while that flag is set.
 */
package com.netease.loginapi;

import android.util.Log;

public class NELog {

	public static void i(String TAG , String info){
			if(NEConfig.SDK_DEBUG)
				Log.i(TAG, info);
	}
	
	public static void d(String TAG , String info){
	    if(NEConfig.SDK_DEBUG)
	        Log.i(TAG, info);
	}
	
	public static void e(String TAG , String info){
	    if(NEConfig.SDK_DEBUG)
	        Log.i(TAG, info);
	}
}
