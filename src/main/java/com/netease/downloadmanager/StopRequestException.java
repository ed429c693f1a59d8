package com.netease.downloadmanager;

/**
 * Raised to indicate that the current request should be stopped immediately.
 */
@SuppressWarnings("serial")
public class StopRequestException extends Exception {

    public final int statusCode;

    public StopRequestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * The message is taken from the cause, so a cause without a message gives a null message.
     */
    public StopRequestException(int statusCode, Throwable throwable) {
        this(statusCode, throwable.getMessage());
        initCause(throwable);
    }

    /**
     * Every failure raised with only a message and a cause gets status 495.
     */
    public StopRequestException(String message, Throwable throwable) {
        this(495, message);
        initCause(throwable);
    }

    /**
     * Always throws a {@link StopRequestException} for an unhandled HTTP
     * response: 4xx and 5xx codes are kept, 3xx codes become 493 and any
     * other code becomes 494.
     */
    public static void throwUnhandledHttpResponse(int code, String message)
            throws StopRequestException {
        final String error = "Unhandled HTTP response: " + code + " " + message;
        // Both bounds are half-open: 400 to 599 keep their code, 300 to 399 become 493.
        if (code >= 400 && code < 600) {
            throw new StopRequestException(code, error);
        } else if (code >= 300 && code < 400) {
            throw new StopRequestException(493, error);
        } else {
            throw new StopRequestException(494, error);
        }
    }
}
