/*
 * Each public request checks connectivity on the caller's thread, then starts a new thread that
 * builds a URL through NEProtocol and sends a GET through HttpEngine. It parses the reply and
 * reports to the caller's Handler with a Message: what is one of the interface's result codes,
 * arg1 a status and obj a text. Replies are either newline-separated lines whose first line is the
 * status, or JSON with result and msg fields. Status 201 counts as success except for logout,
 * which expects 200. Successful replies store id, key, appsid, token and flag_pass in NEConfig,
 * where the can... checks read them.
 */
package com.netease.loginapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.netease.loginapi.http.HttpCodeException;
import com.netease.loginapi.http.HttpEngine;
import com.netease.loginapi.protocol.NEProtocol;
import com.netease.loginapi.util.StringUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class NELoginAPIImpl implements INELoginAPI {

    /**
     * Compile-time switch for this class's log lines; NELog also drops them unless
     * NEConfig.SDK_DEBUG is set.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "NELoginAPIImpl";

    /** Context */
    private Context context;
    /**
     * Fetched on first use in isOnline and reused afterwards.
     */
    private ConnectivityManager connectivityManager;

    /**
     * NELoginAPIFactory passes the application context here, and NEConfig reads it back through
     * getApplicationContext().
     */
    public NELoginAPIImpl(Context context) {
        this.context = context;
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void requestInitMobApp(Handler handle, String product) {
        // Checked on the calling thread, so an offline caller gets NO_NETWORK_ERROR with arg1 0
        // and obj null, and no thread is started.
        if (!isOnline()) {
            doSendMessage(handle, NO_NETWORK_ERROR);
            return;
        }

        /** 初始化移动应用, 返回多个参数信息, 后续接口都需要这些参数 */
        final Handler handler = handle;
        final String product_ = product;
        // The parameters are copied into final locals so the anonymous Runnable can capture them,
        // and the network call then runs off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failure here that is not an HttpCodeException, such as a short reply or an
                // unparsable field, falls through to the generic HANDLER_REQUEST_INIT_APP_ERROR
                // below. The product is saved before the request, so it stays stored even when
                // init fails.
                try {
                    // 保存产品信息
                    NEConfig.setProduct(product_);
                    if (DEBUG) NELog.i(TAG, "product stored, product = " + product_);

                    // 获取request url
                    final String initAppUrl = NEProtocol.getInitMobileAppUrl(context);

                    // 获取response
                    String resultUrl = null;
                    try {
                        resultUrl = HttpEngine.getInstance().doRequestGet(initAppUrl);
                    } catch (HttpCodeException e) {
                        e.printStackTrace();

                        // An HTTP status failure is reported as NETWORK_EXCEPTION_ERROR rather
                        // than the init error code, with the HTTP status in arg1 and the exception
                        // text in obj.
                        doSendMessage(handler, NETWORK_EXCEPTION_ERROR, e.getStatusCode(), e.toString());
                        return;
                    }

                    if (DEBUG) NELog.i(TAG, "request init url: " + resultUrl);

                    // 解析获得的数据
                    final String[] resultParams = resultUrl.split("\n");
                    if (resultParams.length > 0) {
                        int statusCode = StringUtil.parseInt(resultParams[0]);

                        if (statusCode == 201) {
                            // request success
                            String msg = resultParams[1];
                            final String data = resultParams[3];

                            // 获取id, key, sign。返回格式 id=...&key=...&sign=...
                            HashMap<String, String> params = StringUtil.splitUrl(data, "&");

                            // 存储id, key
                            NEConfig.setId(params.get("id"));
                            NEConfig.setKey(params.get("key"));
                            if (DEBUG) NELog.d(TAG, "id and key stored");

                            doSendMessage(handler, HANDLER_REQUEST_INIT_APP_SUCCESS, statusCode, msg);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached after any non-201 status or any caught exception, and carries no status
                // or message.
                doSendMessage(handler, HANDLER_REQUEST_INIT_APP_ERROR);
            }
        }).start();
    }

    @Override
    public void requestAnonymousAccount(Handler handle) {}

    @Override
    public void requestSmsCode(Handler handle, String mobile) {
        if (!isOnline()) {
            doSendMessage(handle, NO_NETWORK_ERROR);
            return;
        }

        /** 手机号获取验证码 */
        final Handler handler = handle;
        final String mobile_ = mobile;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取request url
                    final String smsCodeUrl = NEProtocol.getFastRegMobAccountStepOneUrl(context, mobile_);

                    // 获取response
                    String resultUrl = null;
                    try {
                        resultUrl = HttpEngine.getInstance().doRequestGet(smsCodeUrl);
                    } catch (HttpCodeException e) {
                        e.printStackTrace();

                        // Unlike init, an HTTP status failure here is reported with the SMS code
                        // error code itself.
                        doSendMessage(handler, HANDLER_REQUEST_SMS_CODE_ERROR, e.getStatusCode(), e.toString());
                        return;
                    }

                    if (DEBUG) NELog.i("response sms code:", resultUrl);

                    // 解析获得的数据
                    JSONObject jsonObject = new JSONObject(resultUrl);

                    // A reply that is not JSON, or lacks result or msg, throws JSONException; the
                    // catch below then reports the error with arg1 0 and obj null.
                    int statusCode = jsonObject.getInt("result");
                    String msg = jsonObject.getString("msg");

                    if (statusCode == 201) {
                        // 保存appsid, 验证码登录时需要
                        NEConfig.setAppsid(jsonObject.getString("appsid"));

                        // Success carries arg1 0 and obj null; only failures forward result and
                        // msg.
                        doSendMessage(handler, HANDLER_REQUEST_SMS_CODE_SUCCESS);
                    } else {
                        doSendMessage(handler, HANDLER_REQUEST_SMS_CODE_ERROR, statusCode, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    doSendMessage(handler, HANDLER_REQUEST_SMS_CODE_ERROR);
                }
            }
        }).start();
    }

    @Override
    public void requestSmsLogin(Handler handle, String mobile, String smsCode) {
        if (!isOnline()) {
            doSendMessage(handle, NO_NETWORK_ERROR);
            return;
        }

        /** 手机号和验证码登录 */
        final Handler handler = handle;
        final String mobile_ = mobile;
        final String smsCode_ = smsCode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取request url
                    final String smsLoginUrl = NEProtocol.getFastRegMobAccountStepTwoUrl(context, mobile_, smsCode_);

                    // 获取response
                    String resultUrl = null;
                    try {
                        resultUrl = HttpEngine.getInstance().doRequestGet(smsLoginUrl);
                    } catch (HttpCodeException e) {
                        e.printStackTrace();

                        doSendMessage(handler, HANDLER_REQUEST_SMS_LOGIN_ERROR, e.getStatusCode(), e.toString());
                        return;
                    }

                    if (DEBUG) NELog.i("response sms login:", resultUrl);

                    // 解析获得的数据
                    JSONObject jsonObject = new JSONObject(resultUrl);

                    int statusCode = jsonObject.getInt("result");
                    String msg = jsonObject.getString("msg");

                    if (statusCode == 201) {
                        // 对params进行解密，得到token=xxxxxx
                        String deData = StringUtil.getAESDencryptString(context, jsonObject.getString("params"));
                        // Only the token pair is read from the decrypted text, and any other pairs
                        // are dropped.
                        HashMap<String, String> params = StringUtil.splitUrl(deData, "&");

                        // 保存token
                        NEConfig.setToken(params.get("token"));

                        // 标记为可以设置密码
                        NEConfig.setFlagPass("0");

                        // flag_pass "0" makes NEConfig.canRequestSetPasswd true and
                        // canRequestChangePasswd false until a password is set.
                        doSendMessage(handler, HANDLER_REQUEST_SMS_LOGIN_SUCCESS);
                    } else {
                        doSendMessage(handler, HANDLER_REQUEST_SMS_LOGIN_ERROR, statusCode, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    doSendMessage(handler, HANDLER_REQUEST_SMS_LOGIN_ERROR);
                }
            }
        }).start();
    }

    @Override
    public void requestSetPasswd(Handler handle, String mobilePasswd) {
        if (!isOnline()) {
            doSendMessage(handle, NO_NETWORK_ERROR);
            return;
        }

        /** 设置密码 */
        final Handler handler = handle;
        final String passwd = mobilePasswd;
        // Each call starts a fresh thread, so concurrent requests can interleave their NEConfig
        // writes, and the last commit wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取request url
                    final String setPwdUrl = NEProtocol.getFastSetMobileAccountPassword(context, passwd);

                    // 获取response
                    String resultUrl = null;
                    try {
                        resultUrl = HttpEngine.getInstance().doRequestGet(setPwdUrl);
                    } catch (HttpCodeException e) {
                        e.printStackTrace();

                        doSendMessage(handler, HANDLER_REQUEST_SET_PASSWD_ERROR, e.getStatusCode(), e.toString());
                        return;
                    }

                    if (DEBUG) NELog.i("response set password:", resultUrl);

                    // 解析获得的数据
                    JSONObject jsonObject = new JSONObject(resultUrl);

                    int statusCode = jsonObject.getInt("result");
                    String msg = jsonObject.getString("msg");

                    if (statusCode == 201) {
                        // 标记为可以修改密码
                        NEConfig.setFlagPass("1");

                        // flag_pass "1" flips the checks: changing the password is now allowed and
                        // setting it no longer is.
                        doSendMessage(handler, HANDLER_REQUEST_SET_PASSWD_SUCCESS);
                    } else {
                        doSendMessage(handler, HANDLER_REQUEST_SET_PASSWD_ERROR, statusCode, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    doSendMessage(handler, HANDLER_REQUEST_SET_PASSWD_ERROR);
                }
            }
        }).start();
    }

    @Override
    public void requestChangePasswd(Handler handle, String mobilePasswd) {
        if (!isOnline()) {
            doSendMessage(handle, NO_NETWORK_ERROR);
            return;
        }

        /** 修改密码 */
        final Handler handler = handle;
        final String passwd = mobilePasswd;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取request url
                    if (DEBUG) NELog.d(TAG, "passwd=***");

                    final String setPwdUrl = NEProtocol.getFastSetMobileAccountPassword(context, passwd);

                    // 获取response
                    String resultUrl = null;
                    try {
                        resultUrl = HttpEngine.getInstance().doRequestGet(setPwdUrl);
                    } catch (HttpCodeException e) {
                        e.printStackTrace();

                        doSendMessage(handler, HANDLER_REQUEST_CHANGE_PASSWD_ERROR, e.getStatusCode(), e.toString());
                        return;
                    }

                    if (DEBUG) NELog.i("response change password:", resultUrl);

                    // 解析获得的数据
                    JSONObject jsonObject = new JSONObject(resultUrl);

                    int statusCode = jsonObject.getInt("result");
                    String msg = jsonObject.getString("msg");

                    // Success leaves flag_pass as it was; the log line only shows the stored
                    // value.
                    if (statusCode == 201) {
                        if (DEBUG) NELog.i(TAG, "flag_pass have stored, flag_pass=" + NEConfig.getFlagPass());

                        doSendMessage(handler, HANDLER_REQUEST_CHANGE_PASSWD_SUCCESS);
                    } else {
                        doSendMessage(handler, HANDLER_REQUEST_CHANGE_PASSWD_ERROR, statusCode, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    doSendMessage(handler, HANDLER_REQUEST_CHANGE_PASSWD_ERROR);
                }
            }
        }).start();
    }

    @Override
    public void requestURSLogin(Handler handle, String accountName, String accountPaswd) {
        if (!isOnline()) {
            doSendMessage(handle, NO_NETWORK_ERROR);
            return;
        }

        /** 通行证登陆 */
        final Handler handler = handle;
        final String username = accountName;
        final String passwd = accountPaswd;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取request url
                    final String loginUrl = "https://reg.163.com" + NEProtocol.getSafeUserLoginUrl(context, username, passwd);

                    // 获取response
                    String resultUrl = null;
                    try {
                        resultUrl = HttpEngine.getInstance().doRequestGet(loginUrl);
                    } catch (HttpCodeException e) {
                        e.printStackTrace();

                        doSendMessage(handler, HANDLER_REQUEST_URS_LOGIN_ERROR, e.getStatusCode(), e.toString());
                        return;
                    }

                    if (DEBUG) NELog.d(TAG, "passwd length=" + passwd.length());

                    if (DEBUG) NELog.i("response urs login code:", resultUrl);

                    // 解析获得的数据
                    final String[] resultParams = resultUrl.split("\n");
                    if (resultParams.length > 0) {
                        int statusCode = StringUtil.parseInt(resultParams[0]);

                        if (statusCode == 201) {
                            // request success
                            final String body = resultParams[3];

                            // 对body进行解密，得到data
                            String data = body.substring(7);
                            String deData = StringUtil.getAESDencryptString(context, data);

                            // 获取token=xxxxxx
                            HashMap<String, String> params = StringUtil.splitUrl(deData, "&");

                            // 保存token
                            NEConfig.setToken(params.get("token"));

                            // 标记为可以修改密码
                            NEConfig.setFlagPass("1");

                            // Passport login sets flag_pass "1" directly, so afterwards only
                            // changing the password is allowed.
                            doSendMessage(handler, HANDLER_REQUEST_URS_LOGIN_SUCCESS);
                            return;
                        } else {
                            doSendMessage(handler, HANDLER_REQUEST_URS_LOGIN_ERROR, statusCode, resultParams[1]);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached through the catch above, or when splitting yields no lines, with arg1 0
                // and obj null.
                doSendMessage(handler, HANDLER_REQUEST_URS_LOGIN_ERROR);
            }
        }).start();
    }

    @Override
    public void requestCheckToken(Handler handle) {
        if (!isOnline()) {
            doSendMessage(handle, NO_NETWORK_ERROR);
            return;
        }

        /** 校验token */
        final Handler handler = handle;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取request url
                    final String checkTokenUrl = NEProtocol.getCheckToken(context);

                    // 获取response
                    String resultUrl = null;
                    try {
                        resultUrl = HttpEngine.getInstance().doRequestGet(checkTokenUrl);
                    } catch (HttpCodeException e) {
                        e.printStackTrace();

                        doSendMessage(handler, HANDLER_REQUEST_CHECK_TOKEN_ERROR, e.getStatusCode(), e.toString());
                        return;
                    }

                    // 解析获得的数据
                    JSONObject jsonObject = new JSONObject(resultUrl);

                    int statusCode = jsonObject.getInt("result");
                    String msg = jsonObject.getString("msg");

                    if (statusCode == 201) {
                        // Success changes nothing in NEConfig; the log only prints the stored
                        // flag_pass.
                        if (DEBUG) NELog.i(TAG, "flag_pass have stored, flag_pass=" + NEConfig.getFlagPass());

                        doSendMessage(handler, HANDLER_REQUEST_CHECK_TOKEN_SUCCESS);
                    } else {
                        doSendMessage(handler, HANDLER_REQUEST_CHECK_TOKEN_ERROR, statusCode, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    doSendMessage(handler, HANDLER_REQUEST_CHECK_TOKEN_ERROR);
                }
            }
        }).start();
    }

    @Override
    public void requestLogout(Handler handle) {
        // Same offline short-circuit as the other requests, reported with NO_NETWORK_ERROR rather
        // than the logout error code.
        if (!isOnline()) {
            doSendMessage(handle, NO_NETWORK_ERROR);
            return;
        }

        /** 登出账号 */
        final Handler handler = handle;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取request url
                    final String logoutUrl = NEProtocol.getLogoutUrl(context);

                    // 获取response
                    String resultUrl = null;
                    try {
                        resultUrl = HttpEngine.getInstance().doRequestGet(logoutUrl);
                    } catch (HttpCodeException e) {
                        e.printStackTrace();

                        doSendMessage(handler, HANDLER_REQUEST_LOGOUT_ERROR, e.getStatusCode(), e.toString());
                        return;
                    }

                    // 解析获得的数据
                    final String[] resultParams = resultUrl.split("\n");
                    if (resultParams.length > 0) {
                        int statusCode = StringUtil.parseInt(resultParams[0]);

                        // Logout is the one request that treats 200 rather than 201 as success.
                        // This method does not itself call NEConfig.clearLoginData, so the stored
                        // token and flag_pass stay after it reports success.
                        if (statusCode == 200) {
                            // request success
                            doSendMessage(handler, HANDLER_REQUEST_LOGOUT_SUCCESS);
                        } else {
                            // For a one-line non-200 reply, resultParams[1] throws, and the catch
                            // sends the bare logout error instead.
                            doSendMessage(handler, HANDLER_REQUEST_LOGOUT_ERROR, statusCode, resultParams[1]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    doSendMessage(handler, HANDLER_REQUEST_LOGOUT_ERROR);
                }
            }
        }).start();
    }

    /**
     * Takes a Message from the handler's pool, with what as the result code, arg1 the status and
     * obj the text. It posts the Message so the handler processes it on its own Looper thread
     * rather than the worker thread.
     */
    private void doSendMessage(Handler handler, int what, int arg1, String extra) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = extra;
        handler.sendMessage(msg);
    }

    /**
     * Variant for results with no status or text: arg1 0 and obj null.
     */
    private void doSendMessage(Handler handler, int what) {
        doSendMessage(handler, what, 0, null);
    }

    /**
     * 检查网络是否可用
     */
    public boolean isOnline() {
        // The ConnectivityManager is looked up once and cached in the field.
        if (null == this.connectivityManager) {
            this.connectivityManager = (ConnectivityManager) this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo netInfo = this.connectivityManager.getActiveNetworkInfo();

        // True only when there is an active network that is both available and connected; with no
        // active network, getActiveNetworkInfo returns null and this returns false.
        return (netInfo != null) && netInfo.isAvailable() && netInfo.isConnected();
    }

}
