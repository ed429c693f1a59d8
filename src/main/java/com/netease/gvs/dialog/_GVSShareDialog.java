/*
 * Lets the user pick where to share a video. Each channel button is enabled only if GVSShareHelper
 * reports that channel's client as valid, and the choice goes to a listener as this class's
 * GVSShareType. The validity checks pass GVSShareDialog.GVSShareType constants, while the
 * callbacks use the enum declared here. Every click dismisses the dialog, whether or not a
 * listener is set.
 */
package com.netease.gvs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSShareHelper;

public class _GVSShareDialog extends Dialog implements View.OnClickListener {

    public enum GVSShareType {
        SINA_WEIBO, WECHAT, WECHAT_MOMENT, QQ, YX, YX_MOMENT
    }

    /**
     * Receives the dialog itself and the chosen channel. The listener is read at click time, so it
     * may be set before or after the dialog is shown.
     */
    public interface GVSVideoShareListener {
        public void onShare(Dialog dialog, GVSShareType shareType);
    }

    private GVSVideoShareListener mListener;

    public _GVSShareDialog(Context context) {
        super(context, R.style.Dialog_NoTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_share);

        initView();
    }

    public void setVideoShareListener(GVSVideoShareListener l) {
        mListener = l;
    }

    private void initView() {
        // The Weibo button is enabled with no client check.
        findViewById(R.id.bt_sina).setOnClickListener(this);

        // A single WeChat check governs both the WeChat and Moments buttons; the YX check below
        // covers its two buttons in the same way.
        if (GVSShareHelper.isClientValid(getContext(), GVSShareDialog.GVSShareType.WECHAT)) {
            findViewById(R.id.bt_wechat).setOnClickListener(this);
            findViewById(R.id.bt_moments).setOnClickListener(this);
        } else {
            // Disabled buttons are also left without a click listener.
            findViewById(R.id.bt_wechat).setEnabled(false);
            findViewById(R.id.bt_moments).setEnabled(false);
        }

        if (GVSShareHelper.isClientValid(getContext(), GVSShareDialog.GVSShareType.QQ)) {
            findViewById(R.id.bt_QQ).setOnClickListener(this);
        } else {
            findViewById(R.id.bt_QQ).setEnabled(false);
        }

        if (GVSShareHelper.isClientValid(getContext(), GVSShareDialog.GVSShareType.YX)) {
            findViewById(R.id.bt_yx).setOnClickListener(this);
            findViewById(R.id.bt_yx_moments).setOnClickListener(this);
        } else {
            findViewById(R.id.bt_yx).setEnabled(false);
            findViewById(R.id.bt_yx_moments).setEnabled(false);
        }

        findViewById(R.id.bt_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener, a click only dismisses.
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.bt_sina:
                    mListener.onShare(this, GVSShareType.SINA_WEIBO);
                    break;
                case R.id.bt_wechat:
                    mListener.onShare(this, GVSShareType.WECHAT);
                    break;
                case R.id.bt_moments:
                    mListener.onShare(this, GVSShareType.WECHAT_MOMENT);
                    break;
                case R.id.bt_QQ:
                    mListener.onShare(this, GVSShareType.QQ);
                    break;
                case R.id.bt_yx:
                    mListener.onShare(this, GVSShareType.YX);
                    break;
                case R.id.bt_yx_moments:
                    mListener.onShare(this, GVSShareType.YX_MOMENT);
                    break;
                default:
                    break;
            }
        }
        // Dismissal follows the callback, and it also handles Cancel, which has no case of its
        // own.
        dismiss();
    }
}
