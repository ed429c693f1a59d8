/*
 * A TextView that sends every setText through EmojiconHandler.addEmojis on a
 * SpannableStringBuilder copy of the text. The call uses an emojicon pixel size, a start and a
 * length taken from the Emojicon styleable attributes. Without attributes these are the text size,
 * 0 and -1. Each constructor reads them and then re-sets the current text so it is processed with
 * them.
 */
package com.netease.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.gvs.R;

public class EmojiconTextView extends TextView {

    private int emojiconSize;
    private int emojiconTextStart = 0;
    private int emojiconTextLength = -1;

    public EmojiconTextView(Context context) {
        super(context);
        // With no attribute set, only the size is set, to the text size; start and length keep 0
        // and -1.
        applyAttributes(null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        if (attrs == null) {
            emojiconSize = (int) getTextSize();
        } else {
            TypedArray array = getContext().obtainStyledAttributes(attrs,
                    R.styleable.Emojicon);
            emojiconSize = (int) array.getDimension(R.styleable.Emojicon_emojiconSize,
                    getTextSize());
            emojiconTextStart = array.getInteger(
                    R.styleable.Emojicon_emojiconTextStart, 0);
            emojiconTextLength = array.getInteger(
                    R.styleable.Emojicon_emojiconTextLength, -1);
            array.recycle();
        }
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The handler works on this spannable copy, which is then what the view displays.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        EmojiconHandler.addEmojis(getContext(), builder, emojiconSize,
                emojiconTextStart, emojiconTextLength);
        // A setText made inside the TextView constructor runs before this class's fields are
        // initialised. applyAttributes therefore re-sets the text once the fields hold their
        // values.
        super.setText(builder, type);
    }

    public void setEmojiconSize(int pixels) {
        // Only stored; it takes effect at the next setText.
        emojiconSize = pixels;
    }
}
