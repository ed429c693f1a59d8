/*
 * A popup window with two jobs. On dismiss, it saves the shared recents list to preferences as
 * codes joined by '~'. As a ViewPager listener, it moves the selected state between page tab views
 * and stores the selected page under "recent_page".
 */
package com.netease.emoji;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;

import com.netease.emoji.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow implements ViewPager.OnPageChangeListener {
    Context context;
    private int currentPage;
    private View[] pageViews;
    private EmojiconRecentsManager recentsManager;

	@Override
	public void dismiss() {
		super.dismiss();
		EmojiconRecentsManager recents = EmojiconRecentsManager.getInstance(context);
		// The separator goes only between codes, so codes a, b and c give "a~b~c". This matches
		// the '~' split in EmojiconRecentsManager.loadRecents.
		StringBuilder recentsStr = new StringBuilder();
		int size = recents.size();
		for (int i = 0; i < size; i++) {
			recentsStr.append(recents.get(i).code);
			if (i < size - 1) {
				recentsStr.append('~');
			}
		}
		// commit writes synchronously, so the string is stored before dismiss returns.
		recents.getPreferences().edit()
				.putString("recent_emojis", recentsStr.toString()).commit();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
        if (currentPage == position) return;
		// Only positions 0 to 5 are handled; any other position changes nothing.
		switch (position) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// The bounds check lets currentPage hold a value outside pageViews without failing.
			if (currentPage >= 0 && currentPage < pageViews.length) {
				pageViews[currentPage].setSelected(false);
			}
			pageViews[position].setSelected(true);
			currentPage = position;
			recentsManager.getPreferences().edit()
					.putInt("recent_page", position).commit();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
}
