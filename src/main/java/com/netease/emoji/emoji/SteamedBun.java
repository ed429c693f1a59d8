package com.netease.emoji.emoji;

import java.util.Collections;
import java.util.List;

// 馒头表情
public final class SteamedBun {
    /**
     * The set's codes in their page order. SteamedBun$1 builds the list.
     */
    public static final List<Emojicon> DATA = Collections.unmodifiableList(new SteamedBun$1());

    private SteamedBun() {
    }
}
