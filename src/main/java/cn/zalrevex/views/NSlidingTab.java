/*
 * A horizontal RecyclerView tab strip that snaps to the item under its center when scrolling stops
 * and keeps one item marked selected, in step with an optional ViewPager. Once a pager is
 * attached, its page selections call setCurrentItem, which also turns the pager when its page
 * differs, so either side can drive the other. On idle, onScrollStateChanged compares the clamped
 * center position with the child actually under the center point and scrolls by the difference in
 * item widths. When no scroll is needed, it selects the center item. The center point comes from
 * the view's size on first use and is reused afterward.
 */
package cn.zalrevex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.netease.gvs.R;

import java.util.ArrayList;

public class NSlidingTab extends RecyclerView {

  /**
   * -1 means nothing is selected yet, so setCurrentItem has no old item to clear.
   */
  private int currentPosition = -1;
  private ViewPager viewPager;
  /**
   * Holds the x and y of the view's middle, set once by initCenterPoint.
   */
  private float[] centerPoint;
  
  public NSlidingTab(Context context) {
    this(context, null);
  }

  public NSlidingTab(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NSlidingTab(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // 0 = horizontal orientation
    setLayoutManager(new LinearLayoutManager(context, 0, false));
    setHasFixedSize(true);

    final TypedArray typedArray =
        getContext().obtainStyledAttributes(attrs,
            R.styleable.NSlidingTab, defStyle, 0);

    typedArray.recycle();
  }

  // Slows flings down to a quarter of their horizontal velocity
  @Override
  public final boolean fling(int velocityX, int velocityY) {
    velocityX /= 4;
    return super.fling(velocityX, velocityY);
  }

  // Position of the child under the center point, kept away from the first and last items
  private int findCenterPosition() {
    int position;
    initCenterPoint();
    
    View centerView = findChildViewUnder(centerPoint[0], centerPoint[1]);
    position = getChildAdapterPosition(centerView);
    // Any position of 0 or below, including -1, becomes 1.
    if (position > 0) {
      if (position >= getAdapter().getItemCount() - 1) {
        // With 5 items, position 4 or higher becomes 3, so neither end item is ever the snap
        // target.
        position = getAdapter().getItemCount() - 1 - 1;
      }
    } else {
      position = 1;
    }
    
    return position;
  }

  private ArrayList<Object> items = new ArrayList<Object>();
  
  public void setCurrentItem(int position) {
    // Compares the pager's page with the new position.
    if (viewPager != null && viewPager.getCurrentItem() != position) {
      viewPager.setCurrentItem(position, true);
    }

    // The holder is null when the old item is off screen, and then nothing is cleared.
    if (currentPosition != -1) {
      final RecyclerView.ViewHolder viewHolder = 
          findViewHolderForLayoutPosition(currentPosition);
      if(viewHolder != null) {
        viewHolder.itemView.setSelected(false);
      }
    }

    final RecyclerView.ViewHolder viewHolder = 
        findViewHolderForLayoutPosition(position);
    if(viewHolder != null) {
      viewHolder.itemView.setSelected(true);
    }
    // Recorded even when the new item has no visible holder.
    currentPosition = position;
  }

  private void initCenterPoint() {
    if (null == centerPoint) {
      centerPoint = new float[] {getWidth() / 2f, getHeight() / 2f};
    }
  }

  /**
   * The pager must be non-null, and each call adds the listener again.
   */
  public void setViewPager(ViewPager viewPager) {
    this.viewPager = viewPager;
    this.viewPager.addOnPageChangeListener(pageChangeListener);
  }

  @Override
  public final void onScrollStateChanged(int state) {
    switch (state) {
      case RecyclerView.SCROLL_STATE_IDLE:
        int centerPosition = findCenterPosition();
        int delta = 0;
        
        initCenterPoint();
        View centerView = findChildViewUnder(centerPoint[0], centerPoint[1]);
        if (centerView == null) {
          break;
        }
        int pos = getChildAdapterPosition(centerView);
        // For example, with the center clamped to 1, child 0 under the center and a width of 120,
        // delta is 120. This assumes all children share the center child's width.
        delta = (centerPosition - pos) * centerView.getWidth();
        Log.e("NSlidingTab", "mCenterPoint(" + centerPoint[0] + ", " +centerPoint[1] + ") delta=" + delta + ", centerPos=" + pos);

        // A smooth scroll ends in another idle state, which reruns this check and then selects the
        // item.
        boolean onScrolled = delta != 0;
        if (onScrolled) {
          smoothScrollBy(delta, 0);
        }
        if (!onScrolled) {
          setCurrentItem(findCenterPosition());
        }
        break;

      default:
        break;
    }
  }

  /**
   * The listener holds this tab and forwards page selections to setCurrentItem.
   */
  private ViewPager.OnPageChangeListener pageChangeListener = new TabPageChangeListener(this);

  /**
   * Selects the tab of the page the pager turned to.
   */
  static final class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final NSlidingTab tab;

    TabPageChangeListener(NSlidingTab tab) {
      this.tab = tab;
    }

    @Override
    public void onPageSelected(int position) {
      tab.setCurrentItem(position);
    }
  }
}
