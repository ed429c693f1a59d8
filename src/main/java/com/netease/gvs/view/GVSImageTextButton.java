/*
 * A button view that stacks an optional image and an optional label inside an inflated layout.
 * When selected, it slides two side panels outward to uncover the content, and slides them back
 * when deselected. Styled attributes, read once in initView, set the backgrounds, texts, text
 * color, text size and image padding. A click on the root either toggles the selected state,
 * swapping the label and animating the panels, or, for non-selectable buttons, plays a short
 * out-and-back panel animation. While LOCK is set, further clicks are ignored; animation end
 * listeners clear it, and OnImageTextButtonListener receives click and state-change callbacks.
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
import com.nineoldandroids.view.ViewHelper;

/**
 * 包含图片和文字的按钮，支持被选中/未选中两种状态，两种状态的显示文字均可配置。
 */
public class GVSImageTextButton extends FrameLayout implements View.OnClickListener {

    private static final String TAG = GVSImageTextButton.class.getSimpleName();

    /**
     * Duration in milliseconds of one panel translation; the out-and-back sequence in
     * onClickWithUnSelectable chains two of them, so it lasts 400 ms.
     */
    private static final int ANIMATION_DURATION = 200;

    /**
     * Set when a click is accepted and cleared by an animation end listener; while it is set,
     * onClick does nothing.
     */
    private boolean LOCK = false;

    /**
     * Read from the first styled attribute with a default of true. It stays false when the view is
     * built without attributes, so such a button plays the non-selectable animation on click.
     */
    private boolean mSelectable;

    private ImageView ivImage;
    private TextView tvText;
    private FrameLayout llRoot;
    /**
     * Panels moved along X: vLeft goes left and vRight goes right when the button is selected, and
     * both return to zero when it is deselected.
     */
    private View vLeft;
    private View vRight;
    private OnImageTextButtonListener mListener;
    /**
     * Labels for the unselected and selected states; mTextSelected falls back to mText when no
     * selected label is given.
     */
    private String mText;
    private String mTextSelected;


    public GVSImageTextButton(Context context) {
        super(context);
        init(context, null);
    }

    public GVSImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GVSImageTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The listener is read when each callback fires, so one set later still receives callbacks
     * from animations already running.
     */
    public void setOnImageTextButtonClickListener(OnImageTextButtonListener listener) {
        this.mListener = listener;
    }

