package com.alibaba.sec.license.util;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * Decrypts the license's cipher bytes, encrypted with the private key (RSA/ECB/PKCS1Padding) block by block,
 * with the Base64 X.509 public key, one block of the key's size at a time.
 */
public final class CipherUtils {

    public static byte[] decrypt(String publicKey, byte[] bytes) {
        try {
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            int blockSize = (key.getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < bytes.length; offset += blockSize) {
                out.writeBytes(cipher.doFinal(bytes, offset, Math.min(blockSize, bytes.length - offset)));
            }
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("license cipher bytes cannot be decrypted", e);
        }
    }
}
