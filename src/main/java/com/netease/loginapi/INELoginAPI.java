package com.netease.loginapi;

import android.content.Context;
import android.os.Handler;

/**
 * 主要接口 Service接口
 */
public interface INELoginAPI {

    // 错误码总定义

    /** 无网络 */
    public static final int NO_NETWORK_ERROR = 501;
    /** 网络异常 */
    public static final int NETWORK_EXCEPTION_ERROR = 502;

    /** 初始化应用，获取id, key成功 */
    public static final int HANDLER_REQUEST_INIT_APP_SUCCESS = 101;
    /** 初始化应用，获取id, key失败 */
    public static final int HANDLER_REQUEST_INIT_APP_ERROR = 401;

    /** 获取动态短信码成功 */
    public static final int HANDLER_REQUEST_SMS_CODE_SUCCESS = 102;
    /** 获取动态短信码失败 */
    public static final int HANDLER_REQUEST_SMS_CODE_ERROR = 402;

    /** 动态短信码登陆成功 */
    public static final int HANDLER_REQUEST_SMS_LOGIN_SUCCESS = 103;
    /** 动态短信码登陆失败 */
    public static final int HANDLER_REQUEST_SMS_LOGIN_ERROR = 403;

    /** 设置密码成功 */
    public static final int HANDLER_REQUEST_SET_PASSWD_SUCCESS = 104;
    /** 设置密码失败 */
    public static final int HANDLER_REQUEST_SET_PASSWD_ERROR = 404;

    /** 修改密码成功 */
    public static final int HANDLER_REQUEST_CHANGE_PASSWD_SUCCESS = 105;
    /** 修改密码失败 */
    public static final int HANDLER_REQUEST_CHANGE_PASSWD_ERROR = 405;

    /** 登陆网易通行证成功 */
    public static final int HANDLER_REQUEST_URS_LOGIN_SUCCESS = 106;
    /** 登陆网易通行证失败 */
    public static final int HANDLER_REQUEST_URS_LOGIN_ERROR = 406;

    /** 密码验证成功 */
    public static final int HANDLER_REQUEST_CHECK_TOKEN_SUCCESS = 107;
    /** 密码验证失败 */
    public static final int HANDLER_REQUEST_CHECK_TOKEN_ERROR = 407;

    /** 登出成功 */
    public static final int HANDLER_REQUEST_LOGOUT_SUCCESS = 108;
    /** 登出失败 */
    public static final int HANDLER_REQUEST_LOGOUT_ERROR = 408;

    /**
     * 获取Context
     */
    public Context getApplicationContext();

    /**
     * 初始化应用，获取id,key
     */
    public void requestInitMobApp(Handler handler, String product);

    /**
     * 请求匿名账号
     */
    public void requestAnonymousAccount(Handler handler);

    /**
     * 获取动态短信码
     */
    public void requestSmsCode(Handler handler, String mobile);

    /**
     * 动态短信码登陆
     */
    public void requestSmsLogin(Handler handler, String mobile, String smsCode);

    /**
     * 设置密码
     */
    public void requestSetPasswd(Handler handler, String mobilePasswd);

    /**
     * 修改密码
     */
    public void requestChangePasswd(Handler handler, String mobilePasswd);

    /**
     * 登陆网易通行证
     */
    public void requestURSLogin(Handler handler, String accountName, String accountPaswd);

    /**
     * 校验密码
     */
    public void requestCheckToken(Handler handler);

    /**
     * 登出账户
     */
    public void requestLogout(Handler handler);
}
