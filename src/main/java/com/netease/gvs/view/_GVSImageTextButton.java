/*
 * Implements a clickable frame that shows an optional image and label, plus two side views (vLeft,
 * vRight) that slide apart or back together to show selection. The layout is inflated and the
 * styled attributes are read once in init; after that, clicks on the inner root frame reach
 * onClick. A selectable button flips its selected state, swaps between the normal and selected
 * label, and animates the side views. A non-selectable one plays an out-and-back slide and reports
 * the click only when it ends. The LOCK flag is set on click and cleared by animation end
 * listeners, and onClick ignores clicks that arrive while it is set.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSLogger;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class _GVSImageTextButton extends FrameLayout implements View.OnClickListener {
    private static final String TAG = _GVSImageTextButton.class.getSimpleName();
    /**
     * Length in milliseconds of every slide animation in this class.
     */
    private static final int ANIMATION_DURATION = 200;
    private ImageView ivImage;
    private TextView tvText;
    private FrameLayout llRoot;
    private View vLeft, vRight;
    /**
     * mText is shown when not selected and mTextSelected when selected; both stay null until a
     * label attribute or a setText call supplies one.
     */
    private String mText, mTextSelected;
    private boolean mSelectable;
    /**
     * True from an accepted click until an animation end listener clears it; while it is true,
     * onClick does nothing.
     */
    private boolean LOCK = false;

    private OnImageTextButtonListener mListener;

    /**
     * onImageTextButtonClick fires on each accepted click, and for non-selectable buttons only
     * after the animation. onSelectedStateChanged fires only after a selection animation that was
     * started with feedback true.
     */
    public interface OnImageTextButtonListener {
        void onImageTextButtonClick(View imageTextButtonView);

        void onSelectedStateChanged(View v, boolean selected);
    }

    public void setOnImageTextButtonClickListener(OnImageTextButtonListener listener) {
        mListener = listener;
    }

    public _GVSImageTextButton(Context context) {
        super(context);
        init(context, null);
    }

    public _GVSImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public _GVSImageTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The layout is inflated into this frame itself, so the findViewById calls in initView find
     * its children.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_image_text_button, this);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        ivImage = (ImageView) findViewById(R.id.iv_image);
        tvText = (TextView) findViewById(R.id.t_text);
        llRoot = (FrameLayout) findViewById(R.id.fl_root);
        vLeft = findViewById(R.id.view_left);
        vRight = findViewById(R.id.view_right);

        // Without attributes (the single-argument constructor), nothing is styled and mSelectable
        // keeps the Java default false.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButtonView);
            // Index 0 decides selectability; when it is absent from XML it defaults to true,
            // unlike the false left by the code-only constructor.
            mSelectable = ta.getBoolean(0, true);

            Drawable drawable = ta.getDrawable(2);
            if (drawable != null) {
                // setBackground exists from API 16; older releases fall back to
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    llRoot.setBackground(drawable);
                } else {
                    llRoot.setBackgroundDrawable(drawable);
                }
            }

            drawable = ta.getDrawable(1);
            if (drawable != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    findViewById(R.id.v_background).setBackground(drawable);
                } else {
                    findViewById(R.id.v_background).setBackgroundDrawable(drawable);
                }
            }

            // One drawable backs both sliding side views, so they look alike.
            drawable = ta.getDrawable(3);
            if (drawable != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    vLeft.setBackground(drawable);
                    vRight.setBackground(drawable);
                } else {
                    vLeft.setBackgroundDrawable(drawable);
                    vRight.setBackgroundDrawable(drawable);
                }
            }

            // A label turns on text: the selected label falls back to the normal one and the color
            // defaults to black. Without a label, the text view is removed from layout and mText
            // stays null, which the image margin code below checks.
            if (ta.getString(4) != null) {
                tvText.setText(ta.getString(4));
                mText = ta.getString(4);
                if (ta.getString(5) != null) {
                    mTextSelected = ta.getString(5);
                } else {
                    mTextSelected = mText;
                }
                tvText.setTextColor(ta.getColorStateList(6) != null ?
                        ta.getColorStateList(6) :
                        ColorStateList.valueOf(Color.BLACK));
                // The size is read in pixels and applied as COMPLEX_UNIT_PX so it is not scaled a
                // second time. A missing value keeps the current size.
                tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ta.getDimensionPixelSize(7, (int) tvText.getTextSize()));
            } else {
                tvText.setVisibility(View.GONE);
            }

            drawable = ta.getDrawable(8);
            if (drawable != null) {
                ivImage.setImageDrawable(drawable);
                int margin = ta.getDimensionPixelSize(9, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // With no label, the image gets only top and bottom margins; with a label it also
                // gets a right margin of the same size, e.g. margin 8px with a label gives (0, 8,
                // 8, 8).
                if (mText == null) {
                    params.setMargins(0, margin, 0, margin);
                } else {
                    params.setMargins(0, margin, margin, margin);
                }
                ivImage.setLayoutParams(params);
            } else {
                ivImage.setVisibility(View.GONE);
            }

            // Recycled only after the last attribute read.
            ta.recycle();
        }
        // The listener sits on the inner root frame rather than on this view.
        llRoot.setOnClickListener(this);
    }

    /**
     * Sets both labels to the same string and shows the text view even if a missing label
     * attribute hid it, so later selection changes no longer alter the shown text.
     */
    public void setText(String s) {
        tvText.setVisibility(View.VISIBLE);
        mText = s;
        mTextSelected = s;
        tvText.setText(s);
    }

    public void setText(int id) {
        setText(getResources().getString(id));
    }

    @Override
    public void onClick(View v) {
        GVSLogger.e(TAG, "onClick:" + LOCK);
        // Locks before dispatching, so a second tap during the animation is ignored.
        if (!LOCK) {
            LOCK = true;
            if (!mSelectable) {
                onClickWithUnSelectable();
            } else {
                // feedback true attaches mAnimatorListener, so onSelectedStateChanged fires after
                // the slide, while onImageTextButtonClick fires right away.
                setSelected(!isSelected(), true);
                if (mListener != null) {
                    mListener.onImageTextButtonClick(this);
                }
            }
        }
    }

    /**
     * Skips when the state is unchanged and passes feedback false, so no onSelectedStateChanged
     * callback is sent for programmatic changes.
     */
    @Override
    public void setSelected(boolean selected) {
        if (isSelected() != selected) {
            setSelected(selected, false);
        }
    }

    /**
     * Applies the state, swaps the label only if the text view is visible, then slides the side
     * views apart when selected or back to rest when not.
     */
    public void setSelected(boolean selected, boolean feedback) {
        super.setSelected(selected);
        if (isSelected()) {
            if (tvText.getVisibility() == View.VISIBLE) {
                tvText.setText(mTextSelected);
            }
            startDepartAnimation(feedback);
        } else {
            if (tvText.getVisibility() == View.VISIBLE) {
                tvText.setText(mText);
            }
            startBackAnimation(feedback);
        }
    }

    private void onSelectedStateChanged() {
        if (mListener != null) {
            mListener.onSelectedStateChanged(this, isSelected());
        }
    }

    /**
     * Moves each side view outward by its own width, e.g. a 40px vLeft ends at translationX -40
     * and vRight at +40.
     */
    private void startDepartAnimation(final boolean feedback) {
        if (vLeft.getWidth() == 0) { //未获取到view宽度
            vLeft.setVisibility(View.GONE);
            vRight.setVisibility(View.GONE);
        } else {
            AnimatorSet as = new AnimatorSet();
            ValueAnimator animLeft = ObjectAnimator.ofFloat(vLeft, "translationX", vLeft.getWidth() * -1)
                    .setDuration(ANIMATION_DURATION);
            ValueAnimator animRight = ObjectAnimator.ofFloat(vRight, "translationX", vRight.getWidth())
                    .setDuration(ANIMATION_DURATION);
            as.play(animLeft).with(animRight);
            if (feedback) {
                as.addListener(mAnimatorListener);
            }
            // This listener clears LOCK whether or not feedback was requested.
            as.addListener(mAnimatorEndListener);
            as.start();
        }
    }

    private void startBackAnimation(final boolean feedback) {
        // Side views hidden by the zero-width case are first placed half the button width outward
        // and shown, so they slide in from there; e.g. a 300px button starts them at -150 and
        // +150.
        if (vLeft.getVisibility() == View.GONE) {
            ViewHelper.setTranslationX(vLeft, (int) (-0.5 * getWidth()));
            ViewHelper.setTranslationX(vRight, (int) (0.5 * getWidth()));
            vLeft.setVisibility(View.VISIBLE);
            vRight.setVisibility(View.VISIBLE);
        }
        AnimatorSet as = new AnimatorSet();
        ValueAnimator animLeft = ObjectAnimator.ofFloat(vLeft, "translationX", 0)
                .setDuration(ANIMATION_DURATION);
        ValueAnimator animRight = ObjectAnimator.ofFloat(vRight, "translationX", 0)
                .setDuration(ANIMATION_DURATION);
        as.play(animLeft).with(animRight);
        if (feedback) {
            as.addListener(mAnimatorListener);
        }
        as.addListener(mAnimatorEndListener);
        as.start();
    }

    /**
     * Selection does not change here; only a press effect plays.
     */
    private void onClickWithUnSelectable() {
        if (vLeft.getVisibility() == View.GONE) {
            ViewHelper.setTranslationX(vLeft, (int) (-0.5 * getWidth()));
            ViewHelper.setTranslationX(vRight, (int) (0.5 * getWidth()));
            vLeft.setVisibility(View.VISIBLE);
            vRight.setVisibility(View.VISIBLE);
        }
        final AnimatorSet as = new AnimatorSet();
        ValueAnimator animLeftA = ObjectAnimator.ofFloat(vLeft, "translationX", (int) (-0.5 * getWidth()))
                .setDuration(ANIMATION_DURATION);
        ValueAnimator animRightA = ObjectAnimator.ofFloat(vRight, "translationX", (int) (0.5 * getWidth()))
                .setDuration(ANIMATION_DURATION);
        as.play(animLeftA).with(animRightA);
        ValueAnimator animLeftB = ObjectAnimator.ofFloat(vLeft, "translationX", 0)
                .setDuration(ANIMATION_DURATION);
        ValueAnimator animRightB = ObjectAnimator.ofFloat(vRight, "translationX", 0)
                .setDuration(ANIMATION_DURATION);
        // Selected: the side views go to 0 first, then out to half the width. Not selected: they
        // go out first, then back to 0. For a 300px button the outward targets are -150 and +150.
        if (isSelected()) {
            as.play(animLeftB).with(animRightB).before(animLeftA);
        } else {
            as.play(animLeftB).with(animRightB).after(animLeftA);
        }
        final _GVSImageTextButton button = this;
        // The click callback and the unlock wait for the whole sequence; no selection change is
        // reported.
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener != null) {
                    mListener.onImageTextButtonClick(button);
                }
                LOCK = false;
            }
        });
        as.start();
    }

    /**
     * Added only when feedback is true; it reports the new selection after the slide ends.
     */
    private Animator.AnimatorListener mAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (mListener != null) {
                onSelectedStateChanged();
            }
        }
    };

    /**
     * Added to every selection animation, so the click lock is released when it ends.
     */
    private Animator.AnimatorListener mAnimatorEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            LOCK = false;
        }
    };
}
