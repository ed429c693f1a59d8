/*
 * Main game screen with three pager pages of game lists. Each page is built from a game filter,
 * counting up from HOT, together with the current category. A category menu item posts a page
 * event carrying the category in effect. A category-change event updates the category, and it is
 * passed only to list pages created after that.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;

public class GVSGameTabFragment extends GVSTabBaseFragment {

	/**
	 * Pages 0, 1 and 2 map to the filter constants at HOT's ordinal plus 0, 1 and 2, so at least
	 * three constants must follow from HOT.
	 */
	private static final int NUM_ITEMS = 3;
	private static final String TAG = GVSGameTabFragment.class.getSimpleName();

	private int mCategory;

	public static GVSGameTabFragment newInstance() {
		return new GVSGameTabFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTabsEntries(R.array.game_tab_item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.game, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean effected = false;

		switch (item.getItemId()) {
		case R.id.menu_category:
			Bundle bundle = new Bundle();
			// Current category is sent so the picker can start from it.
			bundle.putInt("category", mCategory);
			GVSEventBusManager.getEventBus().post(
					new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_GAME_CATEGORY,
							bundle));
			effected = true;
			break;

		default:
			effected = super.onOptionsItemSelected(item);
			break;
		}

		return effected;
	}

	@Override
	protected FragmentPagerAdapter createAdapter() {
		return new GameViewPageAdapter(getChildFragmentManager());
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_game);
	}

	@Override
	protected boolean displayHomeAsUp() {
		return false;
	}

	public class GameViewPageAdapter extends FragmentPagerAdapter {

		public GameViewPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// For example, position 1 gives the filter constant declared right after HOT.
			return GVSGameListFragment.newInstance(GVSGame.GVSGameFilter.values()[GVSGame.GVSGameFilter.HOT
					.ordinal() + position], mCategory);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}
	}

	public void onEventMainThread(GVSOtherEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);

		switch (event.getEventType()) {
		case GAME_CATEGORY_CHANGE:
			// Pages already created by the pager keep their old category.
			mCategory = event.getBundle().getInt("category");
			break;

		default:
			break;
		}
	}
}
