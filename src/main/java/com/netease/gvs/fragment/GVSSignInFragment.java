/*
 * Lets a user sign in with mobile number and password, or with SinaWeibo through ShareSDK, and
 * links to sign-up, password reset and the web sign-in page. Each sign-in goes through GVSUserHttp
 * tagged with getPageId(). Results return as GVSUserEvent or GVSHttpFailedEvent, and only events
 * carrying this page id are handled. mHindBottomBar, read from the arguments, decides bottom-bar
 * handling and the home-as-up arrow, and is passed on to every page opened from here. A stored
 * token triggers a token sign-in as soon as the fragment is created.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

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
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSUtils;

import java.util.HashMap;

public class GVSSignInFragment extends GVSOptionMenuFragment implements View.OnClickListener, PlatformActionListener {
    private static final String TAG = GVSSignInFragment.class.getSimpleName();
    /**
     * GVSSignInNeteaseFragment declares a constant with the same value, so bundles built with
     * either key are read the same way.
     */
    public static final String ARG_HIND_BOTTOM_BAR = "hind_bottom_bar";

    private boolean mHindBottomBar;

    public static GVSSignInFragment newInstance(boolean hindBottomBar) {
        GVSSignInFragment fragment = new GVSSignInFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HIND_BOTTOM_BAR, hindBottomBar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the flag keeps its default of false.
        if (getArguments() != null) {
            mHindBottomBar = getArguments().getBoolean(ARG_HIND_BOTTOM_BAR);
        }

        // The token sign-in reuses the stored user id and token; its outcome comes back through
        // the event bus tagged with this page id.
        if (GVSUtils.hasTokenInfo()) {
            GVSUserHttp.getInstance().signInToken(
                    GVSSharedPreference.getUserId(), GVSSharedPreference.getSigninToken(), getPageId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signin_mobile, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView(getView());
        // ShareSDK is initialised here, before the weibo button's handler calls
        // ShareSDK.getPlatform.
        ShareSDK.initSDK(getActivity());
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_signin);
    }

    @Override
    public void onShow() {
        super.onShow();

        // The checks run in this order and the first true one wins, so mHindBottomBar is applied
        // only when neither isSignIned nor isLogined holds.
        if(GVSApplication.isSignIned()) {
            mListener.onNavigationUp();
        } else if (GVSApplication.isLogined()) {
            GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_PROFILE_NEW));
        } else if(mHindBottomBar) {
            mListener.hindBottomBar();
        }
    }

    @Override
    protected void onHide() {
        super.onHide();

        // Uses etMobile's window token, so it relies on initView having run before the page is
        // hidden.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etMobile.getWindowToken(), 0);

        // Mirrors the hindBottomBar call in onShow, but runs whenever the flag is true, even if
        // onShow took an earlier branch.
        if(mHindBottomBar) {
            mListener.showBottomBar();
        }
    }

    @Override
    public boolean displayHomeAsUp() {
        // The up arrow appears only when the page was opened with the flag set.
        return mHindBottomBar;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuInflater inflater = getActivity().getMenuInflater();
        // The "mine" menu is added after the base class has prepared its own items.
        inflater.inflate(R.menu.mine, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menu_settings:
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_SETTINGS));
                handled = true;
                break;
            default:
                // Every item other than settings is left to the base class to handle.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private EditText etMobile;
    private EditText etPassword;

    private void initView(View view) {
        etMobile = (EditText) view.findViewById(R.id.et_mobile);
        etPassword = (EditText) view.findViewById(R.id.et_password);

        view.findViewById(R.id.tv_signup).setOnClickListener(this);
        view.findViewById(R.id.bt_signin).setOnClickListener(this);
        view.findViewById(R.id.tv_forget_pwd).setOnClickListener(this);

        view.findViewById(R.id.bt_weibo).setOnClickListener(this);

        view.findViewById(R.id.bt_netease).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_signin:
                // verify shows its own alert and returns false on bad input, so the progress
                // dialog only appears for a request that is actually sent.
                if(verify()) {
                    GVSProgressDialog.show(getActivity());
                    // The password leaves the device as the MD5 hex string of the typed text, not
                    // as the text itself.
                    GVSUserHttp.getInstance().signinMobile(etMobile.getText().toString(),
                            GVSUtils.getMD5HexString(etPassword.getText().toString()), getPageId());

                }
                break;
            case R.id.tv_signup:
                Bundle signupBundle = new Bundle();
                signupBundle.putBoolean(ARG_HIND_BOTTOM_BAR, mHindBottomBar);
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_SIGNUP, signupBundle));
                break;
            case R.id.tv_forget_pwd:
                Bundle pwdBundle = new Bundle();
                pwdBundle.putBoolean(ARG_HIND_BOTTOM_BAR, mHindBottomBar);
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_FORGET_PASSWORD, pwdBundle));
                break;
            case R.id.bt_weibo:
                // The progress dialog is shown before authorisation starts and is closed in
                // onError, onCancel or the GVSUserEvent handler.
                GVSProgressDialog.show(getActivity());
                Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
                authorize(sina);
                break;
            case R.id.bt_netease:
                Bundle bundle = new Bundle();
                // Uses the web sign-in page's own key so that page can read the flag.
                bundle.putBoolean(GVSSignInNeteaseFragment.ARG_HIND_BOTTOM_BAR, mHindBottomBar);
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_SIGNIN_NETEASE, bundle));
                break;
        }
    }

    /**
     * Checks only that the mobile field is non-empty, then that the password is 6 to 20 characters
     * inclusive; a 5-character password fails, 6 passes and 21 fails, and only the first failing
     * rule is reported.
     */
    private boolean verify() {
        boolean validate = false;

        if (TextUtils.isEmpty(etMobile.getText())) {
            GVSCroutonHelper.makeAlertText(getActivity(), R.string.toast_mobile_wrong);
        } else {
            if (etPassword.getText().length() < 6 || etPassword.getText().length() > 20) {
                GVSCroutonHelper.makeAlertText(getActivity(), R.string.toast_password_wrong);
            } else {
                validate = true;
            }
        }

        return validate;
    }

    /**
     * An already valid platform signs in at once; otherwise this fragment becomes the listener and
     * showUser(null) runs the authorisation, whose result comes back through onComplete, onError
     * or onCancel.
     */
    private void authorize(Platform plat) {
        if (plat.isValid()) {
            signin(plat);
        } else {
            plat.setPlatformActionListener(this);
            plat.showUser(null);
        }
    }

    /**
     * The platform token is encrypted by GVSEncrypter with the platform's AppSecret (SinaWeibo) or
     * AppKey (QQ); any other platform name sends no request.
     */
    private void signin(Platform platform) {
        if(platform.getName().equals(SinaWeibo.NAME)) {
            GVSUserHttp.getInstance().signInWeibo(
                    platform.getDb().getUserId(),
                    GVSEncrypter.encryptWeiBoToken(platform.getDevinfo("AppSecret"), platform.getDb().getToken()),
                    getPageId());
        } else if(platform.getName().equals(QQ.NAME)) {
            GVSUserHttp.getInstance().signInQQ(
                    platform.getDb().getUserId(),
                    GVSEncrypter.encryptQQToken(platform.getDevinfo("AppKey"), platform.getDb().getToken()),
                    getPageId());
        }

    }

    @Override
    public void onComplete(final Platform platform, int action, HashMap<String, Object> extras) {
        GVSLogger.e(TAG, "onComplete:"+extras);
        // The platform name is stored before signing in, so it is recorded even if the sign-in
        // request later fails.
        GVSSharedPreference.setAuthPlatform(platform.getName());
        // signin is posted to GVSHandler's handler instead of being called inside the ShareSDK
        // callback, so it runs later from that handler's queue.
        GVSHandler.getHandler().post(new Runnable() {

            @Override
            public void run() {
                signin(platform);
            }
        });
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        // An authorisation error closes the progress dialog and tells the user with a toast; no
        // request is sent.
        GVSExceptionHandler.handleException(t);
        GVSProgressDialog.close();
        GVSToastHelper.makeText(R.string.toast_authorize_failed);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        GVSProgressDialog.close();
    }

    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        // Events in other states or tagged with another page's id are ignored, so several sign-in
        // pages can share the bus.
        if(event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
                case SIGNIN:
                case SIGNIN_WEIBO:
                case SIGNIN_QQ:
                    GVSProgressDialog.close();
                    // A user status of 2 leads to the PAGE_PROFILE_NEW page without leaving this
                    // one; any other status navigates up.
                    if(event.getUser().getStatus() == 2) {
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

        // Failures of the three sign-in requests raise only a toast; the page stays open.
        if(event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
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
