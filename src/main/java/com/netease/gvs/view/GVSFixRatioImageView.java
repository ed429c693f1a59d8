/*
 * Image view that, when a positive ratio is set, takes one side from the size its parent offers
 * and makes the other side that size times the ratio. The ratio and the choice of fixed side are
 * read once from layout attributes. A view built from code alone keeps ratio 0 and measures like a
 * plain ImageView. The derived sizes are passed to ImageView's own measuring as exact specs.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSLogger;

/**
 * 根据比例固定宽度或高度
 */
public class GVSFixRatioImageView extends ImageView {

	private static final String TAG = GVSFixRatioImageView.class.getSimpleName();

	/**
	 * Zero or less turns the ratio logic off, so onMeasure passes the parent's specs through
	 * unchanged.
	 */
	private float mRatio = 0.0f;
	private boolean mFixWidth;

	public GVSFixRatioImageView(Context context) {
		super(context);
	}

	public GVSFixRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public GVSFixRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GVSFixRatioFrameLayout, defStyle, 0);
		// Attribute index 0 is the ratio and index 1 is the fixed-side flag, which defaults to
		// true (width fixed).
		mRatio = a.getFloat(0, 0.0f);
		mFixWidth = a.getBoolean(1, true);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		GVSLogger.e(TAG, "onMeasure:" + mRatio + ", " + mFixWidth);
		if (mRatio > 0.0f) {
			// getDefaultSize(0, spec) gives the spec's size for EXACTLY and AT_MOST and 0 for
			// UNSPECIFIED, so the fixed side follows the parent, not the drawable.
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
			if (mFixWidth) {
				int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
				// For example, a measured width of 400 with ratio 0.75 gives an exact height of
				// (int) 300.0 = 300. A ratio of exactly 1 reuses the width spec.
				int height = (mRatio == 1.0f) ? width
						: MeasureSpec.makeMeasureSpec((int) (getMeasuredWidth() * mRatio), MeasureSpec.EXACTLY);
				widthMeasureSpec = width;
				heightMeasureSpec = height;
			} else {
				int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
				int width = (mRatio == 1.0f) ? height
						: MeasureSpec.makeMeasureSpec((int) (getMeasuredHeight() * mRatio), MeasureSpec.EXACTLY);
				GVSLogger.v(TAG, "onMeasure:" + width + ", " + height + ", " + (mRatio * height) + ", " + (int) (mRatio * height));
				widthMeasureSpec = width;
				heightMeasureSpec = height;
			}
		}
		GVSLogger.d(TAG, "onMeasure:" + widthMeasureSpec + ", " + heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
