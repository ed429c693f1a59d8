/*
 * A two-tab favorites page: the first tab lists favorite videos and the second lists favorite
 * games, both supplied by a pager adapter over the child fragment manager. Showing the page while
 * not signed in navigates straight back up.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.view.GVSVideoCardView;

public class GVSFavoritesFragment extends GVSTabBaseFragment {
	private static final String TAG = GVSFavoritesFragment.class.getSimpleName();
	private static final int NUM_ITEMS = 2;

	public static GVSFavoritesFragment newInstance() {
		return new GVSFavoritesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tab labels come from this array resource, while the pages come from
		// FavoritesPageAdapter; the two are matched by position.
		setTabsEntries(R.array.user_favorites_tab_item);
	}

	@Override
    public void onShow() {
        super.onShow();
        
        // Checked on every show, not just on create, so signing out while this page sits in the
        // stack sends the user back when it returns.
        if (!GVSApplication.isSignIned()) {
            mListener.onNavigationUp();
        }
    }
	
	@Override
	protected FragmentPagerAdapter createAdapter() {
		return new FavoritesPageAdapter(getChildFragmentManager());
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_favorites);
	}

	/**
	 * Builds tab pages on request; getCount returns NUM_ITEMS, so the pager only asks for
	 * positions 0 and 1 and the null branch is not reached through it.
	 */
	public static class FavoritesPageAdapter extends FragmentPagerAdapter {

		public FavoritesPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return GVSVideoListFragment.newInstance(
						GVSVideo.GVSVideoCategory.FAVORITES,
						GVSVideoCardView.VideoViewType.FAVORITE);
			} else if (position == 1) {
				return GVSGameListFragment.newInstance(GVSGame.GVSGameFilter.FAVORITES);
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}
	}
}
