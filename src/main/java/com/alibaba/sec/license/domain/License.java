/*
 * Holds a license's sign, public key and ciphertext bytes as a mutable bean. The constructor and
 * getCipherBytes copy the array, while setCipherBytes stores the caller's array as given.
 */
package com.alibaba.sec.license.domain;

/**
 * 授权
 */
public class License {

    /**
     * 签名
     */
    private String sign;

    /**
     * 授权公钥
     */
    private String publicKey;

    /**
     * 密文内容
     */
    private byte[] cipherBytes;

    public License() {}

    /**
     * @param sign 签名
     * @param publicKey 公钥
     * @param cipherBytes 密文
     */
    public License(String sign, String publicKey, byte[] cipherBytes) {
        this.sign = sign;
        this.publicKey = publicKey;
        // Calling clone() on a null array throws NullPointerException, so this constructor needs a
        // non-null cipherBytes.
        this.cipherBytes = cipherBytes.clone();
    }

    // getter

    public final String getSign() {
        return sign;
    }

    public final String getPublicKey() {
        return publicKey;
    }

    public final byte[] getCipherBytes() {
        return cipherBytes.clone();
    }

    // setter

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setCipherBytes(byte[] cipherBytes) {
        this.cipherBytes = cipherBytes;
    }

}
