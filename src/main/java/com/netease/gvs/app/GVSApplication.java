/*
 * Holds the process-wide application object, which sets up the libraries the app relies on and
 * keeps per-process user, device and push state. onCreate runs init, which stores the static
 * instance that getInstance waits for, then prepares preferences, image loading, the FlatUI theme
 * and the login API. The login API's init reply comes back on MyHandler and is only logged. Device
 * id and current user are built lazily on first request and then kept in fields. checkSignIn and
 * the static login checks read the sign-in state from GVSSharedPreference and post page events
 * when the user must log in or finish a profile.
 */
package com.netease.gvs.app;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.baidu.frontia.FrontiaApplication;
import com.cengalabs.flatui.FlatUI;
import com.netease.gvs.R;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.loginapi.INELoginAPI;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELoginAPIFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.UUID;

public class GVSApplication extends FrontiaApplication {
    private static final String TAG = GVSApplication.class.getSimpleName();

    private static GVSApplication mApplication;

    private static String DEVICE_ID;

    private final MyHandler mHandler = new MyHandler();
    private GVSUser mUser;
    private boolean initFinished;
    private String pushServiceToken;//推送服务 client id

    /**
     * Polls every 100 ms until init has assigned the instance. The method is synchronized, so
     * other callers queue behind the one that is waiting. An interrupt is passed to the exception
     * handler and the loop keeps going.
     */
    public static synchronized GVSApplication getInstance() {
        while (mApplication == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                GVSExceptionHandler.handleException(e);
            }
        }
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {
        // Assigned first so that getInstance calls that are waiting return as soon as possible.
        // Preferences are set up next because the later steps and the lazy getters read them.
        mApplication = this;
        //share preference
        GVSSharedPreference.init(mApplication);
        // Every image request without its own options is cached both in memory and on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        //image loader
        ImageLoader.getInstance().init(config);
        FlatUI.initDefaultValues(this);
        FlatUI.setDefaultTheme(FlatUI.SKY);
        NELoginAPIFactory.createAPI(getApplicationContext());
        // The init result arrives as a message on mHandler.
        if (NEConfig.needMobInit()) {
            NELoginAPIFactory.getInstance().requestInitMobApp(mHandler, GVSConfig.PRODUCT);
        }
    }

    /**
     * Computes the id once per process and keeps it in the static field; later calls return that
     * cached value.
     */
    public String getDeviceId_2() {
        if (DEVICE_ID == null)
            DEVICE_ID = createDeviceId();
        return DEVICE_ID;
    }

    /**
     * Reuses the persisted id unless the preference returns an empty string. Otherwise it tries
     * the telephony device id, prefixed "I", then the Wi‑Fi MAC address, prefixed "M", then a
     * random UUID, prefixed "R". The prefix shows which source gave the id.
     */
    private String createDeviceId() {
        String id = GVSSharedPreference.getDeviceId();
        if (id.equals("")) {
            id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (id == null) {
                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                id = wifi.getConnectionInfo().getMacAddress();
                if (id == null) {
                    id = "R" + UUID.randomUUID().toString();
                } else {
                    id = "M" + id;
                }
            } else {
                id = "I" + id;
            }
        }
        // Runs on every path, so an id that was just read from the preferences is written back
        // unchanged.
        GVSSharedPreference.setDeviceId(id);
        return id;
    }

    /**
     * Only clears the flag; setInitFinished(true) has to be called separately.
     */
    public void initApplication() {
        setInitFinished(false);
    }

    public boolean isInitFinished() {
        return initFinished;
    }

    public void setInitFinished(boolean finished) {
        initFinished = finished;
    }

    /**
     * Resolved once and then cached in mUser. A signed-in user is looked up in the data cache by
     * the stored user id. Anyone else gets the cache's result for a new, empty GVSUser.
     */
    public GVSUser getUser_2() {
        if (mUser == null) {
            if (isSignIned()) {
                setUser(GVSDataCache.getInstance().getUser(GVSSharedPreference.getUserId()));
            } else {
                setUser(GVSDataCache.getInstance().getUser(new GVSUser()));
            }
        }
        return mUser;
    }

    public void setUser(GVSUser user) {
        mUser = user;
    }

    /**
     * Returns true only when the user is logged in and the profile is finished. Not logged in:
     * posts a sign-in page event with the "hind_bottom_bar" flag. Logged in with an unfinished
     * profile: posts a new-profile page event. Both of those cases return false.
     */
    public boolean checkSignIn(boolean hindBottomBar) {
        boolean result = false;
        if (!isLogined()) {
            Bundle args = new Bundle();
            args.putBoolean("hind_bottom_bar", hindBottomBar);
            GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_SIGNIN, args));
        } else {
            if (!GVSSharedPreference.isProfileFinished()) {
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_PROFILE_NEW));
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stricter than isLogined: the profile must also be finished.
     */
    public static boolean isSignIned() {
        return isLogined() && GVSSharedPreference.isProfileFinished();
    }

    public static boolean isLogined() {
        return GVSSharedPreference.isLogined();
    }

    public String getPushServiceToken() {
        return pushServiceToken;
    }

    public void setPushServiceToken(String pushServiceToken) {
        this.pushServiceToken = pushServiceToken;
    }

    /**
     * A static nested class keeps no reference to the application instance. Message codes not
     * listed here are ignored.
     */
    private static class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INELoginAPI.HANDLER_REQUEST_INIT_APP_SUCCESS:
                    GVSLogger.i(TAG, "init success, id and key have stored");
                    break;
                case INELoginAPI.HANDLER_REQUEST_INIT_APP_ERROR:
                    GVSLogger.i(TAG, GVSResourceHelper.getString(R.string.tip_request_err));
                    break;
                case INELoginAPI.NO_NETWORK_ERROR:
                    GVSLogger.i(TAG, GVSResourceHelper.getString(R.string.tip_network_err));
                    break;
                case INELoginAPI.NETWORK_EXCEPTION_ERROR:
                    GVSLogger.i(TAG, GVSResourceHelper.getString(R.string.tip_request_err));
                    break;
            }
        }

    }

}
