/*
 * Binds GVSUser items to rows inflated from the given layout, each holding a GVSUserView. The
 * first row is flagged through initUser.
 */
package com.netease.gvs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.netease.gvs.R;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.view.GVSUserView;

import java.util.List;

public class GVSUserAdapter extends ArrayAdapter<GVSUser> {

    private int resource;
    private LayoutInflater mInflater;

    private static final String TAG = GVSUserAdapter.class.getSimpleName();

    public GVSUserAdapter(Context context, int resource, List<GVSUser> users) {
        super(context, resource, users);
        this.resource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // The layout must contain a GVSUserView with id R.id.gvs_user. It is found once here
            // and cached in the tag for recycled rows.
            convertView = mInflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.userView = (GVSUserView) convertView.findViewById(R.id.gvs_user);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GVSUser user = getItem(position);
        // The second argument is true only at position 0.
        holder.userView.initUser(user, position == 0);
        return convertView;
    }

    private class ViewHolder {
        public GVSUserView userView;
    }
}
