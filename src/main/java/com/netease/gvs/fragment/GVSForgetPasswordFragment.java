/*
 * A password-recovery page: the user enters a mobile number, requests an SMS code and submits it
 * for verification. Requesting a code disables the button for a 60-step countdown driven by a
 * runnable on the shared handler. When a stored SMS_VERICODE_VERIFY event for this page's id
 * arrives, the page stops the countdown, navigates up and posts a PAGE_PASSWORD event that opens
 * the reset-password page with the same bottom-bar flag. onShow sends a signed-in or logged-in
 * user elsewhere, and onShow and onHide hide and restore the bottom bar when that flag is set.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import cn.sharesdk.framework.ShareSDK;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;

public class GVSForgetPasswordFragment extends GVSOptionMenuFragment implements
		View.OnClickListener {
	/**
	 * The value matches the "hind_bottom_bar" key the page container reads for sign-in and
	 * password pages, so the flag carries through to them.
	 */
	public static final String ARG_HIND_BOTTOM_BAR = "hind_bottom_bar";
	private static final String TAG = GVSForgetPasswordFragment.class
			.getSimpleName();

	/**
	 * Seconds left before the get-code button is enabled again; set to 60 on each request and
	 * counted down by GetCodeCountdownRunnable.
	 */
	private int mGetCodeTime;
	private EditText etMobile;
	private EditText etCode;
	private Button btGetCode;
	private boolean mHindBottomBar;

	public static GVSForgetPasswordFragment newInstance(boolean hindBottomBar) {
		GVSForgetPasswordFragment siFragment = new GVSForgetPasswordFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_HIND_BOTTOM_BAR, hindBottomBar);
		siFragment.setArguments(args);
		return siFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mHindBottomBar = getArguments().getBoolean(ARG_HIND_BOTTOM_BAR);
		}

		// If already have signin token, signin first.
		if (GVSUtils.hasTokenInfo()) {
			// 使用存储的token和id发送登录请求
			GVSUserHttp.getInstance().signInToken(
					GVSSharedPreference.getUserId(),
					GVSSharedPreference.getSigninToken(), getPageId());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_forget_password, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView(getView());
		ShareSDK.initSDK(getActivity());
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_retake_password);
	}

	@Override
	public void onShow() {
		super.onShow();
		// if have signin, then navigate back.
		if (GVSApplication.isSignIned()) {
			mListener.onNavigationUp();
		} else if (GVSApplication.isLogined()) {
			// if have logined but not signin, goto profile page.
			GVSEventBusManager.getEventBus().post(
					new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_PROFILE_NEW));
		} else if (mHindBottomBar) {
			mListener.hindBottomBar();
		}
	}

	@Override
	protected void onHide() {
		super.onHide();
		// Hides the soft keyboard when the page is covered, and restores the bottom bar that
		// onShow hid.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etMobile.getWindowToken(), 0);
		if (mHindBottomBar) {
			mListener.showBottomBar();
		}
	}

	@Override
	public boolean displayHomeAsUp() {
		return true;
	}

	private void initView(View view) {
		etMobile = (EditText) view.findViewById(R.id.et_mobile);
		etCode = (EditText) view.findViewById(R.id.et_code);
		btGetCode = (Button) view.findViewById(R.id.bt_get_code);
		btGetCode.setOnClickListener(this);
		view.findViewById(R.id.bt_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_get_code:
			// Only an empty number is rejected here; any other text is sent to the server as it
			// is.
			if (TextUtils.isEmpty(etMobile.getText())) {
				GVSCroutonHelper.makeAlertText(getActivity(),
						R.string.toast_mobile_wrong);
			} else {
				GVSUserHttp.getInstance().resetPasswordSmsVeriCode(
						etMobile.getText().toString(), getPageId());
				mGetCodeTime = 60;
				btGetCode.setEnabled(false);
				// The first run is posted with no delay, so the button shows 60 straight away.
				GVSHandler.getHandler().post(GetCodeCountdownRunnable);
			}
			break;

		case R.id.bt_submit:
			// verify shows an alert for the first empty field and returns false, so no request or
			// progress dialog starts until both fields have text.
			if (verify()) {
				GVSProgressDialog.show(getActivity());
				GVSUserHttp.getInstance().resetPasswordSmsVeriCodeVerify(
						etMobile.getText().toString(),
						etCode.getText().toString(), getPageId());
			}
			break;
		default:

			break;
		}
	}

	private boolean verify() {

		if (TextUtils.isEmpty(etMobile.getText())) {
			GVSCroutonHelper.makeAlertText(getActivity(),
					R.string.toast_mobile_wrong);
		} else if (TextUtils.isEmpty(etCode.getText())) {
			GVSCroutonHelper.makeAlertText(getActivity(),
					R.string.toast_code_wrong);
		} else {
			return true;
		}

		return false;
	}

	public void onEventMainThread(GVSSystemEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Only stored results for requests made with this page's id are handled, so events for
		// other pages, or for an earlier instance with another id, are ignored.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED
				&& getPageId() == event.getPageId()) {
			switch (event.getEventType()) {
			case SMS_VERICODE_VERIFY:
				GVSProgressDialog.close();
				// Stops the countdown so it does not keep updating a button on a page that is
				// being left.
				GVSHandler.getHandler().removeCallbacks(GetCodeCountdownRunnable);
				// The page is left before the password page is requested, so the new page is not
				// stacked above this one.
				mListener.onNavigationUp();
				
				Bundle pwdBundle = new Bundle();
				pwdBundle.putBoolean(ARG_HIND_BOTTOM_BAR, mHindBottomBar);
				pwdBundle.putSerializable(GVSSetPasswordFragment.PasswordType.class
                                            .getSimpleName(), GVSSetPasswordFragment.PasswordType.PASSWORD_RESET);
				GVSEventBusManager.getEventBus().post(
				        new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_PASSWORD, pwdBundle));
				break;

			default:
				break;
			}
		}
	}

	// Counts down once per second on the get-code button until it can be used again.
	private Runnable GetCodeCountdownRunnable = new Runnable() {

		@Override
		public void run() {
			// With 60 seconds, runs show 60 down to 1, one second apart, and the run after the one
			// showing 1 finds 0, re-enables the button and restores its label, about 60 seconds
			// after the click.
			if (mGetCodeTime == 0) {
				btGetCode.setEnabled(true);
				btGetCode.setText(R.string.signup_get_code);
			} else {
				// Shows the current value, then decrements it, so each value from 60 to 1 is shown
				// once.
				btGetCode.setText(mGetCodeTime--
						+ GVSResourceHelper
								.getString(R.string.mobile_get_code_time));
				GVSHandler.getHandler().postDelayed(
						GetCodeCountdownRunnable, 1000);
			}
		}
	};
	
}
