/*
 * Lets the signed-in user edit their profile description. The edit box is filled from the
 * application's current user, and a counter shows the typed length against the configured limit.
 * Save shows a progress dialog and sends an update with only the description argument filled. A
 * stored UPDATE user event closes the dialog and navigates up, while a USER_UPDATE failure shows a
 * toast. The soft keyboard is shown on resume and hidden on pause.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;

public class GVSProfileDescriptionFragment extends GVSOptionMenuFragment {

    private static final String TAG = GVSProfileDescriptionFragment.class.getSimpleName();

    private EditText etDescription;
    private TextView tvWordCount;

    private InputMethodManager inputMethodMgr;

    public static GVSProfileDescriptionFragment newInstance() {
        GVSProfileDescriptionFragment fragment = new GVSProfileDescriptionFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_description, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView(getView());
    }

    private void initView(View rootView) {
        // The layout's edit box has the id et_nickname; here it holds the description.
        etDescription = (EditText) rootView.findViewById(R.id.et_nickname);
        tvWordCount = (TextView) rootView.findViewById(R.id.tv_word_count);
        // The watcher is attached before setText, so the counter is also filled for the initial
        // text.
        etDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                // Shows the current length over the limit, e.g. 12 typed characters display as 12/
                // followed by USER_DESCRIPTION_WORD_COUNT.
                tvWordCount.setText(text.length() + "/" + GVSConfig.USER_DESCRIPTION_WORD_COUNT);
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                    int count) {
            }
        });
        etDescription.setText(GVSApplication.getInstance().getUser_2().getDescription());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        getActivity().getMenuInflater().inflate(R.menu.save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.menu_save:
            GVSProgressDialog.show(getActivity());
            // Only the third argument is filled, with the edited text; the other fields are passed
            // as null.
            GVSUserHttp.getInstance().update(GVSApplication.getInstance().getUser_2(),null,
                    etDescription.getText().toString(), null);
            // Returning true marks the item as consumed, so the superclass does not also handle
            // it.
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        etDescription.requestFocus();
        // The manager is fetched here and kept in a field for onPause, which uses it to hide the
        // keyboard.
        inputMethodMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodMgr.showSoftInput(etDescription, 0);
    }

    @Override
    public void onPause() {
        // Hides the keyboard that onResume opened, using the edit box's window token.
        inputMethodMgr.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_description);
    }

    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // No page id is compared here, unlike the notification list pages.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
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
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
                case USER_UPDATE:
                    // On failure the screen stays open with the typed text, so saving can be tried
                    // again.
                    GVSToastHelper.makeText(R.string.toast_update_profile_failed);
                    break;
                default:
                    break;
            }
        }
    }
}
