/*
 * Password login for a phone account. It prefills the number handed over by SMS step two, checks
 * the number and then the password with TypeValidateUtil, and sends them to the SDK, which replies
 * through the handler. Success clears the stack back to LoginActivity and opens AppActivity.
 * Failures show a toast, with the SDK's error code appended for login errors. Switching back to
 * SMS login just finishes this screen, which returns the user to the step-two screen beneath it.
 */
package com.netease.logindemo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.loginapi.INELoginAPI;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.logindemo.R;
import com.netease.logindemo.util.TypeValidateUtil;

public class MobileURSLoginActivity extends Activity {
    private static final String TAG = "URSLoginActivity";

    EditText tx_phoneNum, tx_passwd;
    String phoneNum=null;
    Context context;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // onDestroy nulls context, so replies that arrive late are ignored.
            if (context == null) {
                return;
            }
            switch (msg.what) {
                case INELoginAPI.HANDLER_REQUEST_URS_LOGIN_SUCCESS://登陆成功,进入主界面
                    //清除堆栈
                    Intent intent=new Intent(context,LoginActivity.class);
                    // Same sequence as SMS login: CLEAR_TOP makes LoginActivity finish the screens
                    // above it and then itself, so the AppActivity started next is left alone on
                    // top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    //进入app
                    Intent intent1=new Intent(context,AppActivity.class);
                    startActivity(intent1);
                    MobileURSLoginActivity.this.finish();
                    break;
                case INELoginAPI.HANDLER_REQUEST_URS_LOGIN_ERROR://登陆失败
                    // msg.arg1 carries the SDK's error code, which is appended to the failure
                    // text.
                    Toast.makeText(context, getResources().getString(R.string.tip_login_fail)+msg.arg1, Toast.LENGTH_SHORT).show();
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
        setContentView(R.layout.activity_mobile_urs_login);
        context=this;
        Intent intent=getIntent();
        // The extras must contain the number; step two puts it under "phoneNum".
        phoneNum=intent.getExtras().getString("phoneNum");
        initViews();
    }

    private void initViews() {
        tx_phoneNum = (EditText) findViewById(R.id.mobile_urs_account);
        tx_passwd = (EditText) findViewById(R.id.mobile_urs_passwd);
        tx_phoneNum.setText(phoneNum);
        tx_passwd.requestFocus();
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 登录<br/>
     */
    public void doLogin(View view) {
        String account = tx_phoneNum.getText().toString();
        String passwd = tx_passwd.getText().toString();
        // The number is checked first, so a bad number hides any password error until the number
        // is corrected.
        if (TypeValidateUtil.isMobileNum(account)) {
            if (TypeValidateUtil.isPasswd(passwd)) {
                requestURSLogin(account, passwd);
            } else {
                Toast.makeText(this, R.string.tip_type_passwd_err, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.tip_type_phone_num_err, Toast.LENGTH_SHORT).show();
        }
    }

    public void doChangeSMSLogin(View view){
        finish();
    }

    /**
     * 密码登录<br/>
     */
    private void requestURSLogin(String account,String passwd){
        // Only the password's length is logged, never its content.
        Log.d(TAG, "passwd length=" + passwd.length());
        // The SDK receives a derived account name: the typed number wrapped in a fixed prefix and
        // a fixed mail-domain suffix, not the raw number.
        NELoginAPIFactory.getInstance().requestURSLogin(handler,"urstest_"+account+"@mobile.163.com", passwd);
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
            handler=null;
        }
        System.gc();
    }
}
