/*
 * Builds request addresses for a login service as static strings. Most builders assemble a
 * plaintext query such as "mobile=M&product=P". They pass it to StringUtil.getAESEncryptString and
 * send the result as the "params" value beside an "id" from NEConfig; the init request instead
 * sends device details unencrypted. The pairs are form-encoded in UTF-8 with URLEncodedUtils and
 * appended after "?" to a service path, so those results carry no scheme or host, and only
 * getRegisterUrl and getRetakePasswordUrl return full HTTPS addresses. Token, product, appsid and
 * id are read from NEConfig on every call, so each result reflects what it holds at that moment.
 */
package com.netease.loginapi.protocol;

import android.content.Context;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.util.DeviceUtil;
import com.netease.loginapi.util.MD5Util;
import com.netease.loginapi.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * NELoginAPI All Urlprovide
 *
 */
public class NEProtocol {

    public static final String BASE_DOMAIN = "http://passport.example";
    /**
     * Prepended by getRegisterUrl and getRetakePasswordUrl, the only methods here that return a
     * full address rather than a path with a query.
     */
    public static final String BASE_DOMAIN_HTTPS = "https://passport.example";

    //短信登录
    private static final String URL_INIT_MOBILE_APP = "/services/initMobApp";//初始化接口
    private static final String URL_FAST_ACCOUNT_STEP_ONE = "/interfaces/mob/fastRegMobAccountStep1.do";//手机号获取验证码
    private static final String URL_FAST_ACCOUNT_STEP_TWO = "/interfaces/mob/fastRegMobAccountStep2.do";//验证码登录
    private static final String URL_SET_PASSWORD = "/interfaces/mob/setMobPass.do";//设置密码接口

    //公共
    private static final String URL_LOGOUT = "/services/safeRemoveMobToken";//退出登录接口
    private static final String URL_CHECK_TOKEN = "/interfaces/mob/checkToken.do";//验证凭证是否有效接口

    //网易通行证登录
    private static final String URL_SAFE_USER_LOGIN = "/services/safeUserLoginForMob";//手机邮箱登录
    private static final String URL_RETAKE_PASSWORD = "/getpasswd/RetakePassword.jsp";//找回密码
    private static final String URL_REGISTER = "/reg/regClient.jsp";

    public static final int REQUEST_CODE_SUCCESS = 201;
    public static final int REQUEST_LOGOUT_SUCCESS = 200;

    /**
     * 初始化接口
     * @param context
     * @return
     */
    public static String getInitMobileAppUrl(Context context){
        // A LinkedList keeps insertion order, so the query lists the eight pairs in exactly this
        // order, starting "product=...&pdtVersion=...&mac=...". These values go out as plain
        // form-encoded text, not through the AES step the other builders use.
        List<BasicNameValuePair> paramList = new LinkedList<>();
        paramList.add(new BasicNameValuePair("product", NEConfig.getProduct()));
        paramList.add(new BasicNameValuePair("pdtVersion", DeviceUtil.getApplicationVersion(context)));
        paramList.add(new BasicNameValuePair("mac", DeviceUtil.getMacAddress(context)));
        paramList.add(new BasicNameValuePair("deviceType", DeviceUtil.getDeviceType()));
        paramList.add(new BasicNameValuePair("systemName", DeviceUtil.getSystemName()));
        paramList.add(new BasicNameValuePair("systemVersion", DeviceUtil.getSystemVersion()));
        paramList.add(new BasicNameValuePair("resolution", DeviceUtil.getResolution(context)));
        paramList.add(new BasicNameValuePair("uniqueID", DeviceUtil.getUniqueId(context)));

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(URL_INIT_MOBILE_APP).append("?");
        // URLEncodedUtils.format joins the pairs with '&' and percent-encodes each name and value
        // as UTF-8, so spaces or symbols in a device value cannot break the query.
        stringBuilder.append(URLEncodedUtils.format(paramList, HTTP.UTF_8));
        return stringBuilder.toString();
    }

    /**
     * 手机号获取验证码
     * @param context
     * @param mobile
     * @return
     */
    public static String getFastRegMobAccountStepOneUrl(Context context, String mobile){
        StringBuilder stringBuilder = new StringBuilder();
        // Values are appended without escaping because this whole string is encrypted, and only
        // the ciphertext is form-encoded later. A mobile M gives
        // "mobile=M&product=P&userip=I&uniqueID=U" before encryption.
        stringBuilder.append("mobile=").append(mobile);
        stringBuilder.append("&product=").append(NEConfig.getProduct());
        stringBuilder.append("&userip=").append(DeviceUtil.getIpAddress(context));
        stringBuilder.append("&uniqueID=").append(DeviceUtil.getUniqueId(context));
        String jStringEncrypt = StringUtil.getAESEncryptString(context, stringBuilder.toString());
        // getAESEncryptString returns null when encryption throws, and this builder then returns
        // null instead of a URL, so callers must handle a null result from it.
        if (jStringEncrypt == null){
            return null;
        }
        List<BasicNameValuePair> paramList = new LinkedList<>();
        paramList.add(new BasicNameValuePair("id", NEConfig.getId()));
        // The ciphertext is escaped only at format time. If it contains '+', '/' or '=', these
        // become %2B, %2F and %3D in the final query.
        paramList.add(new BasicNameValuePair("params", jStringEncrypt));

        stringBuilder = new StringBuilder();
        stringBuilder.append(URL_FAST_ACCOUNT_STEP_ONE).append("?");
        stringBuilder.append(URLEncodedUtils.format(paramList, HTTP.UTF_8));
        return stringBuilder.toString();
    }

