// Stand-in for the framework class com.valvalio.common.util.MD5Util (the framework itself is not available).
package com.valvalio.common.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Util {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MD5Util() {
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of the text (null counts as ""). */
    public static String hexdigest(String text) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] digest = md5.digest((text == null ? "" : text).getBytes(UTF8));
        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            out[2 * i] = HEX[(digest[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[digest[i] & 0xf];
        }
        return new String(out);
    }

    /** {@link #hexdigest} applied three times: hexdigest(hexdigest(hexdigest(text))). */
    public static String hexdigest_3(String text) {
        return hexdigest(hexdigest(hexdigest(text)));
    }
}
