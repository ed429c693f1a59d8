package com.netease.gvs.http.bean;

/**
 * Gson bean of a search word or suggestion: {"text": ...}.
 */
public class HBText {
    private String text;

    public String getText() {
        return text;
    }
}
