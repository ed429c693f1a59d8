/*
 * Shows the signed-in user's avatar, nickname and description and routes edits. Tapping the avatar
 * or its edit button opens an avatar-setting dialog, while the nickname and description rows post
 * page events asking for their editing screens. A picked image arrives either through
 * onActivityResult with request code 1 or as an IMAGE_PICK event tagged with this page's id.
 * Either path shows a progress dialog and sends an update carrying only the image path. A stored
 * UPDATE event closes the dialog and redraws the fields from mUser.
 */
package com.netease.gvs.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.dialog.GVSAvatarSettingDialog;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.view.GVSCircleImageView;

public class GVSProfileFragment extends GVSOptionMenuFragment implements View.OnClickListener {

    private static final String TAG = GVSProfileFragment.class.getSimpleName();
    /**
     * Taken once in onCreate; updateView reads it after each UPDATE event, so a redraw shows
     * whatever this object holds at that point.
     */
    private GVSUser mUser;

    private GVSCircleImageView ivAvatar;
    private TextView tvNickName, tvDescription;

    public static GVSProfileFragment newInstance() {
        GVSProfileFragment fragment = new GVSProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = GVSApplication.getInstance().getUser_2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView(getView());
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_edit_profile);
    }

    @Override
    public void onShow() {
        super.onShow();
        if (!GVSApplication.isSignIned()) {
            mListener.onNavigationUp();
        }
    }

    private void initView(View rootView) {
        ivAvatar = (GVSCircleImageView) rootView.findViewById(R.id.iv_avatar);
        tvNickName = (TextView) rootView.findViewById(R.id.tv_nickName);
        tvDescription = (TextView) rootView.findViewById(R.id.tv_description);
        ivAvatar.setOnClickListener(this);
        // The avatar image and its edit button share one click case; the two rows each have their
        // own.
        rootView.findViewById(R.id.bt_avatar_edit).setOnClickListener(this);
        rootView.findViewById(R.id.ll_nickname).setOnClickListener(this);
        rootView.findViewById(R.id.ll_description).setOnClickListener(this);
        updateView();
    }

    private void updateView() {
        GVSImageHelper.displayAvatar(mUser.getAvatarUrl(), ivAvatar);
        tvNickName.setText(mUser.getUserName());
        tvDescription.setText(mUser.getDescription());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancelled is accepted; only request code 1 is handled, and the
        // image path is read from the returned data URI.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
            case 1:
                Uri uri = data.getData();
                GVSProgressDialog.show(getActivity());
                GVSUserHttp.getInstance().update(mUser,null, null, uri.getPath());
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_avatar:
        case R.id.bt_avatar_edit:
            Dialog dialog = new GVSAvatarSettingDialog(this);
            dialog.show();
            break;
        case R.id.ll_nickname:
            // Opening an editor is done by posting a page event on the shared bus rather than by
            // switching fragments here.
            GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_EDIT_NICKNAME));
            break;
        case R.id.ll_description:
            GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_EDIT_DESCRIPTION));
            break;
        }
    }

    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // No page id is checked, so a stored UPDATE from any screen, such as the description
        // editor, redraws these fields.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
                case UPDATE:
                    GVSProgressDialog.close();
                    updateView();
                    break;
                default:
                    break;
            }
        }
    }

    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        switch (event.getEventType()) {
            case IMAGE_PICK: {
                // Only picks tagged with this page's id are handled, so other pages using the
                // picker do not trigger an upload here.
                if (event.getBundle().getInt("page_id") == getPageId()) {
                    // The Uri is stored in the bundle under the IMAGE_PICK type's name.
                    Uri uri = (Uri) event.getBundle()
                            .getParcelable(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK.toString());
                    GVSProgressDialog.show(getActivity());
                    GVSUserHttp.getInstance().update(mUser, null, null, uri.getPath());
                }
            }
            break;
            default:break;
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // The toast appears only while isShowing() is true, unlike the description screen, which
        // toasts on any stored USER_UPDATE failure.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && isShowing()) {
            switch (event.getEventType()) {
                case USER_UPDATE:
                    GVSToastHelper.makeText(R.string.toast_update_profile_failed);
                    break;
                default:
                    break;
            }
        }
    }
}
