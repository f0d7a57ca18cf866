// Stand-in for the framework class com.valvalio.common.util.Utility (the framework itself is not available).
package com.valvalio.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.valvalio.common.BaseException;

public final class Utility {

    private static final String[] TIME_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM" };

    private Utility() {
    }

    /** Ends the current call with a business error; never returns. */
    public static void error(String message) throws Exception {
        throw new BaseException(message);
    }

    /** Ends the current call with the given error, unchecked; never returns. */
    public static void error(Throwable e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw new RuntimeException(e.getMessage(), e);
    }

    /** Ends the current call and the page's work with a message for the user; never returns. */
    public static void abort(String message) throws Exception {
        throw new BaseException(message);
    }

    /** The innermost cause of an exception. */
    public static Throwable getBottomException(Throwable e) {
        Throwable bottom = e;
        while (bottom.getCause() != null && bottom.getCause() != bottom) {
            bottom = bottom.getCause();
        }
        return bottom;
    }

    /** The message of the innermost cause, or its class name when it has none. */
    public static String parseExceptionMessage(Throwable e) {
        Throwable bottom = getBottomException(e);
        return bottom.getMessage() != null ? bottom.getMessage() : bottom.getClass().getName();
    }

    /** Reformats a time text, e.g. ("MM", "2026-07-01 10:00:00") gives "07". */
    public static String decodeTimestamp(String pattern, String timeText) throws Exception {
        return new SimpleDateFormat(pattern).format(parseTime(timeText));
    }

    public static Date parseTime(String timeText) throws ParseException {
        String text = timeText.trim();
        for (String p : TIME_PATTERNS) {
            if (p.length() == text.length() || (p.endsWith("SSS") && text.length() > 19)) {
                SimpleDateFormat format = new SimpleDateFormat(p);
                format.setLenient(false);
                try {
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new ParseException("unknown time format: " + timeText, 0);
    }

    /** The values joined with commas. */
    public static String getStrByArray(Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
