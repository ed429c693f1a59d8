/*
 * Draws a horizontal range selector for a boxed number type and lets the user drag either end. The
 * selection is kept as two fractions of the range. These are converted to screen x for drawing and
 * touch hit-testing, and back to the range's number type for the getters, the labels and the
 * listener. Until setRangeValues has been called, onTouchEvent ignores input and no labels are
 * drawn. Dragging updates the fractions and redraws on every move, and the listener is told once,
 * on release.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSScreenHelper;

/**
 * A bar with two thumbs that select a sub-range of [min, max]. Each thumb carries a label, which
 * the listener formats. The listener hears of a change when the thumb is released.
 */
public class GVSRangeSeekbar<T extends Number> extends View {

    public enum Thumb {
        MIN, MAX
    }

    /**
     * T here is its own type parameter. formatText is called on every draw, once for each label.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(GVSRangeSeekbar<?> bar, T minValue, T maxValue, Thumb changedThumb);

        String formatText(T value);
    }

    private T mAbsoluteMin;
    private T mAbsoluteMax;
    /**
     * The selection as fractions of the whole range, 0 to 1, with mNormalizedMin <= mNormalizedMax.
     */
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;
    /**
     * Set on ACTION_DOWN and cleared on release or cancel. Null means no thumb is being dragged.
     */
    private Thumb mPressedThumb;
    private OnRangeSeekBarChangeListener<T> mListener;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mThumbRadius;
    private int mLineHeight;
    private int mTrackColor;
    private int mActiveColor;

    public GVSRangeSeekbar(Context context) {
        this(context, null);
    }

    public GVSRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbRadius = GVSScreenHelper.dpToPx(context, 10);
        mLineHeight = GVSScreenHelper.dpToPx(context, 3);
        mTrackColor = getResources().getColor(R.color.gvs_progress_track);
        mActiveColor = getResources().getColor(R.color.gvs_progress_active);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * Sets the whole range and selects all of it.
     */
    public void setRangeValues(T min, T max) {
        // toValue picks the result type from min alone, so max is only ever read through
        // doubleValue.
        mAbsoluteMin = min;
        mAbsoluteMax = max;
        mNormalizedMin = 0d;
        mNormalizedMax = 1d;
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(mNormalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(mNormalizedMax);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double min = mAbsoluteMin.doubleValue();
        double value = min + normalized * (mAbsoluteMax.doubleValue() - min);
        // Integer types are rounded, not truncated: a range of 0 to 10 at 0.26 gives 2.6, which
        // becomes 3. Any type not listed here returns a Double.
        if (mAbsoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (mAbsoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (mAbsoluteMin instanceof Float) {
            return (T) Float.valueOf((float) value);
        } else if (mAbsoluteMin instanceof Short) {
            return (T) Short.valueOf((short) Math.round(value));
        } else if (mAbsoluteMin instanceof Byte) {
            return (T) Byte.valueOf((byte) Math.round(value));
        }
        return (T) Double.valueOf(value);
    }

    private float toScreenX(double normalized) {
        // Leaves one thumb radius at each end so that thumbs at 0 or 1 are fully visible. A width
        // of 220 with radius 20 maps 0.5 to 20 + 0.5 * 180 = 110.
        return (float) (mThumbRadius + normalized * (getWidth() - 2 * mThumbRadius));
    }

    private double toNormalized(float x) {
        int width = getWidth() - 2 * mThumbRadius;
        // Clamps the result to the range 0 to 1. A view no wider than the two thumb radii gives 0
        // instead of dividing by a zero or negative width.
        return width <= 0 ? 0d : Math.min(1d, Math.max(0d, (x - mThumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for a line of label text above the thumbs.
        int height = (int) (mPaint.getFontSpacing() + 2.5f * mThumbRadius);
        // The width takes the full size the parent offers, as getDefaultSize does for AT_MOST and
        // EXACTLY.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line's centre sits 1.25 radii above the bottom, leaving a quarter radius under each
        // thumb. The labels are drawn 1.5 radii above the line.
        float lineY = getHeight() - 1.25f * mThumbRadius;
        float minX = toScreenX(mNormalizedMin);
        float maxX = toScreenX(mNormalizedMax);

        mPaint.setColor(mTrackColor);
        canvas.drawRect(mThumbRadius, lineY - mLineHeight / 2f, getWidth() - mThumbRadius,
                lineY + mLineHeight / 2f, mPaint);
        mPaint.setColor(mActiveColor);
        canvas.drawRect(minX, lineY - mLineHeight / 2f, maxX, lineY + mLineHeight / 2f, mPaint);
        canvas.drawCircle(minX, lineY, mThumbRadius, mPaint);
        canvas.drawCircle(maxX, lineY, mThumbRadius, mPaint);

        // Labels need both a listener to format them and a range to turn the fractions into
        // values.
        if (mListener != null && mAbsoluteMin != null) {
            float textY = lineY - 1.5f * mThumbRadius;
            canvas.drawText(mListener.formatText(getSelectedMinValue()), minX, textY, mPaint);
            canvas.drawText(mListener.formatText(getSelectedMaxValue()), maxX, textY, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mAbsoluteMin == null) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float minX = toScreenX(mNormalizedMin);
                float maxX = toScreenX(mNormalizedMax);
                // With both thumbs at x 100, a touch at 90 moves MIN and one at 110 moves MAX. A
                // tie exactly at 100 also goes to MAX.
                float toMin = Math.abs(x - minX);
                float toMax = Math.abs(x - maxX);
                // When the thumbs overlap, the side of the touch decides which one moves.
                mPressedThumb = toMin < toMax || (toMin == toMax && x < minX) ? Thumb.MIN : Thumb.MAX;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mPressedThumb == Thumb.MIN) {
                    // Clamping against the other fraction stops the thumbs from crossing, so the
                    // dragged thumb halts where the other one sits.
                    mNormalizedMin = Math.min(toNormalized(x), mNormalizedMax);
                } else if (mPressedThumb == Thumb.MAX) {
                    mNormalizedMax = Math.max(toNormalized(x), mNormalizedMin);
                }
                invalidate();
                // The listener hears the final values once per drag, on release. Moves only
                // redraw.
                if (event.getAction() == MotionEvent.ACTION_UP && mPressedThumb != null) {
                    if (mListener != null) {
                        mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                                getSelectedMaxValue(), mPressedThumb);
                    }
                    mPressedThumb = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the fractions reached so far but sends no
                // notification.
                mPressedThumb = null;
                break;
        }
        // Consuming the DOWN event is what makes the view receive the MOVE and UP events that
        // follow, so every event is taken once the bar is enabled and has a range.
        return true;
    }
}
