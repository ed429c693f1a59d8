package com.netease.gvs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.entity.GVSGameCategory;
import com.netease.gvs.util.GVSImageHelper;

import java.util.List;

/**
 * Binds each game category to an inflated row showing its logo, name, game count, video count and
 * a selection marker. Child views are looked up once per inflated row and cached in a tag holder.
 */
public class GVSGameCategoryAdapter extends ArrayAdapter<GVSGameCategory> {

    private int resource;
    private LayoutInflater mInflater;

    private static final String TAG = GVSGameCategoryAdapter.class.getSimpleName();

    public GVSGameCategoryAdapter(Context context, int resource, List<GVSGameCategory> gameCategories) {
        super(context, resource, gameCategories);
        this.resource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only newly inflated rows call findViewById. The layout must contain all five ids, or the
        // holder fields stay null and binding fails.
        if (convertView == null) {
            convertView = mInflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tvCategory = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvGameCount = (TextView) convertView.findViewById(R.id.tv_game_cnt);
            holder.tvVideoCount = (TextView) convertView.findViewById(R.id.tv_video_cnt);
            holder.vSelected = convertView.findViewById(R.id.v_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GVSGameCategory category = getItem(position);
        // The logo is loaded through GVSImageHelper from the category's URL into the cached
        // ImageView.
        GVSImageHelper.displayGameImage(category.getLogoUrl(), holder.ivIcon);
        holder.tvCategory.setText(category.getName());
        // String.valueOf is needed because setText(int) would treat the count as a string resource
        // id.
        holder.tvGameCount.setText(String.valueOf(category.getGameCount()));
        holder.tvVideoCount.setText(String.valueOf(category.getVideoCount()));
        // GONE rather than INVISIBLE also removes the marker's layout space when the category is
        // not selected. Every bind sets the visibility explicitly, so a recycled row never keeps a
        // stale marker.
        holder.vSelected.setVisibility(category.isSelected() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private class ViewHolder {
        ImageView ivIcon;
        TextView tvCategory;
        TextView tvGameCount;
        TextView tvVideoCount;
        View vSelected;
    }
}
