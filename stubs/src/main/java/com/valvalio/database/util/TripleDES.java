// Stand-in for the framework class com.valvalio.database.util.TripleDES (the framework itself is not available).
package com.valvalio.database.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.valvalio.common.config.GlobalCfg;

/**
 * Triple DES (DESede/ECB/PKCS5Padding) with the key from the setting {@code database.3des.key}
 * (its UTF-8 bytes, cut or zero-padded to 24). Cipher text is Base64; plain text is UTF-8.
 */
public final class TripleDES {

    private static final String DEFAULT_KEY = "valvalio-standin-3deskey";

    private TripleDES() {
    }

    /** Decrypts Base64 cipher text; fails with IllegalArgumentException when it cannot. */
    public static String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("3DES decryption failed: " + e.getMessage(), e);
        }
    }

    private static SecretKeySpec key() {
        byte[] bytes = GlobalCfg.getProperty("database.3des.key", DEFAULT_KEY).getBytes(StandardCharsets.UTF_8);
        return new SecretKeySpec(Arrays.copyOf(bytes, 24), "DESede");
    }
}
