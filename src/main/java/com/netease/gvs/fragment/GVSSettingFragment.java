/*
 * Builds the settings page. Switch items read their initial state from GVSSharedPreference and
 * write it back when toggled. Other items open the suggestion, version or change-password pages by
 * posting GVSPageEvents on the event bus. Clearing the cache empties both the image cache and the
 * video proxy buffer after a confirmation. Logout sends a sign-out request tagged with this page's
 * id; if a video upload is pending, the user must confirm first. The user events that follow keep
 * the logout button in step with the sign-in state, and navigation up happens only when this page
 * caused the sign-out.
 */
package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSVideoProxy;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSFileUtils;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSVideoUploader;
import com.netease.gvs.view.GVSAlertDialogContentView;
import com.netease.gvs.view.GVSSettingsItemView;

public class GVSSettingFragment extends GVSOptionMenuFragment implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private static final String TAG = GVSSettingFragment.class.getSimpleName();
	/**
	 * These views are kept in fields because they change after setup: the two network-specific
	 * auto-play items are shown or hidden by the auto-play switch, and the cache item's size text
	 * is refreshed after clearing.
	 */
	private GVSSettingsItemView pWifiAutoPlay, p3GAutoPlay;
	private GVSSettingsItemView pClearCache;
	private Button btLogout;

	public static GVSSettingFragment newInstance() {
		GVSSettingFragment fragment = new GVSSettingFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_setting,
				container, false);

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView(getView());
	}

	/**
	 * Each switch is set from its stored preference before its listener is attached, so restoring
	 * the saved state does not write back through onCheckedChanged.
	 */
	private void initView(View view) {
		GVSSettingsItemView pWifiUploadVideo = (GVSSettingsItemView) view
				.findViewById(R.id.pre_wifi_upload_video);
		pWifiUploadVideo.setChecked(GVSSharedPreference.isWifiUploadVideo());
		pWifiUploadVideo.setOnCheckedChangeListener(this);

		GVSSettingsItemView pAutoPlay = (GVSSettingsItemView) view
				.findViewById(R.id.pre_auto_play);
		pAutoPlay.setChecked(GVSSharedPreference.isAutoPlay());
		pAutoPlay.setOnCheckedChangeListener(this);

		pWifiAutoPlay = (GVSSettingsItemView) view
				.findViewById(R.id.pre_wifi_auto_play);
		pWifiAutoPlay.setChecked(GVSSharedPreference.isWifiAutoPlay());
		pWifiAutoPlay.setOnCheckedChangeListener(this);

		p3GAutoPlay = (GVSSettingsItemView) view
				.findViewById(R.id.pre_3g_auto_play);
		p3GAutoPlay.setChecked(GVSSharedPreference.is3GAutoPlay());
		p3GAutoPlay.setOnCheckedChangeListener(this);

		// The per-network auto-play options only make sense when auto-play is on, so they start
		// hidden when it is off.
		if (!GVSSharedPreference.isAutoPlay()) {
			pWifiAutoPlay.setVisibility(View.GONE);
			p3GAutoPlay.setVisibility(View.GONE);
		}

		view.findViewById(R.id.pre_score).setOnClickListener(this);
		view.findViewById(R.id.pre_suggestion).setOnClickListener(this);
		view.findViewById(R.id.pre_version).setOnClickListener(this);
		// Change password is offered only to a signed-in user whose stored user type equals the
		// SIGNIN_MOBILE event type's string. For anyone else the item is hidden and gets no click
		// listener.
		if (GVSApplication.isSignIned()
				&& GVSSharedPreference.getUserType().equals(
						GVSUserEvent.GVSUserEventType.SIGNIN_MOBILE.toString())) {
			view.findViewById(R.id.pre_change_pwd).setOnClickListener(this);
		} else {
			view.findViewById(R.id.pre_change_pwd).setVisibility(View.GONE);
		}
		pClearCache = (GVSSettingsItemView) view
				.findViewById(R.id.pre_clear_cache);
		pClearCache.setContent(getCacheSize());
		pClearCache.setOnClickListener(this);

		btLogout = (Button) view.findViewById(R.id.bt_logout);
		// When signed out, the button is hidden and left without a listener. The SIGNIN case in
		// onEventMainThread attaches the listener later.
		if (GVSApplication.isSignIned())
			btLogout.setOnClickListener(this);
		else
			btLogout.setVisibility(View.GONE);
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_settings);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The compound button carries no usable id of its own here. The code assumes the settings
		// item view, whose layout id is matched below, sits three parents above it.
		switch (((View) buttonView.getParent().getParent().getParent()).getId()) {
		case R.id.pre_wifi_upload_video:
			GVSSharedPreference.setWifiUploadVideo(isChecked);
			break;
		case R.id.pre_auto_play:
			GVSSharedPreference.setAutoPlay(isChecked);
			// Toggling auto-play shows or hides the two sub-options at once, matching the initial
			// state set in initView.
			if (isChecked) {
				pWifiAutoPlay.setVisibility(View.VISIBLE);
				p3GAutoPlay.setVisibility(View.VISIBLE);
			} else {
				pWifiAutoPlay.setVisibility(View.GONE);
				p3GAutoPlay.setVisibility(View.GONE);
			}
			break;
		case R.id.pre_wifi_auto_play:
			GVSSharedPreference.setWifiAutoPlay(isChecked);
			break;
		case R.id.pre_3g_auto_play:
			GVSSharedPreference.set3GAutoPlay(isChecked);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pre_score:
			score();
			break;
		case R.id.pre_suggestion:
			// These items only post a page event; whatever listens on the bus decides how the page
			// opens.
			GVSEventBusManager.getEventBus().post(
					new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_SETTINGS_SUGGESTIONS));
			break;
		case R.id.pre_version:
			GVSEventBusManager.getEventBus().post(
					new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_SETTINGS_VERSION));
			break;
		case R.id.pre_change_pwd:
			GVSEventBusManager.getEventBus()
					.post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_CHANGE_PWD));
			break;
		case R.id.pre_clear_cache:
			clearCache();
			break;
		case R.id.bt_logout:
			// A pending upload task triggers a confirmation dialog, and sign-out proceeds only on
			// confirm. With no task, sign-out starts at once. Either way the progress dialog is
			// shown before the request is sent.
			if (GVSVideoUploader.getInstance().hasTask()) {
				GVSAlertDialogContentView contentView = new GVSAlertDialogContentView(
						getActivity());
				contentView.setMessage(R.string.video_uploading_in_logout);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(null);
				builder.setPositiveButton(R.string.common_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								GVSProgressDialog.show(getActivity());
								GVSUserHttp.getInstance().signOut(getPageId());
								dialogInterface.dismiss();
							}
						});
				builder.setNegativeButton(R.string.common_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						});
				builder.setView(contentView);
				AlertDialog signoutCheckDialog = builder.create();
				signoutCheckDialog.show();
			} else {
				GVSProgressDialog.show(getActivity());
				GVSUserHttp.getInstance().signOut(getPageId());
			}

			break;
		}
	}

	private void score() {
		String marketUrl = "market://details?id="
				+ GVSApplication.getInstance().getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(marketUrl));

		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
		} else {
			GVSToastHelper.makeText(R.string.toast_score_no_market);
		}
	}

	private void clearCache() {
		GVSAlertDialogContentView contentView = new GVSAlertDialogContentView(
				getActivity());
		contentView.setMessage(R.string.settings_clear_cache_confirm);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(null);
		builder.setPositiveButton(R.string.common_confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Both caches are cleared before the size text is recomputed, so the item
						// shows what remains after clearing.
						GVSImageHelper.clearCache();
						GVSVideoProxy.clearBuffer();
						GVSCroutonHelper.makeInfoText(getActivity(),
								R.string.settings_clear_cache_succeed);
						pClearCache.setContent(getCacheSize());
						dialogInterface.dismiss();
					}
				});
		builder.setNegativeButton(R.string.common_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
		builder.setView(contentView);
		AlertDialog signoutCheckDialog = builder.create();
		signoutCheckDialog.show();
	}

	/**
	 * Adds the image cache size and the video buffer size, then formats the one total. For
	 * example, 3 MB of images plus 2 MB of buffer is shown as a single readable 5 MB value.
	 */
	private String getCacheSize() {
		return GVSFileUtils.getReadableFileSize(GVSImageHelper.getCacheSize()
				+ GVSVideoProxy.getBufferSize());
	}

	public void onEventMainThread(GVSUserEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			switch (event.getEventType()) {
			case SIGNIN:
				// A sign-in elsewhere makes the logout button usable. The listener is attached
				// here because initView skips it when the user starts signed out.
				btLogout.setOnClickListener(this);
				btLogout.setVisibility(View.VISIBLE);
				break;
			case SIGNOUT:
				btLogout.setVisibility(View.GONE);
				// The button is hidden on any stored sign-out. Only a sign-out this page requested
				// closes the page.
				if (getPageId() == event.getPageId())
					mListener.onNavigationUp();
				break;
			}
		}
	}

	public void onEventMainThread(GVSHttpFailedEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Only failures for this page's own requests are reported; a failed sign-out shows a
		// toast.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED
				&& getPageId() == event.getPageId()) {

			switch (event.getEventType()) {
			case USER_SIGNOUT:
				GVSToastHelper.makeText(R.string.toast_signout_failed);
				break;
			}
		}
	}
}
