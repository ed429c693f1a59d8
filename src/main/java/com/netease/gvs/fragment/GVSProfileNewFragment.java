/*
 * Lets a user fill in a profile (nickname, description and avatar) and submit it through
 * GVSUserHttp update, then reacts to the events that report the result. The current user is read
 * from the application in onCreate, and initView uses it to prefill the avatar and nickname only
 * after onActivityCreated has bound the views. A chosen avatar path arrives either from an
 * activity result or from an IMAGE_PICK event tagged with this page's id, and it waits in mAvatar
 * until save. Saving opens a progress dialog; a STORED UPDATE user event closes it and navigates
 * up, while a STORED USER_UPDATE failure shows a toast.
 */
package com.netease.gvs.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.dialog.GVSAvatarSettingDialog;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.view.GVSCircleImageView;

public class GVSProfileNewFragment extends GVSOptionMenuFragment implements View.OnClickListener {
	/**
	 * Argument key: when true, the bottom bar is hidden while this page is shown and restored in
	 * onHide.
	 */
	public static final String ARG_HIND_BOTTOM_BAR = "hind_bottom_bar";
	private static final String TAG = GVSProfileNewFragment.class.getSimpleName();

	private GVSCircleImageView ivAvatar;
	private EditText etNickName;
	private EditText etDescription;
	private GVSUser mUser;
	/**
	 * Local path of a newly chosen avatar; it stays null until one is picked and is passed to
	 * update as is, so saving without picking sends null.
	 */
	private String mAvatar;
	private boolean mHindBottomBar;

	public static GVSProfileNewFragment newInstance() {
		return new GVSProfileNewFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional; without them mHindBottomBar stays false and the bottom bar is
		// never touched.
		if (getArguments() != null) {
			mHindBottomBar = getArguments().getBoolean(ARG_HIND_BOTTOM_BAR);
		}
		// Kept for initView's prefill only; the save path reads the user from the application
		// again rather than using this field.
		mUser = GVSApplication.getInstance().getUser_2();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_new, container, false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		getActivity().getMenuInflater().inflate(R.menu.save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.menu_save:
			// An empty nickname stops here, before the progress dialog opens, so no dialog is left
			// waiting for a reply that never comes.
			if (verify()) {
				GVSProgressDialog.show(getActivity());
				GVSUserHttp.getInstance().update(GVSApplication.getInstance().getUser_2(), etNickName.getText().toString(),
				                                 etDescription.getText().toString(), mAvatar);
			}
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here rather than in onCreateView, so etNickName and ivAvatar stay
		// null until this runs; verify and onHide depend on them.
		initView(getView());
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_set_profile);
	}

	@Override
	public boolean displayHomeAsUp() {
		return false;
	}

	@Override
	public void onShow() {
		super.onShow();
		// Once the profile is marked finished this page is skipped by navigating up at once; the
		// bottom bar is hidden only when the page actually stays.
		if (GVSSharedPreference.isProfileFinished()) {
			mListener.onNavigationUp();
		} else {
			if (mHindBottomBar) {
				mListener.hindBottomBar();
			}
		}
	}

	@Override
	protected void onHide() {
		super.onHide();
		// The keyboard is dismissed through the nickname field's window token, which both text
		// fields share.
		InputMethodManager inputMethodMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodMgr.hideSoftInputFromWindow(etNickName.getWindowToken(), 0);
		if (mHindBottomBar) {
			mListener.showBottomBar();
		}
	}

	private boolean verify() {
		boolean retValue = true;
		if (TextUtils.isEmpty(etNickName.getText())) {
			GVSToastHelper.makeText(R.string.toast_error_nickname_empty);
			retValue = false;
		}
		return retValue;
	}

	private void initView(View view) {
		ivAvatar = (GVSCircleImageView) view.findViewById(R.id.iv_avatar);
		etNickName = (EditText) view.findViewById(R.id.et_nickname);
		etDescription = (EditText) view.findViewById(R.id.et_description);

		// Prefill only when a value exists; otherwise the layout's own defaults remain.
		if (mUser.getAvatarUrl() != null && !TextUtils.isEmpty(mUser.getAvatarUrl())) {
			GVSImageHelper.displayAvatar(mUser.getAvatarUrl(), ivAvatar);
		}
		if (mUser.getUserName() != null && !TextUtils.isEmpty(mUser.getUserName())) {
			etNickName.setText(mUser.getUserName());
		}
		view.findViewById(R.id.fl_avatar).setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than 0 (Activity.RESULT_CANCELED) is accepted; for request code 1
		// the returned Uri's path becomes the pending avatar.
		if (resultCode != 0) {
			switch (requestCode) {
			case 1:
				mAvatar = data.getData().getPath();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fl_avatar:
			Dialog dialog = new GVSAvatarSettingDialog(this);
			dialog.show();
			break;
		default:
			break;
		}
	}

	public void onEventMainThread(GVSUserEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Both STORED status and isShowing must hold, so a hidden instance of this page ignores
		// the shared update event.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && isShowing()) {
			switch (event.getEventType()) {
			case UPDATE:
				GVSProgressDialog.close();
				mListener.onNavigationUp();
				mListener.onNavigationUp();
				break;
			default:
				break;
			}
		}
	}

	public void onEventMainThread(GVSOtherEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Events without a bundle, or tagged with another page's page_id, are dropped so an image
		// picked elsewhere does not change this avatar.
		if (event.getBundle() != null && event.getBundle().getInt("page_id") == getPageId()) {
			switch (event.getEventType()) {
			case IMAGE_PICK:
				// The picked Uri is stored in the bundle under the IMAGE_PICK type's string name.
				Uri uri = (Uri) event.getBundle().getParcelable(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK.toString());
				mAvatar = uri.getPath();
				// The new avatar is previewed at once but is only sent to the server on save.
				GVSImageHelper.displayAvatar(mAvatar, ivAvatar);
				break;
			default:
				break;
			}
		}
	}

	public void onEventMainThread(GVSHttpFailedEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Only a STORED USER_UPDATE failure seen while visible produces a toast; every other
		// failure type falls through silently.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && isShowing()) {
			switch (event.getEventType()) {
			case USER_UPDATE:
				GVSToastHelper.makeText(R.string.toast_update_avatar_failed);
				break;
			default:
				break;
			}
		}
	}
}
