package cn.zalrevex.views.xswipelistview;

import android.content.Context;
import android.util.AttributeSet;

import me.maxwin.view.XListView;
import me.maxwin.view.XListViewFooter;

/**
 * The pull-to-refresh list (XListView) of the later-version pages. startLoading shows the footer
 * loading while the list's data are being fetched; setPullLoadEnable(false) hides it again.
 */
public class NXSwipeListView extends XListView {

    public NXSwipeListView(Context context) {
        super(context);
    }

    public NXSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        mPullLoading = true;
        mFooterView.setState(XListViewFooter.STATE_LOADING);
    }
}
