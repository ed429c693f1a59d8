/*
 * Login screen that checks the account and password fields, sends them to the login API, and
 * reacts to the result the API posts to its handler. doLogin and doRegister take a View, so they
 * can be bound as click handlers. On success it returns to LoginActivity, opens AppActivity on top
 * and finishes itself; each failure shows a toast. onDestroy clears both context and the handler,
 * so results that arrive later do nothing.
 */
package com.netease.logindemo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.loginapi.INELoginAPI;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.logindemo.R;
import com.netease.logindemo.util.TypeValidateUtil;

public class URSLoginActivity extends Activity {
    private static final String TAG = "URSLoginActivity";

    EditText tx_account;
    EditText tx_passwd;

    Context context;
    /**
     * Receives the login API's result messages; msg.what picks the outcome, and codes not listed
     * here are ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // context is set to null in onDestroy, so a result that arrives after the screen is
            // gone returns here without touching any UI.
            if (context == null) {
                return;
            }
            switch (msg.what) {
                case INELoginAPI.HANDLER_REQUEST_URS_LOGIN_SUCCESS:
                    Intent intent = new Intent(context, LoginActivity.class);
                    // CLEAR_TOP removes every activity above an existing LoginActivity, this one
                    // included, so after AppActivity starts, pressing back leads to LoginActivity
                    // rather than to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Intent intent2 = new Intent(context, AppActivity.class);
                    startActivity(intent2);
                    finish();
                    break;
                case INELoginAPI.HANDLER_REQUEST_URS_LOGIN_ERROR:
                    // The toast shows the failure tip, then the error code from arg1, a colon and
                    // the text of msg.obj; toString is called on obj, so it must be non-null for
                    // this code.
                    Toast.makeText(context,getResources().getString(R.string.tip_login_fail) + msg.arg1 + ":" + msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case INELoginAPI.NO_NETWORK_ERROR:
                    Toast.makeText(context,  R.string.tip_network_err, Toast.LENGTH_SHORT).show();
                    break;
                case INELoginAPI.NETWORK_EXCEPTION_ERROR:
                    Toast.makeText(context, R.string.tip_request_err,  Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urs_login);

        context = this;
        initViews();
    }

    private void initViews() {
        tx_account = (EditText) findViewById(R.id.urs_account);
        tx_passwd = (EditText) findViewById(R.id.urs_passwd);
    }

    public void doLogin(View v){
        String account = tx_account.getText().toString();
        String passwd = tx_passwd.getText().toString();

        // The account is checked before the password; only the first failing check shows a toast,
        // and no request is sent until both pass.
        if(!TypeValidateUtil.isAccount(account)) {
            Toast.makeText(this, R.string.tip_type_account_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if(!TypeValidateUtil.isPasswd(passwd)) {
            Toast.makeText(this, R.string.tip_type_passwd_err, Toast.LENGTH_SHORT).show();
            return;
        }

        requestURSLogin(account, passwd);
    }

    public void doRegister(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * 请求网易账号登录
     */
    private void requestURSLogin(String account, String passwd) {
        // Returns at once; the outcome arrives later as a message on handler.
        NELoginAPIFactory.getInstance().requestURSLogin(handler, account, passwd);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            // The action bar's home button closes this screen.
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing context first makes any message still being delivered stop at the null check in
        // handleMessage.
        context = null;
        if(handler != null) {
            // A null token removes every pending callback and message for this handler.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        System.gc();
    }
}
