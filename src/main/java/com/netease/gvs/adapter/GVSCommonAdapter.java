/*
 * Shows a mixed list of entities, choosing the row view by each item's runtime class: video card,
 * user or upload task. Views are built in code rather than inflated. A recycled view is reused
 * only if it already has the needed class; otherwise a new one replaces it.
 */
package com.netease.gvs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.netease.gvs.entity.GVSBaseEntity;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.entity.GVSVideoUploadTask;
import com.netease.gvs.view.GVSUserView;
import com.netease.gvs.view.GVSVideoCardView;
import com.netease.gvs.view.GVSVideoUploadView;

import java.util.List;

public class GVSCommonAdapter extends ArrayAdapter<GVSBaseEntity> {
    /**
     * Used only when a new GVSVideoCardView is constructed. Recycled cards keep the type they were
     * built with, so setVideoViewType affects only cards created afterwards.
     */
    private GVSVideoCardView.VideoViewType mVideoViewType;
    private static final String TAG = GVSCommonAdapter.class.getSimpleName();

    public GVSCommonAdapter(Context context, int resource, List<GVSBaseEntity> entities) {
        // Defaults to the NORMAL card type.
        this(context, resource, entities, GVSVideoCardView.VideoViewType.NORMAL);
    }

    public GVSCommonAdapter(Context context, int resource, List<GVSBaseEntity> entities, GVSVideoCardView.VideoViewType type) {
        super(context, resource, entities);
        mVideoViewType = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GVSBaseEntity entity = getItem(position);
        if (entity instanceof GVSVideo) {
            // The instanceof check covers both null and a recycled view of another kind, for
            // example a user row scrolled into a video slot.
            if (convertView == null || !(convertView instanceof GVSVideoCardView)) {
                convertView = new GVSVideoCardView(getContext(), mVideoViewType);
            }
            GVSVideoCardView videoView = (GVSVideoCardView) convertView;
            videoView.initVideo((GVSVideo) entity);
        } else if (entity instanceof GVSUser) {
            if (convertView == null || !(convertView instanceof GVSUserView)) {
                convertView = new GVSUserView(getContext(), false);
            }
            GVSUserView userView = (GVSUserView) convertView;
            // The second argument is true only for the row at position 0.
            userView.initUser((GVSUser) entity, position == 0 ? true : false);
        } else if (entity instanceof GVSVideoUploadTask) {
            if (convertView == null || !(convertView instanceof GVSVideoUploadView)) {
                convertView = new GVSVideoUploadView(getContext());
            }
            GVSVideoUploadView videoUploadView = (GVSVideoUploadView) convertView;
            videoUploadView.initData((GVSVideoUploadTask) entity);
        }
        // An entity of none of the three classes gets convertView back unchanged, which may be
        // null.
        return convertView;
    }

    public void setVideoViewType(GVSVideoCardView.VideoViewType videoViewType) {
        mVideoViewType = videoViewType;
    }

}
