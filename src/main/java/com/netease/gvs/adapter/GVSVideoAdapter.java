/*
 * Binds GVSVideo items to rows built in code. FAVORITE lists use GVSFavoritesVideoView, and every
 * other type uses a GVSVideoCardView of that type.
 */
package com.netease.gvs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.view.GVSFavoritesVideoView;
import com.netease.gvs.view.GVSVideoCardView;

import java.util.List;

public class GVSVideoAdapter extends ArrayAdapter<GVSVideo> {

    private static final String TAG = GVSVideoAdapter.class.getSimpleName();

    private GVSVideoCardView.VideoViewType mViewType;

    public GVSVideoAdapter(Context context, List<GVSVideo> videos, GVSVideoCardView.VideoViewType viewType) {
        // The resource is 0 because rows are constructed directly rather than inflated.
        super(context, 0, videos);
        mViewType = viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The view type is fixed for the adapter, so the view class is chosen only when a row
            // is first created.
            switch (mViewType) {
                case FAVORITE:
                    convertView = new GVSFavoritesVideoView(getContext(), null);
                    break;
                default:
                    convertView = new GVSVideoCardView(getContext(), null, mViewType);
                    break;
            }
        }
        // Binding dispatches on the view's actual class, since the two view types have different
        // init methods.
        if (convertView instanceof GVSVideoCardView) {
            ((GVSVideoCardView) convertView).initVideo(getItem(position));
        }
        else if (convertView instanceof GVSFavoritesVideoView) {
            ((GVSFavoritesVideoView) convertView).initData(getItem(position));
        }
        return convertView;
    }

}
