/*
 * Binds GVSGame items to GVSGameView rows built in code with one fixed GameViewType. The row at
 * position 0 is flagged as first.
 */
package com.netease.gvs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.view.GVSGameView;

import java.util.List;

public class GVSGameAdapter extends ArrayAdapter<GVSGame> {

    private GVSGameView.GameViewType mViewType;
    private static final String TAG = GVSGameAdapter.class.getSimpleName();

    public GVSGameAdapter(Context context, int resource, List<GVSGame> notes, GVSGameView.GameViewType viewType) {
        super(context, resource, notes);
        mViewType = viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Every view this adapter creates is a GVSGameView of mViewType, so the cast below
            // holds for recycled views.
            convertView = new GVSGameView(getContext(), mViewType);
        }
        GVSGameView gameView = (GVSGameView) convertView;
        // The flag is true only for the first item.
        gameView.initGame(getItem(position), position == 0);
        return convertView;
    }

    private class ViewHolder {
        public GVSGameView gameView;
    }


}
