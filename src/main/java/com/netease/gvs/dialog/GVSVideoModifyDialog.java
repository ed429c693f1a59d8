/*
 * Tells the user why one of their videos was rejected and offers to delete it, cancel, or in some
 * cases modify it. initView picks the layout from the video status. A rule refusal uses the delete
 * layout as it stands. An inconsistency refusal uses the modify layout, which lists game and
 * description errors. A quality refusal uses the delete layout with a numbered list of quality
 * problems. onClick either posts a page event to open the publish page for this video, or shows a
 * progress dialog and issues an HTTP delete. Every click dismisses the dialog.
 */
package com.netease.gvs.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSResourceHelper;

public class GVSVideoModifyDialog extends GVSEventBaseDialog implements View.OnClickListener {

    private GVSVideo mVideo;

    public GVSVideoModifyDialog(Context context, GVSVideo video) {
        super(context, R.style.Dialog_NoTitle);
        mVideo = video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView() {
        // setContentView is called inside each case, so the views looked up later belong to
        // whichever layout the status chose.
        switch (mVideo.getStatus()) {
            case REFUSE_RULE: {
                setContentView(R.layout.dialog_video_delete);
                break;
            }
            case REFUSE_INCONSISTENT: {
                setContentView(R.layout.dialog_video_modify);

                // Reasons are separated by a newline only when an earlier reason is already
                // present, so the text never starts with a blank line.
                StringBuilder sb = new StringBuilder();
                if (mVideo.isStatusReason(GVSVideo.GVSStatusReason.ERROR_GAME)) {
                    sb.append(GVSResourceHelper.getString(R.string.video_mine_dialog_game_error));
                }
                if (mVideo.isStatusReason(GVSVideo.GVSStatusReason.ERROR_DESCRIPTION)) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(GVSResourceHelper.getString(R.string.video_mine_dialog_description_error));
                }
                TextView tvTitle = (TextView) findViewById(R.id.tv_title);
                tvTitle.setText(sb.toString());

                // Only the modify layout gets a modify listener; the other statuses never wire
                // this button.
                findViewById(R.id.bt_modify).setOnClickListener(this);

                break;
            }
            case REFUSE_QUALITY: {
                setContentView(R.layout.dialog_video_delete);

                // index counts only the reasons actually shown, so the numbering stays
                // consecutive. Example: with only BLACK and OTHERS present, the text reads "(1)"
                // plus the black text, a newline, then "(2)" plus the note.
                int index = 1;
                StringBuilder sbQuality = new StringBuilder();
                if (mVideo.isStatusReason(GVSVideo.GVSStatusReason.ERROR_BLUR)) {
                    sbQuality.append("(").append(index++).append(")")
                            .append(GVSResourceHelper.getString(R.string.video_mine_dialog_blur));
                }
                if (mVideo.isStatusReason(GVSVideo.GVSStatusReason.ERROR_BLACK)) {
                    if (sbQuality.length() > 0) {
                        sbQuality.append("\n");
                    }
                    sbQuality.append("(").append(index++).append(")")
                            .append(GVSResourceHelper.getString(R.string.video_mine_dialog_black));
                }
                // The free-text reason is shown only when its note is non-null. It is the last
                // entry, so index is not incremented.
                if (mVideo.isStatusReason(GVSVideo.GVSStatusReason.ERROR_OTHERS)
                        && mVideo.getStatusReasonNote() != null) {
                    if (sbQuality.length() > 0) {
                        sbQuality.append("\n");
                    }
                    sbQuality.append("(").append(index).append(")").append(mVideo.getStatusReasonNote());
                }

                TextView tvTitle = (TextView) findViewById(R.id.tv_title);
                // The fixed title goes to tv_title and the reason list goes to tv_subtitle,
                // coloured with resource M.
                tvTitle.setText(R.string.video_mine_dialog_quality_error);
                TextView tvSubTitle = (TextView) findViewById(R.id.tv_subtitle);
                tvSubTitle.setTextColor(GVSResourceHelper.getColor(R.color.M));
                tvSubTitle.setText(sbQuality.toString());
                break;
            }
            default:
                break;
        }
        // Cancel and delete are wired after the switch, in whatever layout was set. Cancel has no
        // case of its own in onClick and only reaches dismiss.
        findViewById(R.id.bt_cancel).setOnClickListener(this);
        findViewById(R.id.bt_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_modify: {
                Bundle bundle = new Bundle();
                // The receiver reads the video id from the bundle under the key GVSVideo's simple
                // class name.
                bundle.putInt(GVSVideo.class.getSimpleName(), mVideo.getVideoId());
                GVSEventBusManager.getEventBus().post(
                        new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO_PUBLISH, bundle));
                break;
            }
            case R.id.bt_delete:
                // The progress dialog is shown before the delete request is issued. This dialog is
                // dismissed right away without waiting for the request.
                GVSProgressDialog.show(getContext());
                GVSVideoHttp.getInstance().delete(mVideo);
                break;
            default:
                break;
        }
        // Runs for every click, including ids without a case.
        dismiss();
    }
}
