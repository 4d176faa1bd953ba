package com.torvito.sdk.core;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC encryption of short values (zero padded to the block size), so the server can check
 * that a value came from the SDK. Key and IV are shared with the server.
 */
public class MCrypt {

    public static final String IV = "fedcba9876543210";
    public static final String SECRET_KEY = "0123456789abcdef";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private Cipher cipher;

    public MCrypt() {
        ivspec = new IvParameterSpec(IV.getBytes(Charset.forName("UTF-8")));
        keyspec = new SecretKeySpec(SECRET_KEY.getBytes(Charset.forName("UTF-8")), "AES");
        try {
            // padString pads, so the cipher uses NoPadding. If getInstance fails, cipher stays
            // null and encrypt throws.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0)
            throw new Exception("Empty string");

        // Re-initialised on every call with the same IV, so equal texts give equal ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(padString(text).getBytes(Charset.forName("UTF-8")));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null)
            return null;

        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Lowercase hex, two characters per byte. The mask drops sign bits, so byte -1 gives
            // "ff".
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }

    private static String padString(String source) {
        StringBuilder padded = new StringBuilder(source);
        // Counts UTF-8 bytes, not chars, and each '\0' adds one byte. For example, 5 bytes gives
        // padLength 11 and a 16-byte total. 16 bytes gives 16, and the % 16 below adds nothing.
        int padLength = 16 - source.getBytes(Charset.forName("UTF-8")).length % 16;
        for (int i = 0; i < padLength % 16; i++)
            padded.append('\0');
        return padded.toString();
    }
}
