/*
 * Sets up the login API when the process starts, and asks for third-party app initialization only
 * when NEConfig reports that it is needed. createAPI runs first, before any getInstance call in
 * this file. The request passes AppConfig.PRODUCT and the handler; every outcome, success or
 * failure, is only logged, and nothing retries.
 */
package com.netease.logindemo.app;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.netease.loginapi.INELoginAPI;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELog;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.logindemo.R;

public class LoginApp extends Application {
    private static final String TAG = "LoginApp";

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化易盾API
        NELoginAPIFactory.createAPI(getApplicationContext());

        // 若当前需要初始化，则请求初始化易盾三方应用
        if(NEConfig.needMobInit()) {
            // Debug logging happens only while NEConfig.SDK_DEBUG is on.
            if(NEConfig.SDK_DEBUG)
                Log.i(TAG, "need init");
            initMobApp();
        } else {
            if(NEConfig.SDK_DEBUG)
                Log.i(TAG, "needn't init");
        }
    }

    /**
     * 初始化易盾三方应用
     */
    private void initMobApp() {
        // 请求初始化三方应用
        requestInitMobApp();
    }

    /**
     * 请求初始化易盾三方应用
     */
    private void requestInitMobApp() {
        // handler is a field initializer, so it is already built when onCreate reaches this call.
        NELoginAPIFactory.getInstance().requestInitMobApp(handler, AppConfig.PRODUCT);
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INELoginAPI.HANDLER_REQUEST_INIT_APP_ERROR:
                    // An init error and a network exception log the same request-error text; only
                    // a missing network logs a different message.
                    NELog.i(TAG,getResources().getString(R.string.tip_request_err));
                    break;
                case INELoginAPI.NO_NETWORK_ERROR:
                    NELog.i(TAG,getResources().getString(R.string.tip_network_err));
                    break;
                case INELoginAPI.NETWORK_EXCEPTION_ERROR:
                    NELog.i(TAG,getResources().getString(R.string.tip_request_err));
                    break;
                case INELoginAPI.HANDLER_REQUEST_INIT_APP_SUCCESS:	// 初始化成功,id和key已保存
                    NELog.i(TAG,"init success, id and key have stored");
                    break;
            }
        }
    };

}
