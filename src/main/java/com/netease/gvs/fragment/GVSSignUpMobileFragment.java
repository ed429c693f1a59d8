/*
 * Collects a mobile number, an SMS code and a password, requests the code and submits the sign-up.
 * The get-code button sends smsVeriCode and starts a per-second countdown on the app handler that
 * keeps the button disabled. The sign-up button validates the fields, then sends the password's
 * MD5 hex. Replies arrive as event-bus events filtered by this page's id and STORED status. A
 * SIGNIN result stops the countdown and leaves the page; a failed SMS request zeroes the counter
 * so the next tick re-enables the button.
 */
package com.netease.gvs.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.sharesdk.framework.ShareSDK;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;

public class GVSSignUpMobileFragment extends GVSOptionMenuFragment implements View.OnClickListener {
    private static final String TAG = GVSSignUpMobileFragment.class.getSimpleName();

    public static final String ARG_HIND_BOTTOM_BAR = "hind_bottom_bar";

    private boolean mHindBottomBar;

    private EditText etMobile, etCode, etPassword;
    private Button btGetCode;
    private CheckBox cbAgree;

    /**
     * Seconds left before the get-code button works again. GetCodeCountdownRunnable decrements it,
     * and it is zeroed early when the SMS request fails.
     */
    private int mGetCodeTime;

    public static GVSSignUpMobileFragment newInstance(boolean hindBottomBar) {
        GVSSignUpMobileFragment f = new GVSSignUpMobileFragment();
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
        
        // A stored token starts a token sign-in at creation. Its SIGNIN event ends this page the
        // same way a completed sign-up does.
        if(GVSUtils.hasTokenInfo()){
            GVSUserHttp.getInstance().signInToken(GVSSharedPreference.getUserId(), GVSSharedPreference.getSigninToken(), getPageId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup_mobile, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView(getView());
        ShareSDK.initSDK(getActivity());
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_signup);
    }

    @Override
    public void onShow() {
        super.onShow();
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
        // Hides the soft keyboard using the mobile field's window token. etMobile is set in
        // initView, so this relies on the view having been built before onHide.
        InputMethodManager manager = ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(etMobile.getWindowToken(), 0);
        if (mHindBottomBar) {
            mListener.showBottomBar();
        }
    }

    @Override
    public boolean displayHomeAsUp() {
        // Unlike the third-party page, the up arrow is shown regardless of the bottom-bar flag.
        return true;
    }

    private void initView(View parent) {
        etMobile = (EditText) parent.findViewById(R.id.et_mobile);
        etCode = (EditText) parent.findViewById(R.id.et_code);
        etPassword = (EditText) parent.findViewById(R.id.et_password);

        btGetCode = (Button) parent.findViewById(R.id.bt_get_code);
        btGetCode.setOnClickListener(this);
        parent.findViewById(R.id.bt_signup).setOnClickListener(this);

        cbAgree = (CheckBox) parent.findViewById(R.id.cb_agree);
        parent.findViewById(R.id.tv_agreement).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_get_code:
                // Only emptiness is checked here; no number format is enforced on the client.
                if (TextUtils.isEmpty(etMobile.getText())) {
                    GVSCroutonHelper.makeAlertText(getActivity(), R.string.toast_mobile_wrong);
                } else {
                    GVSUserHttp.getInstance().smsVeriCode(etMobile.getText().toString(), getPageId());
                    // The counter is set before the runnable is posted. Its first run shows 60 and
                    // then reschedules itself each second.
                    mGetCodeTime = 60;
                    btGetCode.setEnabled(false);
                    GVSHandler.getHandler().post(GetCodeCountdownRunnable);
                }
                break;
            case R.id.bt_signup:
                if (verify()) {
                    // The password is sent as an MD5 hex string, not as typed. The mobile number
                    // and code are sent as entered.
                    GVSUserHttp.getInstance().signupMobile(etMobile.getText().toString(), etCode.getText().toString(), GVSUtils.getMD5HexString(etPassword.getText()
                            .toString()), getPageId());
                }
                break;
            case R.id.tv_agreement:
                Bundle bundle = new Bundle();
                // Opens the agreement HTML bundled in the app assets in the web-view page, with a
                // localised title.
                bundle.putString("url", "file:///android_asset/A3-Protocol.html");
                bundle.putString("title", GVSResourceHelper.getString(R.string.title_service_agreement));
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_WEBVIEW, bundle));
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows an alert and returns false:
     * empty mobile, empty code, password length outside 6 to 20 inclusive (5 or 21 characters
     * fail), then the agreement box unchecked.
     */
    private boolean verify() {
        if (TextUtils.isEmpty(etMobile.getText())) {
            GVSCroutonHelper.makeAlertText(getActivity(), R.string.toast_mobile_wrong);
        } else if (TextUtils.isEmpty(etCode.getText())) {
            GVSLogger.e(TAG, "etCode:" + etCode);
            GVSCroutonHelper.makeAlertText(getActivity(), R.string.toast_code_wrong);
        } else if (etPassword.getText().length() < 6 || etPassword.getText().length() > 20) {
            GVSLogger.e(TAG, "etPassword:" + etCode);
            GVSCroutonHelper.makeAlertText(getActivity(), R.string.toast_password_wrong);
        } else if (!cbAgree.isChecked()) {
            GVSLogger.e(TAG, "cbAgree:" + cbAgree.isChecked());
            GVSCroutonHelper.makeAlertText(getActivity(), R.string.toast_accept_agreement);
        } else {
            return true;
        }
        return false;
    }

    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
                case SIGNIN:
                    GVSProgressDialog.close();
                    // Cancels any pending countdown tick so it does not touch the button after the
                    // page is left.
                    GVSHandler.getHandler().removeCallbacks(GetCodeCountdownRunnable);
                    // Navigates up first. A user status of 2 then also posts the new-profile page
                    // event.
                    mListener.onNavigationUp();
                    if (event.getUser().getStatus() == 2) {
                        GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_PROFILE_NEW));
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
                case USER_SMS_VERICODE:
                    GVSCroutonHelper.makeAlertText(getActivity(), R.string.toast_sms_code_failed);
                    // Zeroing does not act at once. The next scheduled tick sees 0, re-enables the
                    // button and restores its text, which ends the countdown.
                    mGetCodeTime = 0;
                    break;
            }
        }
    }

    /**
     * Each run shows the current count with a suffix, then decrements it. Starting at 60, it shows
     * 60, 59 … 1, one second apart. The run after 1 sees 0, restores the button and stops
     * reposting, about 60 seconds after the first run.
     */
    private Runnable GetCodeCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (mGetCodeTime == 0) {
                btGetCode.setEnabled(true);
                btGetCode.setText(R.string.signup_get_code);
            } else {
                btGetCode.setText(mGetCodeTime-- + GVSResourceHelper.getString(R.string.mobile_get_code_time));
                GVSHandler.getHandler().postDelayed(GetCodeCountdownRunnable, 1000);
            }
        }
    };
}
