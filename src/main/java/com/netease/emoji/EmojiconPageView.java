/*
 * A paged emoji keyboard. The constructor works out how many emoji fit in three grid rows at the
 * screen width and splits SteamedBun.DATA into pages of that many. It builds one GridView and one
 * indicator view per page, and serves the grids through a ViewPager adapter. Page changes move the
 * selected indicator. Grid taps go to an OnEmojiconClickedListener, either as an emoji or, for the
 * cell after a page's emoji slots, as a backspace.
 */
package com.netease.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.netease.emoji.emoji.Emojicon;
import com.netease.emoji.emoji.SteamedBun;
import com.netease.gvs.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiconPageView extends FrameLayout implements
		AdapterView.OnItemClickListener {
	private Context context;
	private LayoutInflater inflater;
	private List<Emojicon> emojicons;
	private int itemsPerPage;
	private int pageCount;

	private List<View> gridViews;
	private ViewPager viewPager;
	private LinearLayout indicator;
	private OnEmojiconClickedListener clickListener;

	public EmojiconPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.emoji_page, this);

        this.context = context;
        emojicons = SteamedBun.DATA;
		final Resources resources = getContext().getResources();
        // One spacing is added back because n columns have only n-1 gaps between them.
        int width = resources.getDisplayMetrics().widthPixels -
                resources.getDimensionPixelSize(R.dimen.emoji_grid_padding_lr) *
                2 + resources.getDimensionPixelSize(R.dimen.emoji_grid_horizontal_spacing);
        int itemWidth = resources.getDimensionPixelSize(R.dimen.emoji_wh);
        // Worked example: width 1080 with padding 30 each side and spacing 10 gives 1030; 1030 /
        // (100 + 10) gives 9 columns, so 26 emoji per page.
        int col = width / (itemWidth + resources.getDimensionPixelSize(R.dimen.emoji_grid_horizontal_spacing));
        // three rows per page, the last cell is the backspace key
        itemsPerPage = col * 3 - 1;

		// Rounds up so a partly filled last page still gets a page; for example, 80 emoji at 26
		// per page give 4 pages.
		this.pageCount = (int) Math.ceil(1.0 * emojicons.size() / itemsPerPage);

		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		indicator = (LinearLayout) view.findViewById(R.id.indicator);
		initGridViews();
		initIndicators();
		viewPager.setAdapter(new GridPagerAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setIndicator(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int position) {
			}

		});
		viewPager.setCurrentItem(0);
		// setIndicator is called directly so the first indicator starts selected.
		setIndicator(0);
	}

	private void initGridViews() {
		gridViews = new ArrayList<View>();
		for (int i = 0; i < pageCount; i++) {
			GridView view = (GridView) inflater.inflate(R.layout.emojicon_grid,
					viewPager, false);
			// Each page gets its slice of the shared list, clamped to the list size so the last
			// page may hold fewer emoji. The adapter also gets the full per-page slot count.
			view.setAdapter(new EmojiAdapter(getContext(),
					emojicons.subList(itemsPerPage * i,
							Math.min(emojicons.size(), itemsPerPage * (i + 1))),
					itemsPerPage));
			view.setOnItemClickListener(this);
			gridViews.add(view);
		}
	}

	private void initIndicators() {
        // One indicator per page, added in page order, so indicator child i matches pager position
        // i.
        for (int i = 0; i < gridViews.size(); i++) {
			View item = inflater.inflate(
					R.layout.viewpager_indicator, indicator, false);
			indicator.addView(item);
		}
	}

	private void setIndicator(int position) {
		// Selects only the child at position and clears the rest; a position out of range leaves
		// all of them unselected.
		for (int i = 0; i < indicator.getChildCount(); i++) {
			if (i == position) {
				indicator.getChildAt(i).setSelected(true);
			} else {
				indicator.getChildAt(i).setSelected(false);
			}
		}
	}

	public void setOnEmojiconCickedListener(OnEmojiconClickedListener listener) {
		this.clickListener = listener;
	}

	public static void setIndicatorOf(EmojiconPageView view, int position) {
		view.setIndicator(position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Index itemsPerPage is the last cell of the three rows, the backspace key, after emoji
		// slots 0 to itemsPerPage-1.
		if (position == itemsPerPage) {
			if (clickListener != null) {
                clickListener.onBackspace();
			}
		} else {
			EmojiAdapter adapter = (EmojiAdapter) parent.getAdapter();
			// Cells past emojiCount on a short last page hold no emoji, so taps on them are
			// ignored.
			boolean isEnable = position < adapter.emojiCount;
			if (clickListener != null && isEnable) {
                clickListener.onEmojiconClicked(adapter.getItem(position));
			}
		}
	}

	public interface OnEmojiconClickedListener {
		/**
		 * Handles emojicon item click event
		 * 
		 * @param emojicon the clicked emojicon
		 */
		public void onEmojiconClicked(Emojicon emojicon);

        /**
         * Handles delete event
         */
        public void onBackspace();
    }

	/**
	 * Pages are the prebuilt grids: instantiateItem attaches the stored view and returns it as the
	 * key, and isViewFromObject matches that key by identity.
	 */
	final class GridPagerAdapter extends PagerAdapter {
		@Override
		public final int getCount() {
			return gridViews.size();
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			container.addView(gridViews.get(position));
			return gridViews.get(position);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView(gridViews.get(position));
		}

	}

}
