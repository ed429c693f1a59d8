/*
 * Represents one emoji identified only by its code string, so two instances with the same code are
 * equal and hash alike, which lets them serve as map keys or set members.
 */
package com.netease.emoji.emoji;

import java.io.Serializable;

/**
 * 表情。
 * <p>
 * Emojicon通过它的代码(code)区分，不同的code代表不同的表情，所以他的判等方法是对比code，
 * 哈希值也取自code。
 * <p>
 * 对象通过{@link #fromCode(String)}或者构造方法传入code创建。
 */
public class Emojicon implements Serializable {
    private static final long serialVersionUID = 1L;

    private Emojicon() {

    }

    public static Emojicon fromCode(String code) {
        Emojicon emoji = new Emojicon();
        emoji.code = code;
        return emoji;
    }

    public Emojicon(String code) {
        this.code = code;

    }

    @Override
    public boolean equals(Object o) {
        // Both this method and hashCode dereference code, so code must be set to a non-null value
        // before either is called.
        return (o instanceof Emojicon) && this.code.equals(((Emojicon) o).code);
    }

    @Override
    public int hashCode() {
        return this.code.hashCode();
    }

    public  String code; // 表情的代码，key
}
