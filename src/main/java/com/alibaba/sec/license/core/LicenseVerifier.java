/*
 * Decodes and verifies license bytes, builds a rate limiter from the license's rate, and rechecks
 * the license every 30 minutes on a daemon thread. Verifiers are cached per key in a static map
 * and built once per key under the class lock. Each recheck result is stored in lastError.
 * checkRateLimit and acquirePermit throw that stored error before granting any permit, so a failed
 * recheck blocks callers until a later recheck succeeds. getDataType, getId and resolveToken
 * decode the stored bytes again on every call.
 */
package com.alibaba.sec.license.core;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.sec.license.util.AesCipher;
import com.alibaba.sec.license.util.CipherUtils;
import com.alibaba.sec.license.util.LicenseChecker;
import com.alibaba.sec.license.util.StringUtils;
import com.alibaba.sec.license.domain.CipherEntity;
import com.alibaba.sec.license.domain.CipherLicense;
import com.alibaba.sec.license.domain.License;
import com.alibaba.sec.license.enums.DataType;
import com.alibaba.sec.license.exception.LicenceErrorCodeEnum;
import com.alibaba.sec.license.exception.LicenseException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.google.common.util.concurrent.RateLimiter;
import org.apache.commons.codec.binary.Base64;

/**
 * @description Verifies the IP geo database license, enforces its rate limit and rechecks it periodically
 */
public final class LicenseVerifier {
    private final byte[] licenseData;
    private RateLimiter rateLimiter;
    private boolean rateLimitDisabled;
    /**
     * Null means no recheck has failed since the last success, or none has run yet.
     */
    private final AtomicReference<LicenseException> lastError = new AtomicReference();
    private final ScheduledThreadPoolExecutor refreshExecutor;

    /**
     * Any failure in decoding, verifying or building the rate limiter is wrapped in
     * RuntimeException, so getInstance fails unchecked and caches nothing.
     */
    private LicenseVerifier(byte[] licenseData) {
        this.refreshExecutor = new ScheduledThreadPoolExecutor(1, new LicenseThreadFactory());
        this.licenseData = licenseData;

        try {
            this.initialize(licenseData);
        } catch (Exception var3) {
            throw new RuntimeException(var3);
        }
    }

    private LicenseVerifier(String licenseFile) {
        this.refreshExecutor = new ScheduledThreadPoolExecutor(1, new LicenseThreadFactory());

        try {
            byte[] licenseData = Files.readAllBytes(Paths.get(licenseFile));
            this.licenseData = licenseData;
            this.initialize(licenseData);
        } catch (Exception var3) {
            throw new RuntimeException(var3);
        }
    }

    /**
     * Entries are only added, never removed here, so a verifier and its refresh thread stay for
     * the life of the class.
     */
    private static final ConcurrentMap<String, LicenseVerifier> instanceCache = new ConcurrentHashMap();

    /**
     * Double-checked creation: construction runs under the class lock at most once per key. When
     * the key is already cached, licenseData is ignored and the first verifier is returned.
     */
    public static final LicenseVerifier getInstance(String licenseKey, byte[] licenseData) {
        if (instanceCache.get(licenseKey) == null) {
            synchronized(LicenseVerifier.class) {
                if (instanceCache.get(licenseKey) == null) {
                    instanceCache.putIfAbsent(licenseKey, new LicenseVerifier(licenseData));
                }
            }
        }

        return (LicenseVerifier)instanceCache.get(licenseKey);
    }

    /**
     * Same pattern keyed by file path; the file is read only when the verifier is built.
     */
    private static LicenseVerifier getInstanceFromFile(String filePath) {
        if (instanceCache.get(filePath) == null) {
            synchronized(LicenseVerifier.class) {
                if (instanceCache.get(filePath) == null) {
                    instanceCache.putIfAbsent(filePath, new LicenseVerifier(filePath));
                }
            }
        }

        return (LicenseVerifier)instanceCache.get(filePath);
    }

