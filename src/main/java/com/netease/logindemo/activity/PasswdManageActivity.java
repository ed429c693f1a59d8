/*
 * Manages the logged-in account's password and logout. On creation it reads NEConfig's password
 * flag and shows either the set-password or the change-password button. Each button opens a dialog
 * with two fields, which must match and be 6 to 16 characters long before the request goes to the
 * SDK. One handler receives all replies: it shows toasts for results, swaps set for change after a
 * successful set, and on logout success clears login data and returns to LoginActivity.
 */
package com.netease.logindemo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.loginapi.INELoginAPI;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.logindemo.R;

public class PasswdManageActivity extends Activity {
	private static final String TAG = "PasswdManageActivity";

	Button btn_setPasswd, btn_changePasswd;
	AlertDialog dialog_setPasswd = null, dialog_changePasswd = null;
	EditText tx_passwd_ori,tx_passwd1, tx_passwd2;
	Context context = null;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (context == null) {
				// the screen is gone; a confirmed logout still clears the local login data
				if (msg.what == INELoginAPI.HANDLER_REQUEST_LOGOUT_SUCCESS) {
					NEConfig.clearLoginData();
				}
				return;
			}
			switch (msg.what) {
				case INELoginAPI.HANDLER_REQUEST_SET_PASSWD_SUCCESS:
					Toast.makeText(context, R.string.tip_passwd_set_success, Toast.LENGTH_SHORT).show();
					// Once a password is set the account has one, so only the change option stays
					// visible.
					btn_setPasswd.setVisibility(View.GONE);
					btn_changePasswd.setVisibility(View.VISIBLE);
					Log.i(TAG, "password setted success");
					break;
				case INELoginAPI.HANDLER_REQUEST_CHANGE_PASSWD_SUCCESS:
					Toast.makeText(context, R.string.tip_passwd_change_success, Toast.LENGTH_SHORT).show();
					Log.i(TAG, "password change success");
					break;
				case INELoginAPI.HANDLER_REQUEST_LOGOUT_SUCCESS:
					Log.i(TAG, "logout success");
					// Login data is cleared both here and in the destroyed branch above, so a
					// confirmed logout drops local login data whether or not this screen still
					// exists.
					NEConfig.clearLoginData();
					Intent intent=new Intent(context, AppActivity.class);
					// CLEAR_TOP on AppActivity finishes this screen and everything else above
					// AppActivity; LoginActivity is then started on top of it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					startActivity(new Intent(context,LoginActivity.class));
					break;
				case INELoginAPI.HANDLER_REQUEST_SET_PASSWD_ERROR:
					Toast.makeText(context,getResources().getString(R.string.tip_passwd_set_fail)+msg.arg1,Toast.LENGTH_SHORT).show();
					break;
				case INELoginAPI.HANDLER_REQUEST_CHANGE_PASSWD_ERROR:
					Toast.makeText(context,getResources().getString(R.string.tip_passwd_change_fail)+msg.arg1,Toast.LENGTH_SHORT).show();
					break;
				case INELoginAPI.HANDLER_REQUEST_LOGOUT_ERROR:
					// A logout failure shows only the raw error code from arg1.
					Toast.makeText(context,msg.arg1+"",Toast.LENGTH_SHORT).show();
					break;
				case INELoginAPI.NO_NETWORK_ERROR:
					Toast.makeText(context,R.string.tip_network_err,Toast.LENGTH_SHORT).show();
					break;
				case INELoginAPI.NETWORK_EXCEPTION_ERROR:
					Toast.makeText(context,R.string.tip_request_err,Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passwd_manage);
		context=this;
		initViews();
	}

	private void initViews(){
		btn_setPasswd = (Button) findViewById(R.id.btn_set_passwd);
		btn_changePasswd = (Button) findViewById(R.id.btn_change_passwd);
		// The flag decides which button starts out visible. The change button appears only after a
		// successful set.
		if(isPasswdSetted()){
			btn_setPasswd.setVisibility(View.GONE);
		}else{
			btn_changePasswd.setVisibility(View.GONE);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * 设置登陆密码<br/>
	 */
	public void setPasswd(View view) {
		LayoutInflater inflater = getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.dialog_set_passwd, (ViewGroup) findViewById(R.id.dialog_set_passwd));
		tx_passwd1 = (EditText) layout1.findViewById(R.id.pass_init_one);
		tx_passwd2 = (EditText) layout1.findViewById(R.id.pass_init_two);

		dialog_setPasswd = new AlertDialog.Builder(this).setPositiveButton(R.string.dialog_ensure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pass1 = tx_passwd1.getText().toString();
				String pass2 = tx_passwd2.getText().toString();
				if(pass1.equals(pass2)){
					Log.d(TAG,"passwords match");
					// The length check runs only after both entries match. For example, "abc12"
					// typed twice fails the 6–16 range and gets the length toast, and so does a
					// 17-character entry.
					if(pass1.length()<6||pass1.length()>16){
						Toast.makeText(context,R.string.tip_type_passwd_length,Toast.LENGTH_SHORT).show();
					}else{
						requestSetCode(pass1);
					}
				}else{
					Toast.makeText(context,R.string.tip_type_passwd_different,Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		dialog_setPasswd.setView(layout1);
		dialog_setPasswd.setTitle(R.string.passwd_set);
		dialog_setPasswd.show();
	}

	/**
	 * 修改登陆密码<br/>
	 */
	public void changePasswd(View view) {
		LayoutInflater inflater = getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.dialog_change_passwd, (ViewGroup) findViewById(R.id.dialog_change_passwd));
		tx_passwd_ori = (EditText) layout1.findViewById(R.id.pass_change_ori);
		// The original-password field is hidden, so the change request sends only the new
		// password.
		tx_passwd_ori.setVisibility(View.GONE);
		tx_passwd1 = (EditText) layout1.findViewById(R.id.pass_change_one);
		tx_passwd2 = (EditText) layout1.findViewById(R.id.pass_change_two);

		dialog_setPasswd = new AlertDialog.Builder(this).setPositiveButton(R.string.dialog_ensure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pass1 = tx_passwd1.getText().toString();
				String pass2 = tx_passwd2.getText().toString();
				if(pass1.equals(pass2)){
					Log.d(TAG,"passwords match");
					if(pass1.length()<6||pass1.length()>16){
						Toast.makeText(context,R.string.tip_type_passwd_length,Toast.LENGTH_SHORT).show();
					}else{
						requestChangePasswd(pass1);
					}
				}else{
					Toast.makeText(context,R.string.tip_type_passwd_different,Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		dialog_setPasswd.setView(layout1);
		dialog_setPasswd.setTitle(R.string.passwd_change);
		dialog_setPasswd.show();
	}

	/**
	 * 退出登录<br/>
	 */
	public void logout(View view){
		requestLogout();
	}

	private boolean isPasswdSetted(){
		String flag_pass=NEConfig.getFlagPass();
		// True only when the flag is present and parses to 1. A null flag or any other number
		// counts as no password set.
		return ((flag_pass!=null)&&(Integer.parseInt(flag_pass)==1));
	}

	private void requestSetCode(String passwd){
		NELoginAPIFactory.getInstance().requestSetPasswd(handler,passwd);
	}

	private void requestChangePasswd(String passwd){
		NELoginAPIFactory.getInstance().requestChangePasswd(handler,passwd);
	}

	private void requestLogout(){
		NELoginAPIFactory.getInstance().requestLogout(handler);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context=null;
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
			// Nulling the handler after removing its messages means nothing queued runs once the
			// screen is destroyed.
			handler=null;
		}
		System.gc();
	}
}
