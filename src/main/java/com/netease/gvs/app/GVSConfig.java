/*
 * Holds the app-wide constants for paging sizes, media limits, error codes and server addresses.
 * Some values are computed while the class loads, not fixed at compile time. ACTIVITY_IMAGE calls
 * GVSApplication.getInstance(), so the first use of this class blocks until the application has
 * been created. The word counts come from integer resources, and the three hosts go through
 * host(), which allows an override at runtime.
 */
package com.netease.gvs.app;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;

public class GVSConfig {
    /**
     * 环境配置
     */
    public static final String VIDEO_COMPRESS_SUFFIX = "_compress.mp4";
    public static final String VIDEO_TRIM_SUFFIX = "_trim.mp4";
    /**
     * Built from the app's private files directory, so it exists only once the application object
     * exists.
     */
    public static final String ACTIVITY_IMAGE = GVSApplication.getInstance().getFilesDir() + "/activity_image.bmp";

    public static final int MOBILE_GET_CODE_TIME = 60;//获取验证码等候时间
    public static final int GAME_COUNT_PER_LOAD = 20;//每次获取一览视频个数
    public static final int VIDEO_COUNT_PER_LOAD = 15;//搜索每次查找上限
    public static final int USER_COUNT_PER_LOAD = 20;//关注人数每次读取上限
    public static final int COMMENT_COUNT_PER_LOAD = 20;//评论每次刷新上限
    public static final int NOTIFICATION_COUNT_PER_LOAD = 20;//通知每次刷新上限
    public static final int SEARCH_SUGGESTION_PER_LOAD = 20;//搜索建议词汇每次刷新上限

    public static final int MAX_BITRATE = 1000;//视频发布的最大码率
    public static final int UPLOAD_TIME_OUT = 900;//上传时间限制，单位：秒
    public static final int MAX_WIDTH = 720;//视频拍摄最大宽度
    public static final int MAX_HEIGHT = 1280;//视频拍摄最大高度
    public static final int PASSWORD_LEAST = 6;//密码最小长度
    public static final int PASSWORD_MAX = 20;//密码最大长度
    public static final int VIDEO_MAX_LEN = 300;//视频最大长度,单位：秒
    public static final int VIDEO_MIN_LEN = 8;//视频最小长度，单位：秒
    /**
     * 72 * 3600 = 259200, the number of seconds in 72 hours.
     */
    public static final long NEW_VERSION_SHOW_TIME = 72 * 3600;//最新版本更新提示时间间隔
    public static final int MAX_UPLOAD_TASK = 1;//最大上传任务数
    public static final int IMAGE_MAX_WIDTH = 720;//图片最大宽度
    public static final int IMAGE_MAX_HEIGHT = 1280;//图片最大高度
    public static final int IMAGE_MAX_SIZE = 500;//图片最大大小
    public static final int AVATAR_MAX_WIDTH_HEIGHT = 720;//头像最大尺寸
    /**
     * Read once from resources when the class is initialized, so a later resource change has no
     * effect on it.
     */
    public static final int USER_DESCRIPTION_WORD_COUNT = GVSResourceHelper.getInteger(R.integer.user_description_max_word);
    public static final int FEEDBACK_WORD_COUNT = GVSResourceHelper.getInteger(R.integer.feedback_max_word);

    public static final String PRODUCT = "ys";
    public static final String SERVICE_AGREEMENT = "file:///android_asset/A3-Protocol.html";
    /**
     * A debuggable build picks the first default address, a release build the second; either one
     * can be overridden through host().
     */
    public static final String HOST_ADDR = host(GVSUtils.debuggable() ? "http://203.0.113.10:3010" : "http://s.videoapp.example");
    public static final String IMAGE_HOST = host(GVSUtils.debuggable() ? "http://203.0.113.10:3010" : "http://s.videoapp.example");
    /**
     * The share path is appended after host() resolves, so an override also moves the share links.
     */
    public static final String SHARE_HOST = host(GVSUtils.debuggable() ? "http://203.0.113.10:3010" : "http://m.videoapp.example") + "/share/videos/";

    public static final int VIDEO_PUBLISH_ID = 0;//发布视频请求id
    public static final int GAME_OTHERS_ID = 99;//其他分类游戏ID

    public static final String OS = "Android";
    public static final int OS_INT = 1;
    public static final int ERROR_HTTP_UNKNOWN = -1;    //Http请求错误，统一按此处理
    public static final int ERROR_CONNECTIVITY_BREAK = 0;    //无网络错误，统一按此处理
    public static final int ERROR_NO_NOT_LOGIN = 40101;//token过期

    /**
     * 服务器地址设置：系统属性 gvs.host，其次 manifest 的 meta-data GVS_HOST；都没有时用 defaultHost
     */
    public static String host(String defaultHost) {
        // The meta-data value is only the fallback for getProperty, so a set system property
        // always wins over it. An empty result falls back to defaultHost.
        String host = System.getProperty("gvs.host", GVSUtils.getMetaData("GVS_HOST"));
        return host.isEmpty() ? defaultHost : host;
    }
}
