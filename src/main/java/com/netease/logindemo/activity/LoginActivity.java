/*
 * Entry login screen. On creation it asks NEConfig whether mobile init is still pending; if not
 * and a stored token exists, it has the SDK check that token, and the reply comes back to the
 * handler. A valid token replaces this screen with AppActivity. Otherwise the user stays here and
 * picks SMS or password login through the two button callbacks. The other login screens later
 * restart this activity with FLAG_ACTIVITY_CLEAR_TOP, and that makes it finish itself.
 */
package com.netease.logindemo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.netease.loginapi.INELoginAPI;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.logindemo.R;

public class LoginActivity extends Activity {
	private static final String TAG = "LoginActivity";

	Context context = null;

	/**
	 * Runs the SDK's replies on the main thread. Success swaps this screen for AppActivity. Token,
	 * network and request failures only show a toast, so the login choices stay on screen.
	 */
	Handler  handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// onDestroy clears context, so a reply that arrives after destruction is dropped
			// instead of starting activities or showing toasts.
			if (context == null) {
				return;
			}
			switch (msg.what) {
				case INELoginAPI.HANDLER_REQUEST_CHECK_TOKEN_SUCCESS://token有效,进入主界面
					startActivity(new Intent(context, AppActivity.class));
					finish();
					break;
				case INELoginAPI.HANDLER_REQUEST_CHECK_TOKEN_ERROR://token无效
					Toast.makeText(context, R.string.tip_token_invalid, Toast.LENGTH_SHORT).show();
					break;
				case INELoginAPI.NO_NETWORK_ERROR:
					Toast.makeText(context, R.string.tip_network_err, Toast.LENGTH_SHORT).show();
					break;
				case INELoginAPI.NETWORK_EXCEPTION_ERROR:
					Toast.makeText(context, R.string.tip_request_err, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		checkLoginState();
	}

	/**
	 * 登陆状态判断:<br/>
	 * 未初始化: 需登录<br/>
	 * 已初始化, 无token: 需登录<br/>
	 * 已初始化, 有token: 验证token(requestCheckToken)
	 */
	private void checkLoginState(){
		// When init is pending or there is no token, nothing can be validated, so the method only
		// logs and the login buttons remain the way forward.
		if(NEConfig.needMobInit()){
			Log.i(TAG, "check login state: need init");
		}else{
			Log.i(TAG, "check login state: needn't init, ready to check token");
			String token=NEConfig.getToken();
			if(token!=null){
				requestCheckToken();
			}else{
				Log.i(TAG, "check login state: have no token");
			}
		}
	}

	/**
	 * 验证token是否有效<br/>
	 * token有效:进入主界面<br/>
	 * token无效:提示并留在登录界面
	 */
	private void requestCheckToken(){
		NELoginAPIFactory.getInstance().requestCheckToken(handler);
	}

	public void mobileLogin(View view){
		startActivity(new Intent(this, MobileLoginStepOneActivity.class));
	}

	public void passportLogin(View view){
		startActivity(new Intent(this, URSLoginActivity.class));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int flag=intent.getFlags();
		// After a successful login, the login screens start this activity with CLEAR_TOP to remove
		// the screens above it. The reused instance then closes as well, which leaves the
		// AppActivity started next on top.
		if((flag&Intent.FLAG_ACTIVITY_CLEAR_TOP)!=0){
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context=null;
		if(handler!=null){
			// Pending messages are removed and the handler is nulled, so no queued reply runs
			// against a destroyed activity.
			handler.removeCallbacksAndMessages(null);
			handler=null;
		}
		System.gc();
	}
}
