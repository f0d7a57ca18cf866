/*
 * Removes every character found in the given set and keeps the rest in order. A null or empty
 * string is returned as is.
 */
package com.valvalio.biz.util;

import java.util.Set;

public final class IllegalCharUtil {

    public static String replaceAllIllegalChar(String string,
            Set<Character> chars) {
        if (null == string || string.length() <= 0) {
            return string;
        }

        char[] ary = string.toCharArray();
        int length = ary.length;
        StringBuilder sb = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            char c = ary[index];
            // Example: "a-b" with the set {'-'} gives "ab".
            if (chars.contains(c)) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
