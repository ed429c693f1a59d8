/*
 * Home screen with two pager pages of video lists, one for each video category counting up from
 * HOME_HOT. Paging by swipe is turned off, and each page fragment the adapter creates is passed to
 * syncTopFragment.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.netease.gvs.R;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.view.GVSVideoCardView;

public class GVSHomeTabFragment extends GVSTabBaseFragment {

	private static final int NUM_ITEMS = 2;
	@SuppressWarnings("unused")
	private static final String TAG = GVSHomeTabFragment.class.getSimpleName();

	public static GVSHomeTabFragment newInstance() {
		return new GVSHomeTabFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTabsEntries(R.array.home_tab_item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Pages change only through the tabs, not by swiping the pager.
		mPager.setScrollable(false);
	}

	@Override
	protected FragmentPagerAdapter createAdapter() {
		return new HomeViewPageAdapter(getChildFragmentManager());
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.app_name);
	}

	@Override
	protected boolean displayHomeAsUp() {
		return false;
	}

	public class HomeViewPageAdapter extends GVSPageAdapter {

		public HomeViewPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 gives HOME_HOT and position 1 the next category constant. Every page uses
			// the PLAY card type.
			GVSVideoListFragment fragment = GVSVideoListFragment.newInstance(
					GVSVideo.GVSVideoCategory.values()[GVSVideo.GVSVideoCategory.HOME_HOT
							.ordinal() + position], GVSVideoCardView.VideoViewType.PLAY);
			// Runs for each fragment the adapter creates.
			syncTopFragment(fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}
	}
}
