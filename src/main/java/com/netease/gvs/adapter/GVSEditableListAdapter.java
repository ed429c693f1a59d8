package com.netease.gvs.adapter;

import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import cn.zalrevex.views.xswipelistview.NXSwipeListView;

import com.netease.gvs.R;
import com.netease.gvs.entity.GVSBaseEntity;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.view.GVSFavoritesVideoView;
import com.netease.gvs.view.GVSGameView;
import com.netease.gvs.view.GVSUserBlacklistView;

import java.util.List;

/**
 * The rows of GVSEditableListFragment: my favourite videos (type 2), my games (type 3) or the
 * blocked users (type 4), each in the app's row for it, on the front of a swipe row. In
 * selectable mode the front stands selectOffset to the right of the row's check box, which shows
 * whether the row is among selectedPositions. Taps go to the list, which opens the row or toggles
 * it.
 */
public class GVSEditableListAdapter extends ArrayAdapter<GVSBaseEntity> {

    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }

    /** The selected rows' positions, each mapped to true. */
    public final SparseBooleanArray selectedPositions = new SparseBooleanArray();

    public OnSelectionChangedListener selectionListener;

    private final int mDataType;
    private final int mSelectOffset;

    public GVSEditableListAdapter(Fragment fragment, List<GVSBaseEntity> entities, int dataType, int selectOffset) {
        super(fragment.getActivity(), R.layout.item_editable_list, entities);
        mDataType = dataType;
        mSelectOffset = selectOffset;
    }

    public void toggleSelection(int position) {
        if (selectedPositions.get(position)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_editable_list, parent, false);
            View row;
            switch (mDataType) {
            case 2:
                row = new GVSFavoritesVideoView(getContext(), null);
                break;
            case 3:
                row = new GVSGameView(getContext(), GVSGameView.GameViewType.FAVORITE);
                break;
            default:
                row = new GVSUserBlacklistView(getContext());
                break;
            }
            // the row's own tap would open its page: the list takes taps, to toggle rows too
            row.findViewById(R.id.root).setClickable(false);
            ((ViewGroup) convertView.findViewById(R.id.swipe_front)).addView(row);
        }
        ViewGroup front = (ViewGroup) convertView.findViewById(R.id.swipe_front);
        View row = front.getChildAt(0);
        GVSBaseEntity entity = getItem(position);
        if (row instanceof GVSFavoritesVideoView) {
            ((GVSFavoritesVideoView) row).initData((GVSVideo) entity);
        } else if (row instanceof GVSGameView) {
            ((GVSGameView) row).initGame((GVSGame) entity, position == 0);
        } else {
            GVSUserBlacklistView userRow = (GVSUserBlacklistView) row;
            userRow.user = (GVSUser) entity;
            GVSImageHelper.displayAvatar(userRow.user.getAvatarUrl(), userRow.avatarView);
            userRow.nameView.setText(userRow.user.getUserName());
            userRow.introView.setText(userRow.user.getDescription());
        }
        front.setTranslationX(((NXSwipeListView) parent).selectableMode ? mSelectOffset : 0);
        ((CheckBox) convertView.findViewById(R.id.cb_select)).setChecked(selectedPositions.get(position));
        return convertView;
    }
}
