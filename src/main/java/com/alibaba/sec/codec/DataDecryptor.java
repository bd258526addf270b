/*
 * Splits a data file into a fixed header and a ciphertext body, builds an RC4 key from a slice of
 * the header and decrypts the body through the JCE Cipher API.
 */
package com.alibaba.sec.codec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DataDecryptor {
    // The header hides the key at KEY_OFFSET; everything after the header is the ciphertext.
    public static final byte[] decrypt(byte[] bytes) throws Exception {
        // A file shorter than the header makes this negative, so the array allocation throws; the
        // loader reports that as invalid data.
        int realCipherSize = bytes.length - HEADER_SIZE;

        byte[] headerBytes = new byte[HEADER_SIZE];
        byte[] keyBytes = new byte[KEY_SIZE];
        byte[] realCipherBytes = new byte[realCipherSize];
        System.arraycopy(bytes, 0, headerBytes, 0, HEADER_SIZE);
        System.arraycopy(headerBytes, KEY_OFFSET, keyBytes, 0, KEY_SIZE);
        System.arraycopy(bytes, HEADER_SIZE, realCipherBytes, 0, realCipherSize);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, CIPHER_ALGORITHM);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        // RC4 is a stream cipher, so the plaintext is exactly as long as the ciphertext, which is
        // the input length minus 2048.
        return cipher.doFinal(realCipherBytes);
    }

    private static final int HEADER_SIZE = 2048;

    private static final int KEY_SIZE = 16;

    private static final int KEY_OFFSET = 714;

    private static final String CIPHER_ALGORITHM = "RC4";
}