    /**
     * The layout must be inflated into this view before initView looks up its children by id.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(com.netease.gvs.R.layout.view_image_text_button, this);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        ivImage = (ImageView) findViewById(com.netease.gvs.R.id.iv_image);
        tvText = (TextView) findViewById(com.netease.gvs.R.id.t_text);
        llRoot = (FrameLayout) findViewById(com.netease.gvs.R.id.fl_root);
        vLeft = findViewById(com.netease.gvs.R.id.view_left);
        vRight = findViewById(com.netease.gvs.R.id.view_right);
        if (attrs != null) {
            // The numeric indices read below are positions in the ImageTextButtonView styleable
            // array, so reordering that array changes which attribute each read returns.
            TypedArray ta = context.obtainStyledAttributes(attrs, com.netease.gvs.R.styleable.ImageTextButtonView);
            mSelectable = ta.getBoolean(0, true);

            // Index 2 styles the root, index 1 the v_background view and index 3 both side panels;
            // platforms before Jelly Bean need setBackgroundDrawable instead.
            Drawable backgroundDrawable = ta.getDrawable(2);
            if (backgroundDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    llRoot.setBackground(backgroundDrawable);
                } else {
                    llRoot.setBackgroundDrawable(backgroundDrawable);
                }
            }

            //for the cells background
            backgroundDrawable = ta.getDrawable(1);
            if (backgroundDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById(com.netease.gvs.R.id.v_background).setBackground(backgroundDrawable);
                } else {
                    findViewById(com.netease.gvs.R.id.v_background).setBackgroundDrawable(backgroundDrawable);
                }
            }

            backgroundDrawable = ta.getDrawable(3);
            if (backgroundDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vLeft.setBackground(backgroundDrawable);
                    vRight.setBackground(backgroundDrawable);
                } else {
                    vLeft.setBackgroundDrawable(backgroundDrawable);
                    vRight.setBackgroundDrawable(backgroundDrawable);
                }
            }


            // A label at index 4 makes the text visible and enables the selected-label, color and
            // size reads. Without it the text view is hidden and mText stays null, which the image
            // margins below depend on.
            if (ta.getString(4) != null) {
                tvText.setText(ta.getString(4));
                mText = ta.getString(4);
                if (ta.getString(5) != null) {
                    mTextSelected = ta.getString(5);
                } else {
                    mTextSelected = mText;
                }
                // With no color attribute the text is black in every state.
                ColorStateList colorStateList = ta.getColorStateList(6);
                tvText.setTextColor(colorStateList == null ? ColorStateList.valueOf(Color.BLACK) : colorStateList);

                // With no size attribute the current text size is kept.
                tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(7, (int) tvText.getTextSize()));
            } else {
                //无字
                tvText.setVisibility(View.GONE);
            }

            if ((backgroundDrawable = ta.getDrawable(8)) != null) {
                ivImage.setImageDrawable(backgroundDrawable);
                // The padding becomes the image's top and bottom margin, plus a right margin only
                // when a label exists to separate the two. For a padding of 8 px with text, the
                // margins are left 0, top 8, right 8, bottom 8.
                int padding = ta.getDimensionPixelSize(9, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (mText == null) {
                    params.setMargins(0, padding, 0, padding);
                } else {
                    params.setMargins(0, padding, padding, padding);
                }
                ivImage.setLayoutParams(params);
            } else {
                //无图
                ivImage.setVisibility(View.GONE);
            }
            // Typed arrays must be recycled after use; every attribute read happens before this
            // call.
            ta.recycle();
        }
        // Clicks are taken on the root container, not on this view itself.
        llRoot.setOnClickListener(this);
    }

    /**
     * 选中与未选中状态使用同一文字
     */
    public void setText(String selected) {
        // Forces the label visible even if a missing label attribute hid it, and uses the one
        // string for both states.
        tvText.setVisibility(View.VISIBLE);
        mText = selected;
        mTextSelected = selected;
        tvText.setText(selected);
    }

    public void setText(int resId) {
        setText(getResources().getString(resId));
    }

    @Override
    public void onClick(View v) {
        GVSLogger.e(TAG, "onClick:" + LOCK);
        // Only the first click passes until the running animation ends. The selectable path
        // toggles the state and reports the click at once, while onClickWithUnSelectable reports
        // it after its animation.
        if (!LOCK) {
            LOCK = true;
            if (!mSelectable) {
                onClickWithUnSelectable();
            } else {
                setSelected(!isSelected(), true);
                if (mListener != null) {
                    mListener.onImageTextButtonClick(this);
                }
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        if (isSelected() != selected) {
            setSelected(selected, false);
        }
    }

    /**
     * Sets the state, shows the matching label when the text is visible, then animates the panels.
     * A selfTrigger of true adds mAnimatorListener, so onSelectedStateChanged fires once the
     * animation ends.
     */
    public void setSelected(boolean selected, boolean selfTrigger) {
        super.setSelected(selected);
        if (isSelected()) {
            if (tvText.getVisibility() == View.VISIBLE)
                tvText.setText(mTextSelected);
            startDepartAnimation(selfTrigger);
        } else {
            if (tvText.getVisibility() == View.VISIBLE)
                tvText.setText(mText);
            startBackAnimation(selfTrigger);
        }
    }


    /**
     * Attached only for click-triggered changes, so the listener learns of the new state after the
     * panels finish moving.
     */
    private Animator.AnimatorListener mAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            //动画全部完成之后才去回调。
            if (mListener != null) {
                onSelectedStateChanged();
            }
        }
    };