    /**
     * A rate of "-1" disables limiting and leaves rateLimiter null. Otherwise the text is parsed
     * as an integer and used as permits per second, e.g. "100" allows 100 per second. Non-integer
     * text throws NumberFormatException. The refresh is scheduled in both cases.
     */
    private final boolean initialize(byte[] licenseData) throws Exception {
        CipherLicense cipherLicense = this.verifyLicense(licenseData);
        String rateLimit = cipherLicense.cipherEntity.getRateLimit();
        this.rateLimitDisabled = "-1".equals(rateLimit);
        if (!this.rateLimitDisabled) {
            Double rate = Integer.valueOf(rateLimit).doubleValue();
            this.rateLimiter = RateLimiter.create(rate);
        }

        this.scheduleRefresh(licenseData);
        return true;
    }

    /**
     * Used at startup and fails with LICENSE_INVALID; the periodic checkLicense reports the same
     * failure as UNKNOWN.
     */
    private final CipherLicense verifyLicense(byte[] licenseData) throws LicenseException {
        CipherLicense cipherLicense = this.decodeLicense(licenseData);
        boolean isVerified = LicenseChecker.verifyAuthCode(cipherLicense.getAuthCode());
        if (!isVerified) {
            throw new LicenseException(LicenceErrorCodeEnum.LICENSE_INVALID);
        } else {
            return cipherLicense;
        }
    }

    private final void checkLicense(byte[] licenseData) throws LicenseException {
        CipherLicense cipherLicense = this.decodeLicense(licenseData);
        boolean isVerified = LicenseChecker.verifyAuthCode(cipherLicense.getAuthCode());
        if (!isVerified) {
            throw new LicenseException(LicenceErrorCodeEnum.UNKNOWN);
        }
    }

    private final boolean scheduleRefresh(final byte[] licenseData) {
        // First check runs after one minute, then 30 minutes after each run ends. A pass clears
        // lastError, so the verifier recovers.
        this.refreshExecutor.scheduleWithFixedDelay(() -> {
            try {
                LicenseVerifier.this.checkLicense(licenseData);
                LicenseVerifier.this.lastError.set(null);
            } catch (LicenseException var2) {
                LicenseVerifier.this.lastError.set(var2);
            } catch (Exception var3) {
                LicenseVerifier.this.lastError.set(new LicenseException(var3));
            }

        }, 1L, 30L, TimeUnit.MINUTES);
        return true;
    }

    private static String trimPublicKey(String decryptedPEM) {
        // Drops 77 characters from each end of the public key string.
        return StringUtils.substring(decryptedPEM, 77, decryptedPEM.length() - 77);
    }

    private static String extractAesKey(String licenseContent) {
        return StringUtils.substring(licenseContent, 0, 16);
    }

    private static String extractPayload(String licenseContent) {
        return StringUtils.substringFrom(licenseContent, 16);
    }

    /**
     * Base64-decodes the bytes into UTF-8 text. Its first 16 characters are the AES key and the
     * rest is the ciphertext, which decrypts to the License JSON. That license's cipher bytes are
     * decrypted with the trimmed public key into the CipherEntity JSON. No auth check happens
     * here; callers verify the auth code.
     */
    private final CipherLicense decodeLicense(byte[] licenseData) {
        byte[] onceDecodeData = Base64.decodeBase64(licenseData);
        String licenseContent = new String(onceDecodeData, StandardCharsets.UTF_8);
        String encryptionKey = extractAesKey(licenseContent);
        String encryptedLicense = extractPayload(licenseContent);
        String licenseJson = AesCipher.decrypt(encryptedLicense, encryptionKey);
        License license = (License)JSONObject.parseObject(licenseJson, License.class);
        byte[] encryptedCipherBytes = license.getCipherBytes();
        String encodedPem = license.getPublicKey();
        String decryptedPEM = trimPublicKey(encodedPem);
        byte[] decryptedCipherBytes = CipherUtils.decrypt(decryptedPEM, encryptedCipherBytes);
        CipherEntity cipherEntity = (CipherEntity)JSONObject.parseObject(decryptedCipherBytes, CipherEntity.class, new Feature[0]);
        CipherLicense cipherLicense = new CipherLicense(license.getSign(), decryptedPEM, encryptedCipherBytes, cipherEntity);
        return cipherLicense;
    }

