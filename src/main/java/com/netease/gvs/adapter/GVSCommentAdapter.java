/*
 * Binds GVSComment items to rows inflated from the given layout resource, each holding a
 * GVSCommentView. Every row also receives the adapter's lordId.
 */
package com.netease.gvs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.netease.gvs.R;
import com.netease.gvs.entity.GVSComment;
import com.netease.gvs.view.GVSCommentView;

import java.util.List;

public class GVSCommentAdapter extends ArrayAdapter<GVSComment> {

    private int resource;
    private LayoutInflater mInflater;
    /**
     * Passed to each row's initData. A change made through setLordId reaches rows only when they
     * are next bound.
     */
    private int lordId;
    private static final String TAG = GVSCommentAdapter.class.getSimpleName();

    public GVSCommentAdapter(Context context, int resource, List<GVSComment> notes, int lordId) {
        super(context, resource, notes);
        this.resource = resource;
        mInflater = LayoutInflater.from(context);
        this.lordId = lordId;
    }

    public void setLordId(int id) {
        this.lordId = id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // New rows are inflated once and cache their GVSCommentView in a tag. Recycled rows reuse
        // that holder, so the layout must contain R.id.gvs_comment.
        if (convertView == null) {
            convertView = mInflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.commentView = (GVSCommentView) convertView.findViewById(R.id.gvs_comment);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GVSComment comment = getItem(position);
        holder.commentView.initData(comment, lordId);
        return convertView;
    }

    private class ViewHolder {
        public GVSCommentView commentView;
    }
}
