/*
 * Builds, on the class's first use, one fixed list for this emoji set: an anonymous ArrayList
 * fills itself in its instance initializer, then Collections.unmodifiableList wraps it, so add or
 * remove through DATA throws UnsupportedOperationException. The private constructor leaves DATA as
 * the only member in use. EmojiconHandler sizes a matched code only when DATA contains it, so a
 * code left off this list stays plain text.
 */
package com.netease.emoji.emoji;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 馒头表情
public final class SteamedBun {
    /**
     * The set's codes in their page order.
     */
    public static final List<Emojicon> DATA = Collections.unmodifiableList(new ArrayList<Emojicon>() {
        // 馒头的表情列表
        /**
         * Holds 100 entries, indices 0 to 99, in insertion order. Each code has the form "[01-name]".
         * No duplicates are checked, so a repeated code would make indexOf and remove find only the
         * first copy.
         */
        {
            // Entries go through Emojicon.fromCode, so contains and indexOf match any Emojicon with
            // the same code string, not just these instances.
            add(Emojicon.fromCode("[01-嘟嘴]"));
            // Indexes follow the order of the add calls, so this second entry is 1. Every entry
            // uses the prefix "[01-", two digits as EmojiconHandler's pattern \d{2} requires.
            add(Emojicon.fromCode("[01-要哭了]"));
            add(Emojicon.fromCode("[01-开心]"));
            // The name ends in a full-width question mark, not an ASCII one; the match pattern
            // accepts any character but brackets, so both forms are found as codes, and only the
            // contains check on DATA decides between them.
            add(Emojicon.fromCode("[01-什么？]"));
            add(Emojicon.fromCode("[01-囧]"));
            add(Emojicon.fromCode("[01-鼻血]"));
            add(Emojicon.fromCode("[01-打脸]"));
            add(Emojicon.fromCode("[01-尴尬]"));
            add(Emojicon.fromCode("[01-羞涩]"));
            // Symbols in a name are fine: the pattern excludes only '[' and ']', and
            // EmojiAdapter's label, cut after the first '-' and before the last character, is
            // "@#*" (substring 4 to 7 of this 8-character code).
            add(Emojicon.fromCode("[01-@#*]"));
            add(Emojicon.fromCode("[01-不是吧]"));
            add(Emojicon.fromCode("[01-哭惨]"));
            add(Emojicon.fromCode("[01-睡]"));
            add(Emojicon.fromCode("[01-得意]"));
            add(Emojicon.fromCode("[01-怒]"));
            add(Emojicon.fromCode("[01-呆了]"));
            add(Emojicon.fromCode("[01-坏笑]"));
            add(Emojicon.fromCode("[01-可怜]"));
            add(Emojicon.fromCode("[01-晕死]"));
            add(Emojicon.fromCode("[01-法克鱿]"));
            add(Emojicon.fromCode("[01-惊呆了]"));
            add(Emojicon.fromCode("[01-干巴爹]"));
            add(Emojicon.fromCode("[01-奸笑]"));
            add(Emojicon.fromCode("[01-吃面]"));
            // A name may mix Latin letters with other characters; nothing here checks what
            // characters a name holds.
            add(Emojicon.fromCode("[01-O晒嘴]"));
            add(Emojicon.fromCode("[01-抠鼻]"));
            add(Emojicon.fromCode("[01-睁眼]"));
            add(Emojicon.fromCode("[01-哇哈哈]"));
            add(Emojicon.fromCode("[01-要死了]"));
            add(Emojicon.fromCode("[01-哇晒]"));
            add(Emojicon.fromCode("[01-精明眼]"));
            add(Emojicon.fromCode("[01-吐舌头]"));
            add(Emojicon.fromCode("[01-吐了]"));
            add(Emojicon.fromCode("[01-流汗]"));
            add(Emojicon.fromCode("[01-色]"));
            add(Emojicon.fromCode("[01-闭嘴]"));
            add(Emojicon.fromCode("[01-咒骂]"));
            add(Emojicon.fromCode("[01-唔唔唔]"));
            add(Emojicon.fromCode("[01-被打了]"));
            add(Emojicon.fromCode("[01-吃饭]"));
            add(Emojicon.fromCode("[01-喝茶]"));
            add(Emojicon.fromCode("[01-口水]"));
            add(Emojicon.fromCode("[01-吓？]"));
            add(Emojicon.fromCode("[01-流口水]"));
            add(Emojicon.fromCode("[01-叹气]"));
            add(Emojicon.fromCode("[01-汗]"));
            add(Emojicon.fromCode("[01-想哭]"));
            add(Emojicon.fromCode("[01-大哭]"));
            add(Emojicon.fromCode("[01-切]"));
            add(Emojicon.fromCode("[01-憋住]"));
            add(Emojicon.fromCode("[01-流鼻涕]"));
            add(Emojicon.fromCode("[01-可爱]"));
            add(Emojicon.fromCode("[01-生病]"));
            add(Emojicon.fromCode("[01-酷]"));
            add(Emojicon.fromCode("[01-生气]"));
            add(Emojicon.fromCode("[01-大怒]"));
            add(Emojicon.fromCode("[01-说谎了]"));
            add(Emojicon.fromCode("[01-帅气]"));
            add(Emojicon.fromCode("[01-蛋糕]"));
            add(Emojicon.fromCode("[01-肥皂]"));
            add(Emojicon.fromCode("[01-菊花]"));
            add(Emojicon.fromCode("[01-灯泡]"));
            add(Emojicon.fromCode("[01-晚安]"));
            add(Emojicon.fromCode("[01-便便]"));
            add(Emojicon.fromCode("[01-苹果]"));
            add(Emojicon.fromCode("[01-太阳]"));
            add(Emojicon.fromCode("[01-胸]"));
            add(Emojicon.fromCode("[01-拖鞋]"));
            add(Emojicon.fromCode("[01-猪头]"));
            add(Emojicon.fromCode("[01-鸭子]"));
            add(Emojicon.fromCode("[01-猴子]"));
            add(Emojicon.fromCode("[01-亲亲]"));
            add(Emojicon.fromCode("[01-米饭]"));
            add(Emojicon.fromCode("[01-小刀]"));
            add(Emojicon.fromCode("[01-咖啡]"));
            add(Emojicon.fromCode("[01-鸡蛋]"));
            add(Emojicon.fromCode("[01-啤酒]"));
            add(Emojicon.fromCode("[01-苍蝇]"));
            add(Emojicon.fromCode("[01-飞机]"));
            add(Emojicon.fromCode("[01-骷髅]"));
            add(Emojicon.fromCode("[01-爱心]"));
            add(Emojicon.fromCode("[01-酱油]"));
            add(Emojicon.fromCode("[01-握爪]"));
            add(Emojicon.fromCode("[01-玫瑰]"));
            add(Emojicon.fromCode("[01-鸡腿]"));
            add(Emojicon.fromCode("[01-足球]"));
            add(Emojicon.fromCode("[01-礼物]"));
            add(Emojicon.fromCode("[01-炸弹]"));
            // Latin-only names work the same way; this entry has index 88 in the list's order.
            add(Emojicon.fromCode("[01-OK]"));
            add(Emojicon.fromCode("[01-Yeah]"));
            add(Emojicon.fromCode("[01-勾引]"));
            add(Emojicon.fromCode("[01-差劲]"));
            add(Emojicon.fromCode("[01-放屁]"));
            add(Emojicon.fromCode("[01-脚毛]"));
            add(Emojicon.fromCode("[01-赞]"));
            add(Emojicon.fromCode("[01-十八禁]"));
            add(Emojicon.fromCode("[01-屁股]"));
            add(Emojicon.fromCode("[01-Biu]"));
            add(Emojicon.fromCode("[01-握手]"));
            // Last entry, index 99; new entries go inside this initializer, because DATA cannot
            // change once wrapped.
            add(Emojicon.fromCode("[01-拳头]"));
        }
    });

    /**
     * Private and empty, so SteamedBun is never instantiated and callers reach the set only
     * through SteamedBun.DATA.
     */
    private SteamedBun() {
    }
}
