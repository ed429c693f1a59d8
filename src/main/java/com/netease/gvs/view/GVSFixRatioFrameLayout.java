/*
 * Sizes a FrameLayout so one side is derived from the other times a ratio. The ratio comes from
 * XML or setRatio. With mFixWidth true, the width comes from the parent and height = width ×
 * ratio; otherwise the height comes from the parent and width = height × ratio. A ratio of 0 or
 * less, the default, measures like a plain FrameLayout. The one-argument constructor skips init,
 * leaving mFixWidth false, so such a layout fixes the height.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.netease.gvs.R;

/**
 * FrameLayout that keeps a fixed ratio between its width and height
 */
public class GVSFixRatioFrameLayout extends FrameLayout {

    private static final String TAG = GVSFixRatioFrameLayout.class.getSimpleName();
    /**
     * Derived side divided by the fixed side; 0.5625 with a fixed width of 1080 gives a height of
     * 607.
     */
    private float mRatio = 0;
    private boolean mFixWidth;

    public GVSFixRatioFrameLayout(Context context) {
        super(context);
    }

    public GVSFixRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GVSFixRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.GVSFixRatioFrameLayout, defStyle, 0);

        // Attribute index 0 is the ratio (default 0, meaning no ratio) and index 1 is the
        // fix-width flag (default true).
        mRatio = typedArray.getFloat(0, 0f);
        mFixWidth = typedArray.getBoolean(1, true);

        typedArray.recycle();
    }

    /**
     * Requests a new layout only when the value actually changes.
     */
    public void setRatio(float ratio) {
        if (mRatio != ratio) {
            this.mRatio = ratio;
            requestLayout();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRatio > 0) {
            // getDefaultSize with a minimum of 0 takes the spec size for AT_MOST and EXACTLY and 0
            // for UNSPECIFIED. That size is the fixed side.
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
            if (mFixWidth) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
                // The product is truncated: 1080 × 0.5625 = 607.5 becomes 607. Both specs become
                // EXACTLY, so children are measured against the final box.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * mRatio), MeasureSpec.EXACTLY);
            } else {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * mRatio), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