    /**
     * Attached to every panel animation set built in startDepartAnimation and startBackAnimation,
     * so LOCK is released when the set ends.
     */
    private Animator.AnimatorListener mAnimatorEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            LOCK = false;
        }
    };

    private void onSelectedStateChanged() {
        if (mListener != null) {
            mListener.onSelectedStateChanged(this, isSelected());
        }
    }

    private void startDepartAnimation(boolean selfTrigger) {
        // With no measured width yet, the panels are hidden instead of animated, so neither end
        // listener runs on this path.
        if (vLeft.getWidth() == 0) {
            //尚无宽度时直接隐藏，不做动画
            vLeft.setVisibility(View.GONE);
            vRight.setVisibility(View.GONE);
        } else {
            AnimatorSet animatorSet = new AnimatorSet();
            // Each panel moves by its own width; a 60 px wide vLeft, for example, ends at
            // translationX -60.
            Animator animatorLeft = ObjectAnimator.ofFloat(vLeft, "translationX", -1 * vLeft.getWidth()).setDuration(ANIMATION_DURATION);
            Animator animatorRight = ObjectAnimator.ofFloat(vRight, "translationX", vRight.getWidth()).setDuration(ANIMATION_DURATION);
            animatorSet.play(animatorLeft).with(animatorRight);
            if (selfTrigger) {
                animatorSet.addListener(mAnimatorListener);
            }
            animatorSet.addListener(mAnimatorEndListener);
            animatorSet.start();
        }
    }

    private void startBackAnimation(boolean selfTrigger) {
        // A GONE left panel means the depart path hid the panels without animating. They are
        // placed half the button width out on each side and shown, so the slide back starts from
        // an open position; for a 200 px button that is -100 and +100.
        if (vLeft.getVisibility() == View.GONE) {
            //受到外界set影响--矫正
            ViewHelper.setTranslationX(vLeft, (int) (-0.5d * getWidth()));
            ViewHelper.setTranslationX(vRight, (int) (0.5d * getWidth()));
            vLeft.setVisibility(View.VISIBLE);
            vRight.setVisibility(View.VISIBLE);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        Animator animatorLeft = ObjectAnimator.ofFloat(vLeft, "translationX", 0).setDuration(ANIMATION_DURATION);
        Animator animatorRight = ObjectAnimator.ofFloat(vRight, "translationX", 0).setDuration(ANIMATION_DURATION);
        animatorSet.play(animatorLeft).with(animatorRight);
        if (selfTrigger) {
            animatorSet.addListener(mAnimatorListener);
        }
        animatorSet.addListener(mAnimatorEndListener);
        animatorSet.start();
    }

    private void onClickWithUnSelectable() {
        if (vLeft.getVisibility() == View.GONE) {
            //受到外界set影响--矫正
            ViewHelper.setTranslationX(vLeft, (int) (-0.5d * getWidth()));
            ViewHelper.setTranslationX(vRight, (int) (0.5d * getWidth()));
            vLeft.setVisibility(View.VISIBLE);
            vRight.setVisibility(View.VISIBLE);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        // Targets are half the button width outward, truncated to int, e.g. -100 and 100 px for a
        // 200 px wide button.
        Animator animatorLeft1 = ObjectAnimator.ofFloat(vLeft, "translationX", (int) (-0.5d * getWidth())).setDuration(ANIMATION_DURATION);
        Animator animatorRight1 = ObjectAnimator.ofFloat(vRight, "translationX", (int) (0.5d * getWidth())).setDuration(ANIMATION_DURATION);
        animatorSet.play(animatorLeft1).with(animatorRight1);

        Animator animatorLeft2 = ObjectAnimator.ofFloat(vLeft, "translationX", 0).setDuration(ANIMATION_DURATION);
        Animator animatorRight2 = ObjectAnimator.ofFloat(vRight, "translationX", 0).setDuration(ANIMATION_DURATION);

        // A selected button's panels first slide to zero, then out to half the width. An
        // unselected button's panels go out first, then back to zero. The selected state itself is
        // not changed.
        if (isSelected()) {
            animatorSet.play(animatorLeft2).with(animatorRight2).before(animatorLeft1);
        } else {
            animatorSet.play(animatorLeft2).with(animatorRight2).after(animatorLeft1);
        }

        final View button = this;
        // The click is reported and LOCK is released only after both steps finish.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                //动画全部完成之后才去回调。
                if (mListener != null) {
                    mListener.onImageTextButtonClick(button);
                }
                LOCK = false;
            }
        });
        animatorSet.start();
    }


    /**
     * onImageTextButtonClick comes on each accepted click; onSelectedStateChanged comes only after
     * the animation of a click-driven toggle ends.
     */
    public interface OnImageTextButtonListener {

        void onSelectedStateChanged(View view, boolean isSelected);

        void onImageTextButtonClick(View button);
    }
}
