/*
 * An ImageView that clips everything it draws to a rounded rectangle whose corner radii scale with
 * the view's size.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GVSRoundRectImageView extends ImageView {

	private Path				clipPath;
	private RectF				mRectF;

	/**
	 * Corner radius as a fraction of each side: a 100 x 50 view gets radii 18 and 9, so corners
	 * are elliptical unless the view is square.
	 */
	private final static float	ratio	= 0.18f;

	public GVSRoundRectImageView(Context context) {
		super(context);
		init();
	}

	public GVSRoundRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GVSRoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		clipPath = new Path();
		mRectF = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// The path is reset and reused on every draw to avoid allocating in onDraw, and the clip
		// is set before super.onDraw so the image is drawn inside it.
		clipPath.reset();
		mRectF.set(0, 0, w, h);
		clipPath.addRoundRect(mRectF, w * ratio, h * ratio, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}

}
