/*
 * Second step of SMS login for the phone number passed in by step one. When NEConfig says init is
 * needed, a code request first initialises the mobile app through the SDK, and the init-success
 * reply then triggers the actual code request. All replies return through one handler. Each sent
 * code starts a 60-second countdown; once two or more codes have been sent, the end of a countdown
 * swaps the SMS area for a self-send tip. Login needs a well-formed code and an apps id; success
 * clears the stack back to LoginActivity and opens AppActivity.
 */
package com.netease.logindemo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.loginapi.INELoginAPI;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.logindemo.R;
import com.netease.logindemo.util.TypeValidateUtil;

public class MobileLoginStepTwoActivity extends Activity {
    private static final String TAG = "MobileLoginStepTwoActivity";

    Context context = null;
    String  phoneNum;
    String appsId;

    Button txt_countdown,btn_getSmscode,btn_login;
    EditText txt_smscode;
    CountDownTimer timer;
    /**
     * Set to 60 after each successful send, but the countdown itself runs from the fixed 60000 ms
     * timer, not from this value.
     */
    int timeCount;
    /**
     * Counts successful code sends. onFinish compares it with 1, so the first countdown ends with
     * a resend button and any later countdown ends with the self-send tip.
     */
    int requestSmsCount=0;
    /**
     * False while a login request is in flight. doLogin makes the button unclickable, and the next
     * reply of any kind makes it clickable again.
     */
    boolean isLoginEnable = true;//收到回调时恢复登录按钮点击状态
    TextView txt_tipSmsSelf;
    View area_sms;

    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after onDestroy are ignored.
            if (context == null) {
                return;
            }
            // Any reply re-enables the login button, including code replies and generic network
            // errors.
            if (!isLoginEnable) {
                btn_login.setClickable(true);
            }
            switch(msg.what){
                case INELoginAPI.HANDLER_REQUEST_INIT_APP_SUCCESS://初始化成功
                    // Init has finished, so the deferred code request goes out now. This chaining
                    // is the only path to requestSmsCode when init was needed.
                    requestSmscodeWhenInited();
                    break;
                case INELoginAPI.HANDLER_REQUEST_SMS_CODE_SUCCESS://请求验证码成功
                    Toast.makeText(context,R.string.sms_code_send_success,Toast.LENGTH_SHORT).show();
                    // Example: on the second success requestSmsCount goes from 1 to 2, so when
                    // this countdown ends the SMS area is hidden.
                    timeCount=60;
                    requestSmsCount++;
                    countDown();
                    break;
                case INELoginAPI.HANDLER_REQUEST_SMS_CODE_ERROR://短信验证码请求失败
                    Toast.makeText(context,getResources().getString(R.string.sms_code_send_fail)+msg.arg1,Toast.LENGTH_SHORT).show();
                    break;
                case INELoginAPI.HANDLER_REQUEST_SMS_LOGIN_SUCCESS://短信登陆成功
                    //清楚栈
                    Intent intent=new Intent(context,LoginActivity.class);
                    // CLEAR_TOP finishes every screen above LoginActivity, and its onNewIntent
                    // then finishes LoginActivity itself. AppActivity, started next, therefore has
                    // no login screens behind it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    //进入app
                    Intent intent1=new Intent(context,AppActivity.class);
                    startActivity(intent1);
                    MobileLoginStepTwoActivity.this.finish();
                    break;
                case INELoginAPI.HANDLER_REQUEST_INIT_APP_ERROR:
                    Toast.makeText(context,R.string.tip_request_err,Toast.LENGTH_SHORT).show();
                    break;
                case INELoginAPI.HANDLER_REQUEST_SMS_LOGIN_ERROR://短信登陆失败
                    Toast.makeText(context,getResources().getString(R.string.tip_login_fail)+msg.arg1,Toast.LENGTH_SHORT).show();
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
        setContentView(R.layout.activity_mobile_login_step_two);
        context=this;
        Intent intent=getIntent();
        // Extras are required here; step one supplies the number under "phoneNum".
        phoneNum=intent.getExtras().getString("phoneNum");
        initViews();
    }

    private void initViews(){
        btn_getSmscode=(Button)findViewById(R.id.btn_send_code);
        btn_login= (Button) findViewById(R.id.btn_sms_login);
        txt_countdown=(Button)findViewById(R.id.code_count_down);
        txt_tipSmsSelf=(TextView)findViewById(R.id.tip_sms_self);
        txt_smscode=(EditText)findViewById(R.id.sms_code);
        area_sms=findViewById(R.id.sms_area);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 短信验证码获取<br/>
     */
    public void getSmscode(View view){
        requestSmscode();
    }

    /**
     * 密码验证登陆<br/>
     */
    public void doChangePasswdLogin(View view){
        Intent intent=new Intent(this,MobileURSLoginActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("phoneNum",phoneNum);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 短信验证码登陆
     */
    public void doLogin(View view){
        String smscode=txt_smscode.getText().toString();
        if(TypeValidateUtil.isSmsCode(smscode)){
            // appsId is cached after the first non-null read. It stays null if the init reply
            // never arrived, and in that case the user is asked to request a code again.
            if (appsId == null) {
                appsId = NEConfig.getAppsid();
            }
            Log.i(TAG, "appsId: " + appsId);
            if(appsId == null){
                Log.i(TAG, "appsId is null!!!");//可能出现未收到初始化信息
                Toast.makeText(context,R.string.tip_request_sms_agian,Toast.LENGTH_SHORT).show();
            }else{
                isLoginEnable = false;
                // Blocks repeated taps until the handler receives a reply.
                btn_login.setClickable(false);
                requestSmsLogin(smscode);
            }
        }
        else if(smscode.length()==0){
            Toast.makeText(this,R.string.sms_code_null_err,Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(this,R.string.sms_code_err,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 验证码发送成功倒计时
     */
    private void countDown(){
        btn_getSmscode.setVisibility(View.GONE);
        txt_countdown.setVisibility(View.VISIBLE);
        // Ticks once a second for 60 seconds. onTick shows whole seconds by truncating division;
        // for example, 42500 ms left shows "42".
        timer=new CountDownTimer(60000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                txt_countdown.setText(""+millisUntilFinished/1000);
            }

            @Override
            public void onFinish() {
                txt_countdown.setVisibility(View.GONE);
                //倒计时结束,自己接收短信情况处理
                if(requestSmsCount>1){
                    area_sms.setVisibility(View.GONE);
                    txt_tipSmsSelf.setVisibility(View.VISIBLE);
                }else{
                    btn_getSmscode.setVisibility(View.VISIBLE);
                    btn_getSmscode.setText(R.string.send_smscode_again);
                }
            }
        };
        timer.start();
    }

    /**
     * 请求短信验证码
     */
    private void requestSmscode(){
        if(NEConfig.needMobInit()){
            // Passes a fixed string argument. The reply reaches the handler, which sends the code
            // on init success.
            NELoginAPIFactory.getInstance().requestInitMobApp(this.handler,"ys");
        }else{
           requestSmscodeWhenInited();
        }
    }

    private void requestSmscodeWhenInited(){
        NELoginAPIFactory.getInstance().requestSmsCode(handler,phoneNum);
    }

    private void requestSmsLogin(String smscode){
        NELoginAPIFactory.getInstance().requestSmsLogin(handler,phoneNum,smscode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timer!=null){
            // Stops the ticks from updating views after destruction.
            timer.cancel();
        }
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
            handler=null;
        }
        context=null;
        System.gc();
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
}
