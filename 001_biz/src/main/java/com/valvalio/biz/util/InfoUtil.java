package com.valvalio.biz.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for bulletin and message content.
 */
public final class InfoUtil {

    /** Control characters other than tab, line feed and carriage return, and DEL. */
    private static final Set<Character> ILLEGAL_CHARS = new HashSet<Character>();

    static {
        // Covers 0x00 to 0x1F except tab, line feed and carriage return, so line breaks in the
        // content survive.
        for (char c = 0; c < 0x20; c++) {
            if (c != '\t' && c != '\n' && c != '\r') {
                ILLEGAL_CHARS.add(c);
            }
        }
        ILLEGAL_CHARS.add((char) 0x7F);
    }

    private InfoUtil() {
    }

    /**
     * Drops the control characters that cannot be stored or pushed with the content; null or empty
     * input comes back unchanged.
     */
    public static String filterIllegalChar(String content) {
        // The set is filled once at class load and only read afterwards.
        return IllegalCharUtil.replaceAllIllegalChar(content, ILLEGAL_CHARS);
    }
}
