package com.netease.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

import com.netease.emoji.emoji.Emojicon;
import com.netease.emoji.emoji.SteamedBun;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the emoji codes ("[01-开心]") of a text and shows each at the emoji size. The emoji have
 * no art: a code stays text.
 */
public final class EmojiconHandler {

    private static final Pattern CODE = Pattern.compile("\\[\\d{2}-[^\\[\\]]+\\]");

    private EmojiconHandler() {
    }

    public static void addEmojis(Context context, Spannable text, int emojiSize) {
        addEmojis(context, text, emojiSize, 0, -1);
    }

    /**
     * Scans text[index, index + length); a negative length scans to the end. Spans from an earlier
     * scan of the range are replaced.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int index, int length) {
        int start = Math.min(Math.max(index, 0), text.length());
        int end = length < 0 ? text.length() : Math.min(text.length(), start + length);
        for (EmojiconSpan span : text.getSpans(start, end, EmojiconSpan.class)) {
            text.removeSpan(span);
        }
        Matcher matcher = CODE.matcher(text).region(start, end);
        while (matcher.find()) {
            if (SteamedBun.DATA.contains(Emojicon.fromCode(matcher.group()))) {
                text.setSpan(new EmojiconSpan(emojiSize), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Marks one emoji code, so that the next scan finds and replaces it.
     */
    static final class EmojiconSpan extends AbsoluteSizeSpan {
        EmojiconSpan(int size) {
            super(size);
        }
    }
}
