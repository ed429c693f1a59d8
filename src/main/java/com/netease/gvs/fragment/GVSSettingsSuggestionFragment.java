/*
 * Collects user feedback, made of a required content text and an optional contact text. A live
 * character counter is shown under the content. The submit menu item checks that the content is
 * not blank, hides the keyboard and sends both texts through GVSSystemHttp, tagged with this
 * page's id. Stored result events for that id then either confirm and navigate up, or show a
 * failure toast.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.http.GVSSystemHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;

public class GVSSettingsSuggestionFragment extends GVSOptionMenuFragment
		implements View.OnTouchListener {
	private static final String TAG = GVSSettingsSuggestionFragment.class.getSimpleName();
	private EditText etContact, etContent;
	private TextView tvWordCount;
	private InputMethodManager inputMethodMgr;

	public static GVSSettingsSuggestionFragment newInstance() {
		GVSSettingsSuggestionFragment fragment = new GVSSettingsSuggestionFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(
				R.layout.fragment_settings_suggestion, container, false);

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView(getView());
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		getActivity().getMenuInflater().inflate(R.menu.settings_change_submit,
				menu);
	}

	private void initView(View view) {
		etContact = (EditText) view.findViewById(R.id.et_contact);
		// Touching either field asks the input method to show the keyboard for that field; see
		// onTouch.
		etContact.setOnTouchListener(this);

		tvWordCount = (TextView) view.findViewById(R.id.tv_word_count);

		etContent = (EditText) view.findViewById(R.id.et_content);
		etContent.setOnTouchListener(this);
		etContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Shows the current length against the configured limit. For example, 12
				// characters display as "12/" followed by FEEDBACK_WORD_COUNT.
				tvWordCount.setText(s.length() + "/"
						+ GVSConfig.FEEDBACK_WORD_COUNT);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		inputMethodMgr = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Going back hides the keyboard first. The case then breaks so the superclass still
			// handles the home action.
			inputMethodMgr.hideSoftInputFromWindow(
					etContent.getWindowToken(), 0);
			break;
		case R.id.menu_submit:
			// Only the content must be non-blank; the contact text is sent as typed, even if
			// empty.
			if (verify()) {
				inputMethodMgr.hideSoftInputFromWindow(
						etContent.getWindowToken(), 0);
				GVSSystemHttp.getInstance().feedback(
						etContact.getText().toString(),
						etContent.getText().toString(), getPageId());
			} else
				GVSToastHelper.makeText(R.string.settings_suggestion_error_empty);
			break;
		}
		// Every branch ends here, so the superclass result is what gets returned.
		return super.onOptionsItemSelected(item);
	}

	private boolean verify() {
		// Whitespace-only content counts as empty: "   " trims to length 0 and fails.
		return etContent.getText().toString().trim().length() > 0;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.et_content:
			inputMethodMgr.showSoftInput(etContent, 0);
			break;
		case R.id.et_contact:
			inputMethodMgr.showSoftInput(etContact, 0);
			break;
		}
		// Returning false leaves the touch unconsumed, so the EditText still does its own focus
		// and cursor handling.
		return false;
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_suggestions);
	}

	public void onEventMainThread(GVSSystemEvent event) {
		GVSLogger.d(TAG, "onEvent: " + event);
		// Only a stored FEEDBACK result for this page's own request shows the success toast and
		// closes the page.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId())
			switch (event.getEventType()) {
			case FEEDBACK:
				GVSToastHelper.makeText(R.string.settings_suggestion_succeed);
				mListener.onNavigationUp();
				break;
			}
	}

	public void onEventMainThread(GVSHttpFailedEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED
				&& getPageId() == event.getPageId()) {
			switch (event.getEventType()) {
			case SYSTEM_FEEDBACK:
				GVSToastHelper.makeText(R.string.settings_suggestion_failed);
				break;
			}
		}
	}
}