    /**
     * 手机号和验证码登录
     * @param context
     * @param mobile
     * @param smsCode
     * @return
     */
    public static String getFastRegMobAccountStepTwoUrl(Context context, String mobile, String smsCode){
        StringBuilder stringBuilder = new StringBuilder();
        // Same pattern as step one, with appsid and smscode placed ahead of mobile in the
        // plaintext.
        stringBuilder.append("appsid=").append(NEConfig.getAppsid());
        stringBuilder.append("&smscode=").append(smsCode);
        stringBuilder.append("&mobile=").append(mobile);
        stringBuilder.append("&product=").append(NEConfig.getProduct());
        stringBuilder.append("&userip=").append(DeviceUtil.getIpAddress(context));
        stringBuilder.append("&uniqueID=").append(DeviceUtil.getUniqueId(context));
        List<BasicNameValuePair> paramList = new LinkedList<>();
        paramList.add(new BasicNameValuePair("id", NEConfig.getId()));
        // The plaintext "appsid=A&smscode=C&mobile=M&product=P&userip=I&uniqueID=U" is encrypted
        // as one string and sent as "params".
        paramList.add(new BasicNameValuePair("params", StringUtil.getAESEncryptString(context, stringBuilder.toString())));
        stringBuilder = new StringBuilder();
        stringBuilder.append(URL_FAST_ACCOUNT_STEP_TWO).append("?");
        stringBuilder.append(URLEncodedUtils.format(paramList, HTTP.UTF_8));
        return stringBuilder.toString();
    }

    /**
     * 用户设置密码
     * @param context
     * @param pass
     * @return
     */
    public static String getFastSetMobileAccountPassword(Context context, String pass){
        StringBuilder stringBuilder = new StringBuilder();
        // The plaintext carries the token from NEConfig instead of a mobile number, so it uses
        // whichever token NEConfig holds when this is called.
        stringBuilder.append("token=").append(NEConfig.getToken());
        stringBuilder.append("&product=").append(NEConfig.getProduct());
        stringBuilder.append("&userip=").append(DeviceUtil.getIpAddress(context));
        stringBuilder.append("&uniqueID=").append(DeviceUtil.getUniqueId(context));
        // The password enters the plaintext only as the value returned by MD5Util.convertToMd5,
        // never as typed, and that value is then encrypted with the other fields.
        stringBuilder.append("&pass=").append(MD5Util.convertToMd5(pass));
        List<BasicNameValuePair> paramList = new LinkedList<>();
        paramList.add(new BasicNameValuePair("id", NEConfig.getId()));
        paramList.add(new BasicNameValuePair("params", StringUtil.getAESEncryptString(context, stringBuilder.toString())));
        stringBuilder = new StringBuilder();
        stringBuilder.append(URL_SET_PASSWORD).append("?");
        stringBuilder.append(URLEncodedUtils.format(paramList, HTTP.UTF_8));
        return stringBuilder.toString();
    }



    /**
     * 验证登录凭据是否有效
     * @param context
     * @return
     */
    public static String getCheckToken(Context context){
        List<BasicNameValuePair> paramList = new LinkedList<>();
        paramList.add(new BasicNameValuePair("id", NEConfig.getId()));
        // The plaintext is just "token=" plus NEConfig's token, for example "token=T".
        // getLogoutUrl builds the same "id"/"params" pair and differs only in the path.
        paramList.add(new BasicNameValuePair("params", StringUtil.getAESEncryptString(context, "token="+NEConfig.getToken())));
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(URL_CHECK_TOKEN).append("?");
        stringBuilder.append(URLEncodedUtils.format(paramList, HTTP.UTF_8));
        return stringBuilder.toString();
    }

    /**
     * 退出登录
     * @param context
     * @return
     */
    public static String getLogoutUrl(Context context){
        List<BasicNameValuePair> paramList = new LinkedList<>();
        paramList.add(new BasicNameValuePair("id", NEConfig.getId()));
        // With a null token, string concatenation yields "token=null", which is still encrypted
        // and sent.
        paramList.add(new BasicNameValuePair("params", StringUtil.getAESEncryptString(context, "token=" + NEConfig.getToken())));
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(URL_LOGOUT).append("?");
        stringBuilder.append(URLEncodedUtils.format(paramList, HTTP.UTF_8));
        return stringBuilder.toString();
    }

    /**
     * 邮箱登录
     * @param context
     * @param username
     * @param password
     * @return
     */
    public static String getSafeUserLoginUrl(Context context, String username, String password){
        StringBuilder stringBuilder = new StringBuilder();
        // Unlike the mobile builders, this plaintext holds only the username and the hashed
        // password, with no product, userip or uniqueID. An example is "username=U&password=H",
        // where H is the MD5Util.convertToMd5 output.
        stringBuilder.append("username=").append(username);
        stringBuilder.append("&password=").append(MD5Util.convertToMd5(password));
        List<BasicNameValuePair> paramList = new LinkedList<>();
        paramList.add(new BasicNameValuePair("id", NEConfig.getId()));
        paramList.add(new BasicNameValuePair("params", StringUtil.getAESEncryptString(context, stringBuilder.toString())));
        stringBuilder = new StringBuilder();
        stringBuilder.append(URL_SAFE_USER_LOGIN).append("?");
        stringBuilder.append(URLEncodedUtils.format(paramList, HTTP.UTF_8));
        return stringBuilder.toString();
    }


    public static String getRegisterUrl(){
        // BASE_DOMAIN_HTTPS is followed directly by the register path, with no query and no use of
        // NEConfig or a Context.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BASE_DOMAIN_HTTPS).append(URL_REGISTER);
        return stringBuilder.toString();
    }

    public static String getRetakePasswordUrl(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BASE_DOMAIN_HTTPS).append(URL_RETAKE_PASSWORD);
        return stringBuilder.toString();
    }

}
