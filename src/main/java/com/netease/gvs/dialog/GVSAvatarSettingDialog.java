/*
 * Offers three buttons: camera, gallery and cancel. Camera and gallery pass the choice to the host
 * activity's requestImage with cropping, and every tap then closes the dialog.
 */
package com.netease.gvs.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.netease.gvs.R;
import com.netease.gvs.activity.GVSBaseActivity;
import com.netease.gvs.activity.GVSBaseActivity.GVSImageEditType;
import com.netease.gvs.activity.GVSBaseActivity.GVSImagePickupType;

/**
 * Chooses where a new avatar comes from. The picked image is cropped, and the result reaches the
 * fragment as an IMAGE_PICK event carrying its page id.
 */
public class GVSAvatarSettingDialog extends GVSEventBaseDialog implements View.OnClickListener {

    /**
     * The fragment is passed to requestImage so that the cropped result goes back to this page.
     */
    private Fragment mFragment;

    public GVSAvatarSettingDialog(Fragment fragment) {
        // The dialog is built on the fragment's activity, so the fragment must already be attached
        // when the dialog is created.
        super(fragment.getActivity(), R.style.Dialog_NoTitle);
        mFragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_avatar_setting);
        findViewById(R.id.bt_avatar_camera).setOnClickListener(this);
        findViewById(R.id.bt_avatar_gallery).setOnClickListener(this);
        findViewById(R.id.bt_avatar_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The host activity must be a GVSBaseActivity, or this cast throws.
        GVSBaseActivity activity = (GVSBaseActivity) mFragment.getActivity();
        switch (v.getId()) {
        case R.id.bt_avatar_camera:
            activity.requestImage(mFragment, GVSImagePickupType.CAMERA, GVSImageEditType.CROP);
            break;
        case R.id.bt_avatar_gallery:
            activity.requestImage(mFragment, GVSImagePickupType.GALLERY, GVSImageEditType.CROP);
            break;
        }
        // This runs for every button. Cancel matches no case in the switch and only closes the
        // dialog.
        dismiss();
    }
}
