package com.netease.gvs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to the largest circle centred in the view, as used for avatars.
 */
public class GVSCircleImageView extends ImageView {

	private Path clipPath = new Path();

	public GVSCircleImageView(Context context) {
		super(context);
	}

	public GVSCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GVSCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		clipPath.reset();
		clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// As in GVSRoundRectImageView, the clip must be set before super.onDraw.
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}

}
