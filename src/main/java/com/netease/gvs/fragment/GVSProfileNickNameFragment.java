/*
 * Edits only the nickname: the field is prefilled from the application's current user, the
 * keyboard opens on resume and closes on pause, and saving sends the new name through GVSUserHttp
 * update. A STORED UPDATE user event received while visible closes the progress dialog and
 * navigates up once, while a STORED USER_UPDATE failure shows a toast.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;

public class GVSProfileNickNameFragment extends GVSOptionMenuFragment {
	private static final String TAG = GVSProfileNickNameFragment.class.getSimpleName();

	private EditText etNickName;
	private Button btClear;
	private InputMethodManager inputMethodMgr;

	public static GVSProfileNickNameFragment newInstance() {
		return new GVSProfileNickNameFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_nickname, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are bound here, and onActivityCreated runs before onResume, so etNickName is ready
		// when onResume requests focus.
		initView(getView());
	}

	private void initView(View view) {
		etNickName = (EditText) view.findViewById(R.id.et_nickname);
		etNickName.setText(GVSApplication.getInstance().getUser_2().getUserName());

		btClear = (Button) view.findViewById(R.id.bt_clear);
		btClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing leaves the field empty, which verify then rejects on save.
				etNickName.setText("");
			}
		});
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Everything added before, including by the superclass, is removed first, so save is the
		// only item shown.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.menu_save:
			// With an empty nickname the save is skipped and no progress dialog opens.
			if (verify()) {
				GVSProgressDialog.show(getActivity());
				// Only the nickname changes here; description and avatar are passed as null.
				GVSUserHttp.getInstance().update(GVSApplication.getInstance().getUser_2(), etNickName.getText().toString(), null,
				                                 null);
			}
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	private boolean verify() {
		boolean retValue = true;
		if (TextUtils.isEmpty(etNickName.getText())) {
			GVSToastHelper.makeText(R.string.toast_error_nickname_empty);
			retValue = false;
		}
		return retValue;
	}

	@Override
	public void onResume() {
		super.onResume();
		etNickName.requestFocus();
		// The manager is kept in a field because onPause reuses it; since onResume always precedes
		// onPause, the field is set by then.
		inputMethodMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodMgr.showSoftInput(etNickName, 0);

	}

	@Override
	public void onPause() {
		// The keyboard is hidden before the superclass pause logic runs.
		inputMethodMgr.hideSoftInputFromWindow(etNickName.getWindowToken(), 0);
		super.onPause();
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_nick_name);
	}

	public void onEventMainThread(GVSUserEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Requires both STORED status and a visible page, so a hidden instance does not close the
		// dialog or navigate.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && isShowing()) {
			switch (event.getEventType()) {
			case UPDATE:
				GVSProgressDialog.close();
				mListener.onNavigationUp();
				break;
			default:
				break;
			}
		}
	}

	public void onEventMainThread(GVSHttpFailedEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && isShowing()) {
			switch (event.getEventType()) {
			// Other failure types are ignored and leave the progress dialog as it is.
			case USER_UPDATE:
				GVSToastHelper.makeText(R.string.toast_update_profile_failed);
				break;
			default:
				break;
			}
		}
	}
}