    /**
     * Non-blocking: returns true or throws, never false. It throws LICENSE_ERR_RATELIMIT when
     * tryAcquire finds no free permit.
     */
    public final boolean checkRateLimit() throws LicenseException {
        LicenseException error = (LicenseException)this.lastError.get();
        if (error != null) {
            throw error;
        } else if (this.rateLimitDisabled) {
            return true;
        } else {
            boolean acquired = this.rateLimiter.tryAcquire();
            if (!acquired) {
                throw new LicenseException(LicenceErrorCodeEnum.LICENSE_ERR_RATELIMIT);
            } else {
                return true;
            }
        }
    }

    /**
     * Blocking form: waits for a permit instead of throwing; only a stored recheck error is
     * thrown.
     */
    public final void acquirePermit() throws LicenseException {
        LicenseException error = (LicenseException)this.lastError.get();
        if (error != null) {
            throw error;
        } else if (!this.rateLimitDisabled) {
            this.rateLimiter.acquire();
        }
    }

    /**
     * The 32-length random string is built first and returned when verification fails or throws
     * LicenseException. Other exceptions from decoding propagate.
     */
    public final String resolveToken() {
        String randomToken = StringUtils.randomString(32, 0, 0, true, true, (char[])null);

        try {
            boolean isVerified = LicenseChecker.verifyAuthCode(this.decodeLicense(this.licenseData).getAuthCode());
            return isVerified ? LicenseChecker.getToken() : randomToken;
        } catch (LicenseException  ignored) {
            return randomToken;
        }
    }

    /**
     * Decodes again on each call; any failure surfaces as RuntimeException.
     */
    public final DataType getDataType() {
        try {
            CipherLicense cipherLicense = this.decodeLicense(this.licenseData);
            return cipherLicense.cipherEntity.getDataType();
        } catch (Exception var2) {
            throw new RuntimeException(var2);
        }
    }

    public final String getId() {
        try {
            CipherLicense cipherLicense = this.decodeLicense(this.licenseData);
            String id = cipherLicense.cipherEntity.getId();
            // Verifies the auth code carried inside the CipherEntity, and wraps a failed check,
            // like any decode error, in RuntimeException.
            boolean isVerified = LicenseChecker.verifyAuthCode(cipherLicense.cipherEntity.getAuthCode());
            if (!isVerified) {
                throw new LicenseException(LicenceErrorCodeEnum.LICENSE_INVALID);
            } else {
                return id;
            }
        } catch (Exception var4) {
            throw new RuntimeException(var4);
        }
    }

 static  final class  LicenseThreadFactory implements ThreadFactory {
         private static AtomicInteger poolNumber = new AtomicInteger(1);
         private ThreadGroup group;
         private AtomicInteger threadNumber;
         private String namePrefix;

     LicenseThreadFactory() {
             this.threadNumber = new AtomicInteger(1);
             // The thread group comes from the SecurityManager when one is installed, otherwise
             // from the creating thread.
             SecurityManager manager = System.getSecurityManager();
             this.group = manager != null ? manager.getThreadGroup() : Thread.currentThread().getThreadGroup();
             this.namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";
         }

         @Override
         public final Thread newThread(Runnable r) {
             Thread thread = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement(), 0L);
             // Daemon threads keep the refresh executor from holding the JVM open at exit.
             thread.setDaemon(true);
             thread.setName("ip-geo-lsncheck-thread-%d");
             return thread;
         }
     }
}
