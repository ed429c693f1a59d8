/*
 * Signs the user in through Sina Weibo or QQ via ShareSDK, or forwards to a NetEase sign-in page.
 * A click opens a progress dialog and calls authorize. If the platform already holds valid auth
 * data, signin runs at once. Otherwise this fragment listens for ShareSDK's onComplete, which
 * posts signin to the app handler. signin encrypts the platform token and sends it with the
 * platform user id and this page's id. Results come back as event-bus events for this page id,
 * which close the dialog and navigate, or show a failure toast.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSEncrypter;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSUtils;

import java.util.HashMap;

public class GVSSignInThirdPartyFragment extends GVSOptionMenuFragment implements View.OnClickListener, PlatformActionListener {
    private static final String TAG = GVSSignInThirdPartyFragment.class.getSimpleName();

    /**
     * Argument key read in onCreate. The NetEase click puts the same key and value into its page
     * bundle, so the next page gets the same flag.
     */
    public static final String ARG_HIND_BOTTOM_BAR = "hind_bottom_bar";

    /**
     * When true, the bottom bar is hidden while this page is shown and restored on hide, and
     * displayHomeAsUp shows an up arrow.
     */
    private boolean mHindBottomBar;

    public static GVSSignInThirdPartyFragment newInstance(boolean hindBottomBar) {
        GVSSignInThirdPartyFragment f = new GVSSignInThirdPartyFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_HIND_BOTTOM_BAR, hindBottomBar);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHindBottomBar = getArguments().getBoolean(ARG_HIND_BOTTOM_BAR);
        }

        // If token info is stored, a token sign-in starts at once under this page's id. Its SIGNIN
        // result is handled by onEventMainThread(GVSUserEvent), the same way as a third-party one.
        if(GVSUtils.hasTokenInfo()){
            GVSUserHttp.getInstance().signInToken(GVSSharedPreference.getUserId(), GVSSharedPreference.getSigninToken(), getPageId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signin_third_party, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);      
        // Views exist only after onCreateView, so click listeners are wired here. ShareSDK is
        // initialised before any click can call getPlatform.
        initView(getView());
        ShareSDK.initSDK(getActivity());
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_signin);
    }

    @Override
    public void onShow() {
        super.onShow();
        // The order matters. A signed-in user leaves the page, a logged-in but not signed-in user
        // is sent to the new-profile page, and only otherwise is the bottom bar hidden.
        if (GVSApplication.isSignIned()) {
            mListener.onNavigationUp();
        } else if (GVSApplication.isLogined()) {
            GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_PROFILE_NEW));
        } else if (mHindBottomBar) {
            mListener.hindBottomBar();
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        if (mHindBottomBar) {
            mListener.showBottomBar();
        }
    }

    @Override
    public boolean displayHomeAsUp() {
        return mHindBottomBar;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Adds the mine menu to what the parent prepared. Its settings item is handled in
        // onOptionsItemSelected.
        getActivity().getMenuInflater().inflate(R.menu.mine, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_SETTINGS));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void initView(View parent) {
        parent.findViewById(R.id.ll_weibo).setOnClickListener(this);
        parent.findViewById(R.id.ll_qq).setOnClickListener(this);
        parent.findViewById(R.id.ll_netease).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_weibo:
                // The dialog opened here is closed by onError, onCancel or a stored sign-in event
                // for this page.
                GVSProgressDialog.show(getActivity());
                Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
                authorize(sina);
                break;
            case R.id.ll_qq:
                GVSProgressDialog.show(getActivity());
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                authorize(qq);
                break;
            case R.id.ll_netease:
                Bundle bundle = new Bundle();
                bundle.putBoolean(ARG_HIND_BOTTOM_BAR, mHindBottomBar);
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_SIGNIN_NETEASE, bundle));
                break;
        }
    }

    private void authorize(Platform plat) {
        // Valid existing auth data skips the ShareSDK user request and signs in directly.
        // Otherwise showUser authorises and reports back through onComplete, onError or onCancel
        // on this listener.
        if (plat.isValid()) {
            signin(plat);
        } else {
            plat.setPlatformActionListener(this);
            plat.showUser(null);
        }
    }

    private void signin(Platform platform) {
        // Each platform's token is encrypted with a different dev-info value: AppSecret for Weibo,
        // AppKey for QQ. Any other platform name sends nothing.
        if (platform.getName().equals(SinaWeibo.NAME)) {
            GVSUserHttp.getInstance().signInWeibo(platform.getDb().getUserId(),
            		GVSEncrypter.encryptWeiBoToken(platform.getDevinfo("AppSecret"),platform.getDb().getToken()),
            		getPageId());
        } else if (platform.getName().equals(QQ.NAME)) {
            GVSUserHttp.getInstance().signInQQ(platform.getDb().getUserId(),
            		GVSEncrypter.encryptQQToken(platform.getDevinfo("AppKey"),platform.getDb().getToken()),
            		getPageId());
        }
    }

    @Override
    public void onComplete(final Platform platform, int action, HashMap<String, Object> result) {
        GVSLogger.e(TAG, "onComplete:" + result);
        // Records which platform authorised before the sign-in request is sent.
        GVSSharedPreference.setAuthPlatform(platform.getName());
        // The sign-in is posted to the app handler instead of running inside the ShareSDK
        // callback, so the request starts from that handler's thread.
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                signin(platform);
            }
        });
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        GVSExceptionHandler.handleException(throwable);
        GVSProgressDialog.close();
        GVSToastHelper.makeText(R.string.toast_authorize_failed);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        GVSProgressDialog.close();
    }

    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // Events for other pages, or not in the STORED state, are ignored, so several fragments
        // can share the bus.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
                case SIGNIN:
                case SIGNIN_WEIBO:
                case SIGNIN_QQ:
                    GVSProgressDialog.close();
                    // A user status of 2 opens the new-profile page. Any other status returns up
                    // from this page.
                    if (event.getUser().getStatus() == 2) {
                        GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_PROFILE_NEW));
                    } else {
                        mListener.onNavigationUp();
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // Only the three sign-in request types show a failure toast. Other failed requests for
        // this page are ignored here.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
                case USER_SIGNIN:
                case USER_SIGNIN_WEIBO:
                case USER_SIGNIN_QQ:
                    GVSToastHelper.makeText(R.string.toast_signin_failed);
                    break;
            }
        }
    }
}
