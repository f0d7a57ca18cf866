package com.valvalio.biz.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 员工密码加密：以给定密钥做3DES加密，结果为大写十六进制文本。<br>
 * Encrypts staff passwords with Triple DES (DESede/ECB/PKCS5Padding) under the given key and
 * returns upper-case hex text, the form TF_M_STAFFPASSWD.STAFF_PASSWD holds. The same plain text
 * and key always give the same text, so the result can be compared with the stored password.
 */
public final class Encryptor
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Triple DES takes a key of 24 bytes. */
    private static final int KEY_LENGTH = 24;

    private Encryptor()
    {
    }

    /**
     * 加密密码 <br>
     * The key is the UTF-8 bytes of {@code key}: longer keys are cut to 24 bytes, shorter ones are
     * repeated until 24 bytes are filled. A null plain text gives null; an empty key is refused.
     * 
     * @param plain 明文密码
     * @param key 密钥
     * @return 密文（十六进制）
     */
    public static String fnEncrypt(String plain, String key) throws Exception
    {
        if (plain == null)
        {
            return null;
        }
        if (key == null || key.length() == 0)
        {
            throw new IllegalArgumentException("加密密钥不能为空");
        }

        byte[] keyBytes = key.getBytes(UTF8);
        byte[] desKey = new byte[KEY_LENGTH];
        for (int i = 0; i < KEY_LENGTH; i++)
        {
            // Key bytes repeat cyclically. A 3-byte key "abc" becomes abcabc... up to 24 bytes,
            // and a 30-byte key keeps its first 24. Changing this rule changes the text of every
            // stored password.
            desKey[i] = keyBytes[i % keyBytes.length];
        }

        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESedeKeySpec(desKey)));
        // PKCS5 padding always fills whole 8-byte blocks. A 6-byte password gives 8 bytes (16 hex
        // characters), and an 8-byte one gives 16 bytes (32 hex characters).
        byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));

        char[] out = new char[encrypted.length * 2];
        for (int i = 0; i < encrypted.length; i++)
        {
            // The mask after the shift drops the sign extension of negative bytes; the byte 0xA3
            // gives "A3".
            out[2 * i] = HEX[(encrypted[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[encrypted[i] & 0xF];
        }
        return new String(out);
    }
}
