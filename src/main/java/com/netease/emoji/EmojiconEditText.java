/*
 * An EditText that keeps an emojicon pixel size and hands its whole current text, with that size,
 * to EmojiconHandler.addEmojis on every text change. The size comes from the Emojicon styleable
 * attribute, or else the text size.
 */
package com.netease.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.netease.gvs.R;

public class EmojiconEditText extends EditText {
    private int emojiconSize;

    public EmojiconEditText(Context context) {
        super(context);
        // Without attributes the size is the current text size, and the existing text is not
        // re-set here.
        emojiconSize = (int) getTextSize();
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs,
                R.styleable.Emojicon);
        emojiconSize = (int) array.getDimension(R.styleable.Emojicon_emojiconSize,
                getTextSize());
        array.recycle();
        // Re-setting the current text fires onTextChanged, so text already present is passed to
        // addEmojis with the size just read.
        setText(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        // The changed range is ignored: the full editable buffer is passed every time.
        EmojiconHandler.addEmojis(getContext(), getText(), emojiconSize);
    }

    public void setEmojiconSize(int pixels) {
        // Only stored; shown text is not reprocessed until the next text change.
        emojiconSize = pixels;
    }
}
