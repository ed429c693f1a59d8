/*
 * Launch activity that decides where the app starts. If the application is already initialised it
 * forwards straight to the main activity; otherwise it runs one-time startup (logging, application
 * init, token sign-in, push registration, data cache), starts the sync and daemon services and
 * reports the page. Then it opens the promotion page when a campaign is active and its image is on
 * disk, else the guide or the main page, each after a short handler delay, copying the launch
 * intent's extras on and finishing itself.
 */
package com.netease.gvs.activity;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.http.GVSSystemHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.service.GVSDaemonService;
import com.netease.gvs.service.GVSDataSyncService;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSTimeHelper;
import com.netease.gvs.util.GVSUtils;

public class GVSWelcomeActivity extends GVSEventBusActivity {

    public static final String TAG = GVSWelcomeActivity.class.getSimpleName();
    public static boolean enterMainPage = true;

    /**
     * Delay in milliseconds before opening the main page on a cold start.
     */
    private static final int MAIN_DELAY_TIME = 250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routing only happens on a fresh launch; when recreated from saved state nothing is
        // started here.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            GVSLogger.e(TAG, "intent.action:" + intent.getIntExtra("notification_action", 0));
            GVSLogger.e(TAG, "intent.videoId:" + intent.getIntExtra(GVSVideo.class.getSimpleName(), 0));
            // GVSPromoteActivity.startMain and startMain below set this flag, so a later launch
            // skips init and opens the main page with no delay.
            if (GVSApplication.getInstance().isInitFinished()) {
                startMain(0, intent);
            } else {
                start(intent);
            }
        }
    }

    private void start(Intent intent) {
        init();
        runApp(intent);
    }

    private void init() {
        GVSLogHelper.logInitialize();
        GVSApplication.getInstance().initApplication();
        signInToken();
        PushManager.startWork(getApplicationContext(), 0, GVSUtils.getMetaData("BAIDU_API_KEY"));
        PushSettings.enableDebugMode(this, true);
        GVSDataCache.getInstance();
    }

    private void runApp(Intent intent) {
        startService(new Intent(this, GVSDataSyncService.class));
        startService(new Intent(this, GVSDaemonService.class));
        GVSSystemHttp.getInstance().activity(getPageId());
        // Show the promotion page only while a campaign is running and its image has been downloaded
        if (GVSSharedPreference.getActivityStartTime() <= GVSTimeHelper.now()
                && GVSSharedPreference.getActivityEndTime() >= GVSTimeHelper.now()
                && GVSImageHelper.activityImageExists()) {
            startPromote(intent);
        } else {
            GVSSharedPreference.setGuideVersion(GVSUtils.getAppVersion());
            if (!GVSSharedPreference.getGuideVersion().equals(GVSUtils.getAppVersion())) {
                startGuide(intent);
            } else {
                startMain(MAIN_DELAY_TIME, intent);
            }
        }
    }

    private void signIn() {
        GVSSharedPreference.setLogined(false);
        if (GVSUtils.hasAccountInfo()) {
            // Signs in with the stored account credentials only when account info exists; the
            // logged-in flag is cleared first either way.
            GVSUserHttp.getInstance().signIn(GVSSharedPreference.getUrsId(), GVSSharedPreference.getUrsToken(), getPageId());
        }
    }

    private void signInToken() {
        // Same pattern as signIn but with the stored user id and sign-in token.
        GVSSharedPreference.setLogined(false);
        if (GVSUtils.hasTokenInfo()) {
            GVSUserHttp.getInstance().signInToken(GVSSharedPreference.getUserId(), GVSSharedPreference.getSigninToken(), getPageId());
        }
    }

    private void startPromote(final Intent srcIntent) {
        // Every target activity is opened through the shared handler after a delay, 100 ms here,
        // and this activity finishes right after starting it.
        GVSHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), GVSPromoteActivity.class);
                intent.putExtras(srcIntent);
                startActivity(intent);
                finishActivity();
            }
        }, 100);
    }

    private void startGuide(final Intent srcIntent) {
        GVSHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), GVSGuideActivity.class);
                intent.putExtras(srcIntent);
                startActivity(intent);
                finishActivity();
            }
        }, 100);
    }

    public void startMain(int delayTime, final Intent srcIntent) {
        // The flag is set before the delayed post, so it is already true while the hand-off is
        // still pending.
        GVSApplication.getInstance().setInitFinished(true);
        GVSHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), GVSMainActivity.class);
                // CLEAR_TOP means that if the main activity is already in the task, the activities
                // above it are cleared rather than another copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(srcIntent);
                startActivity(intent);
                finishActivity();
            }
        }, delayTime);
    }

    private void finishActivity() {
        finish();
    }

}
