/*
 * Stand-in for the SwipeListView library's BaseSwipeListViewListener, which no package registry
 * serves: only the members this app calls. NXSwipeListView tells it of taps on a row's front view
 * and on its back view (the one a swipe uncovers); the positions are the adapter's.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

    public void onClickFrontView(int position) {
    }

    public void onClickBackView(int position) {
    }
}
