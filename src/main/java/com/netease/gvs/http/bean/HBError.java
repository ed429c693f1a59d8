package com.netease.gvs.http.bean;

/**
 * Gson bean of the "error" object of a failed response: {"errno": ..., "message": ...}. Only the
 * number is read.
 */
public class HBError {
    private int errno;

    public int getErrno() {
        return errno;
    }
}
