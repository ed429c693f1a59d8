package com.netease.mediaproxy;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

    /**
     * The exception with its stack trace, as text for the log.
     */
    public static String getExceptionMessage(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
