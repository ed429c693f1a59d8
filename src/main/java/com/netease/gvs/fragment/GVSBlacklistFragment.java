/*
 * Shows the blacklist page: a menu toggle and, as a child, an editable list fragment that the
 * toggle switches into and out of selectable mode. The toggle's checked state and its text move
 * together, "cancel" when checked and "edit" otherwise. Hiding the page, or a received
 * BLACKLIST_EDITED event, puts the toggle back to unchecked with its edit text.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.netease.gvs.R;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;

public class GVSBlacklistFragment extends GVSOptionMenuFragment {

    private static final String TAG = GVSBlacklistFragment.class.getSimpleName();

    public static GVSBlacklistFragment newInstance() {
        return new GVSBlacklistFragment();
    }
    private CheckedTextView editToggle;
    private GVSEditableListFragment editListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blacklist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        editToggle = (CheckedTextView) getView().findViewById(R.id.menu_edit);
        editToggle.setOnClickListener(this);
        final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The list is added through the child fragment manager, so it lives inside this page's
        // container.
        editListFragment = GVSEditableListFragment.newInstance(4);
        fragmentTransaction.add(R.id.fragment_container, editListFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected final void onHide() {
        super.onHide();
        resetEditState();
    }

    /**
     * Puts the toggle back in its unchecked, edit state.
     */
    private void resetEditState() {
        editToggle.setChecked(false);
        editToggle.setText(R.string.edit);
    }

    @Override
    protected final String getTitle() {
        return GVSResourceHelper.getString(R.string.black_list);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_edit:
                // The toggle flips first, so isChecked below reads the new state: checked turns
                // the list selectable and shows the cancel text.
                editToggle.toggle();
                if (editToggle.isChecked()) {
                    editToggle.setText(R.string.cancel);
                    editListFragment.enableSelectableMode();
                } else {
                    editToggle.setText(R.string.edit);
                    editListFragment.disableSelectableMode();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Only a RECEIVED status with the BLACKLIST_EDITED type resets the toggle; other events are
     * just logged.
     */
    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        switch (event.getEventStatus()) {
            case RECEIVED:
                switch (event.getEventType()) {
                    case BLACKLIST_EDITED:
                        resetEditState();
                        break;
                }
                break;
        }
    }
}
