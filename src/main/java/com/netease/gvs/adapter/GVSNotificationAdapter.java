/*
 * Binds GVSNotification items to GVSNotificationView rows built in code. Each row is constructed
 * with the notification type of the item it was first created for, and initData fills it with the
 * item's content.
 */
package com.netease.gvs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.netease.gvs.entity.GVSNotification;
import com.netease.gvs.view.GVSGameView;
import com.netease.gvs.view.GVSNotificationView;
import com.netease.gvs.view.GVSUserView;
import com.netease.gvs.view.GVSVideoCardView;

import java.util.List;

public class GVSNotificationAdapter extends ArrayAdapter<GVSNotification> {

    private LayoutInflater mInflater;

    private static final String TAG = GVSNotificationAdapter.class.getSimpleName();

    public GVSNotificationAdapter(Context context, int resource, List<GVSNotification> entities) {
        super(context, resource, entities);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GVSNotification entity = getItem(position);
        // The type is read only when a view is created. A recycled view is reused as-is, whatever
        // type it was built with.
        if (convertView == null) {
            convertView = new GVSNotificationView(getContext(), entity.getNotificationType());
        }
        GVSNotificationView notificationView = (GVSNotificationView) convertView;
        notificationView.initData(entity);
        return convertView;
    }

    private class UserViewHolder {
        public GVSUserView userView;
    }

    private class GameViewHolder {
        public GVSGameView gameView;
    }

    private class VideoViewHolder {
        public GVSVideoCardView videoView;
    }

}
