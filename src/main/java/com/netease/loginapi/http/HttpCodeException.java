package com.netease.loginapi.http;

/**
 * Thrown by HttpEngine when the server answers with an HTTP status other than 2xx.
 */
public class HttpCodeException extends Exception {

    private int statusCode;

    public HttpCodeException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "HttpCodeException: " + statusCode + " " + getMessage();
    }
}
