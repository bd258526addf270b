/*
 * Decrypts with a key whose UTF-8 bytes must number 16, 24 or 32, choosing AES-128, -192 or -256;
 * other lengths fail in init and surface as the IllegalArgumentException below.
 */
package com.alibaba.sec.license.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Decrypts the license payload: Base64 of AES/ECB/PKCS5Padding ciphertext under the key's UTF-8 bytes.
 */
public final class AesCipher {

    public static String decrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // decodeBase64 skips characters outside the Base64 alphabet; a wrong key usually fails
            // the padding check in doFinal.
            return new String(cipher.doFinal(Base64.decodeBase64(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("license payload cannot be decrypted", e);
        }
    }
}
