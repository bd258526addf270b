/*
 * Gives access to the fields of a license whose ciphertext has been parsed into a CipherEntity.
 * getId and getAuthCode both check the entity's auth code with LicenseChecker.verifyAuthCode, and
 * getId throws LICENSE_INVALID when that check fails. getAuthCode first compares signs and can
 * return null, a random string or the LicenseChecker key. The rate limit and data type are passed
 * through without any check.
 */
package com.alibaba.sec.license.domain;

import com.alibaba.sec.license.util.LicenseChecker;
import com.alibaba.sec.license.util.StringUtils;
import com.alibaba.sec.license.enums.DataType;
import com.alibaba.sec.license.exception.LicenceErrorCodeEnum;
import com.alibaba.sec.license.exception.LicenseException;

public final class CipherLicense extends License {

    /**
     * 密文信息
     */
    public final CipherEntity cipherEntity;

    /**
     * @param sign 签名
     * @param publicKey 公钥
     * @param cipherBytes 密文
     * @param cipherEntity 密文信息
     */
    public CipherLicense(String sign,
                         String publicKey,
                         byte[] cipherBytes,
                         CipherEntity cipherEntity) {
        super(sign, publicKey, cipherBytes);
        // Every getter dereferences cipherEntity, so it must be non-null.
        this.cipherEntity = cipherEntity;
    }


    /**
     * 获取授权码ID
     * @return 授权码ID
     * @throws LicenseException 授权码校验失败
     */
    public final String getId() throws LicenseException {
        // Unlike getAuthCode, this path never compares the entity's sign with the inherited sign.
        String id = cipherEntity.getId();
        String authCode = cipherEntity.getAuthCode();
        boolean result = LicenseChecker.verifyAuthCode(authCode);
        if (!result) {
            throw new LicenseException(LicenceErrorCodeEnum.LICENSE_INVALID);
        }
        return id;
    }

    /**
     * 获取授权码
     *
     * @return 授权码, 签名不一致时返回 null
     * @throws LicenseException
     */
    public final String getAuthCode() throws LicenseException {
        // 密文中的签名须与授权签名一致
        String sign = cipherEntity.getSign();
        // The entity's sign is the receiver, so a null inherited sign gives false and returns
        // null, while a null entity sign throws NullPointerException.
        if (!sign.equals(this.getSign())) {
            return null;
        }

        String authCode = cipherEntity.getAuthCode();
        boolean result = LicenseChecker.verifyAuthCode(authCode);
        // A failed check still returns a non-null value: 32 random characters instead of the
        // license key.
        if (!result) {
            // 授权码不正确
            return StringUtils.randomString(32);
        }

        return LicenseChecker.getLicenseKey();
    }

    /**
     * 返回 QPS 限频
     * @return String
     */
    public final String getRateLimit() {
        return cipherEntity.getRateLimit();
    }

    /**
     * 透传返回的 dataType
     * @return DataType
     */
    public final DataType getDataType() {
        return cipherEntity.getDataType();
    }
}
