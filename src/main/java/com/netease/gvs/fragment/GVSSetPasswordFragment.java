/*
 * Lets the user set a new password, either as a reset where the old-password field is hidden or as
 * a change that also needs the old password. The bottom bar can be hidden while the page is shown.
 * Submitting first runs local checks in verify. It then sends MD5 hex digests of the passwords
 * through GVSUserHttp, tagged with this page's id. The matching result event arrives later on the
 * main thread. A success closes the progress dialog, shows a confirmation and navigates up; a
 * change failure clears the old-password field.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.sharesdk.framework.ShareSDK;

import com.netease.gvs.R;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;

import java.util.regex.Pattern;

public class GVSSetPasswordFragment extends GVSOptionMenuFragment implements View.OnClickListener {
	public static final String ARG_HIND_BOTTOM_BAR = "hind_bottom_bar";
	private static final String TAG = GVSSetPasswordFragment.class.getSimpleName();
	private EditText etOldPassword;
	private EditText etNewPassword;
	private EditText etConfirmPassword;
	/**
	 * Only 6 to 20 ASCII letters or digits are accepted: "abc123" matches, "abc12" is too short
	 * and "abc_123" fails on the underscore.
	 */
	private Pattern pwdPattern = Pattern.compile("^[0-9A-Za-z]{6,20}$");
	/**
	 * Set from the arguments; when true, onShow hides the bottom bar and onHide shows it again.
	 */
	private boolean mHindBottomBar;
	private PasswordType mPasswordType;

	/**
	 * Both values go into the argument bundle so they are restored with the fragment. The type is
	 * stored under the enum's simple name, "PasswordType", which onCreate reads back.
	 */
	public static GVSSetPasswordFragment newInstance(boolean hindBottomBar,
	                                                 PasswordType passwordType) {
		GVSSetPasswordFragment fragment = new GVSSetPasswordFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_HIND_BOTTOM_BAR, hindBottomBar);
		args.putSerializable(PasswordType.class.getSimpleName(), passwordType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mHindBottomBar = getArguments().getBoolean(ARG_HIND_BOTTOM_BAR);
			mPasswordType = (PasswordType) getArguments().getSerializable(PasswordType.class.getSimpleName());
		}
		// The sign-in request only goes out when token info is stored. It is sent with this page's
		// id so its result can be matched to this page.
		if (GVSUtils.hasTokenInfo())
			GVSUserHttp.getInstance().signInToken(GVSSharedPreference.getUserId(),
					GVSSharedPreference.getSigninToken(), getPageId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_set_password,
				container, false);

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView(getView());
		ShareSDK.initSDK(getActivity());
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_change_password);
	}

	@Override
	public void onShow() {
		super.onShow();
		if (mHindBottomBar)
			mListener.hindBottomBar();
	}

	@Override
	protected void onHide() {
		super.onHide();
		// The keyboard is dismissed through the new-password field's window token so it does not
		// stay open after the page goes away.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etNewPassword.getWindowToken(), 0);
		if (mHindBottomBar)
			mListener.showBottomBar();
	}

	@Override
	public boolean displayHomeAsUp() {
		return true;
	}

	private void initView(View view) {
		etOldPassword = (EditText) view.findViewById(R.id.et_old_pwd);
		etNewPassword = (EditText) view.findViewById(R.id.et_new_pwd);
		etConfirmPassword = (EditText) view.findViewById(R.id.et_confirm_pwd);

		view.findViewById(R.id.bt_submit).setOnClickListener(this);

		// A reset needs no old password, so the field is hidden; verify also skips its empty check
		// for this type.
		if (mPasswordType == PasswordType.PASSWORD_RESET) {
			etOldPassword.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_submit:
				// The progress dialog is shown only after the local checks pass. It is closed by
				// the success handler below. The request carries getPageId so that handler can
				// tell its own result apart from other pages' results.
				if (verify()) {
					GVSProgressDialog.show(getActivity());
					switch (mPasswordType) {
						case PASSWORD_RESET:
							GVSUserHttp.getInstance().resetPassword(GVSUtils.getMD5HexString(
									etNewPassword.getText().toString().trim()), getPageId());
							break;
						case PASSWORD_CHANGE:
							GVSUserHttp.getInstance().changePassword(GVSUtils.getMD5HexString(
									etOldPassword.getText().toString()), GVSUtils.getMD5HexString(
									etNewPassword.getText().toString().trim()), getPageId());
							break;
					}
				}
				break;
		}
	}

	private boolean verify() {
		String oldPwd = etOldPassword.getText().toString().trim();
		String newPwd = etNewPassword.getText().toString().trim();
		String confirmPwd = etConfirmPassword.getText().toString().trim();

		// the old password field is hidden when resetting
		if ((mPasswordType != PasswordType.PASSWORD_RESET && TextUtils.isEmpty(oldPwd))
				|| TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
			GVSCroutonHelper.makeText(GVSCroutonHelper.GVSCroutonType.ALERT, R.string.toast_password_empty);
			return false;
		}

		// Only the new password is checked against the pattern. Both new fields are cleared on
		// failure so the user retypes both; the old password is kept.
		if (!pwdPattern.matcher(newPwd).matches()) {
			GVSCroutonHelper.makeText(GVSCroutonHelper.GVSCroutonType.ALERT, R.string.toast_new_password_wrong);
			etNewPassword.setText("");
			etConfirmPassword.setText("");
			return false;
		}

		// Equality is checked on the trimmed strings. For example, new "abc123" with confirm
		// "abc124" passes the pattern but fails here, which clears both fields.
		if (!TextUtils.equals(newPwd, confirmPwd)) {
			GVSCroutonHelper.makeText(GVSCroutonHelper.GVSCroutonType.ALERT, R.string.toast_password_confirm);
			etNewPassword.setText("");
			etConfirmPassword.setText("");
			return false;
		}
		return true;
	}

	public void onEventMainThread(GVSSystemEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Only stored results for this page's own request are acted on. Both the change and reset
		// types end the same way, by closing the progress dialog, confirming and navigating up.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
			switch (event.getEventType()) {
				case CHANGE_PASSWORD:
				case RESET_PASSWORD:
					GVSProgressDialog.close();
					GVSCroutonHelper.makeInfoText(getActivity(), R.string.toast_password_set);
					mListener.onNavigationUp();
					break;
			}
		}
	}

	public void onEventMainThread(GVSHttpFailedEvent event) {
		GVSLogger.d(TAG, "onEvent: " + event);
		// Silent failures are ignored. A stored failure of type USER_CHANGE_PASSWORD clears the
		// old-password field, so the user must type it again.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && !event.isSilent())
			switch (event.getEventType()) {
				case USER_CHANGE_PASSWORD:
					etOldPassword.setText("");
					break;
			}
	}

	public enum PasswordType {
		PASSWORD_RESET, PASSWORD_CHANGE
	}
}
