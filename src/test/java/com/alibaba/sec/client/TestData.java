/*
 * Builds the inputs of the client tests: license bytes made of nested Base64, AES and RSA layers,
 * a database file that is an RC4-encrypted image of meta, header, index, records and contents, and
 * a FastGeoConf pointing at temp files holding both. Real LicenseChecker refuses these licenses,
 * so a getSingleton that must load needs behindLicenseCheck open around it.
 */
package com.alibaba.sec.client;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sec.codec.ByteCodec;
import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.license.enums.DataType;
import com.alibaba.sec.license.util.LicenseChecker;
import org.apache.commons.codec.digest.DigestUtils;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Makes licenses and databases for the tests, in the formats that LicenseVerifier, GeoDataLoader and the
 * searchers read.
 */
final class TestData {
    static final String LICENSE_ID = "ab12cd";
    static final String VERSION = "20261217";

    // Replaces LicenseChecker.verifyAuthCode, and nothing else, on this thread until closed.
    static MockedStatic<LicenseChecker> behindLicenseCheck() {
        MockedStatic<LicenseChecker> checker = Mockito.mockStatic(LicenseChecker.class, Mockito.CALLS_REAL_METHODS);
        // any() matches null too, so every auth code passes; the real body does not run, so
        // licenseKey stays unset.
        checker.when(() -> LicenseChecker.verifyAuthCode(ArgumentMatchers.any())).thenReturn(true);
        return checker;
    }

    static byte[] license(DataType dataType, String rateLimit) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key makes 128-byte RSA blocks, and PKCS#1 v1.5 padding takes 11 bytes,
        // leaving at most 117 plaintext bytes per block, the step of the loop below.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        JSONObject entity = new JSONObject();
        entity.put("id", LICENSE_ID);
        entity.put("authCode", "made-by-a-test");
        entity.put("sign", "test-sign");
        entity.put("rateLimit", rateLimit);
        entity.put("dataType", dataType.name());
        byte[] plain = entity.toJSONString().getBytes(UTF_8);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream cipherBytes = new ByteArrayOutputStream();
        // Example: a 200-byte payload goes in as 117 and 83 bytes and comes out as 256 cipher
        // bytes, which CipherUtils cuts back at 128.
        for (int offset = 0; offset < plain.length; offset += 117) {
            cipherBytes.writeBytes(rsa.doFinal(plain, offset, Math.min(117, plain.length - offset)));
        }

        String filler = "x".repeat(77);
        JSONObject license = new JSONObject();
        license.put("sign", "test-sign");
        // commons-codec would read the 'x' characters as Base64 data, so the key parses only once
        // the 77 on each side are cut off.
        license.put("publicKey", filler + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + filler);
        license.put("cipherBytes", Base64.getEncoder().encodeToString(cipherBytes.toByteArray()));
        String aesKey = "0123456789abcdef";
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(UTF_8), "AES"));
        // The 16-character key, which gives AES-128, is written ahead of the Base64 ciphertext;
        // the whole text is then Base64-encoded once more.
        String text = aesKey + Base64.getEncoder().encodeToString(aes.doFinal(license.toJSONString().getBytes(UTF_8)));
        return Base64.getEncoder().encode(text.getBytes(UTF_8));
    }

    static JSONObject meta(String dataType, String... storedProperties) {
        JSONObject meta = new JSONObject();
        meta.put("version", VERSION);
        // This list fixes the order in which a raw content's values are read and the answer's keys
        // are written.
        meta.put("storedProperties", Arrays.asList(storedProperties));
        meta.put("dataType", dataType);
        return meta;
    }

    /**
     * An encrypted database of IPv4 or IPv6 records, as the first address tells. rangesAndContents alternates
     * the last address of each range, ascending, and its raw content; IPv4 ranges stay inside one /16 prefix.
     */
    static byte[] data(JSONObject meta, String... rangesAndContents) throws Exception {
        int count = rangesAndContents.length / 2;
        boolean ipv6 = rangesAndContents[0].contains(":");
        // IPv4 keeps only the last two address bytes, as the /16 index supplies the first two:
        // records are 2 + 7 = 9 bytes, IPv6 ones 16 + 7 = 23.
        int addressWidth = ipv6 ? 16 : 2;
        int recordWidth = addressWidth + 7;
        // IPv4 records follow 65536 eight-byte prefix entries after the 1032-byte header: 1032 +
        // 65536 × 8 = 525320.
        int recordStart = ipv6 ? 1032 : 525320;
        // Each distinct content is stored once, in first-use order, after the records; in ipv4Data
        // they end at 525320 + 4 × 9 = 525356, where the 11-byte "CN\0Hangzhou" starts, with
        // "CN\0Beijing" at 525367.
        Map<String, Integer> offsets = new LinkedHashMap<>();
        int end = recordStart + count * recordWidth;
        for (int i = 1; i < rangesAndContents.length; i += 2) {
            if (!offsets.containsKey(rangesAndContents[i])) {
                offsets.put(rangesAndContents[i], end);
                end += rangesAndContents[i].getBytes(UTF_8).length;
            }
        }

        ByteBuffer plain = ByteBuffer.allocate(end);
        plain.putInt(1024, count).putInt(1028, offsets.size());
        offsets.forEach((content, offset) -> plain.put(offset, content.getBytes(UTF_8)));
        int previousPrefix = -1;
        for (int i = 0; i < count; i++) {
            byte[] address = InetAddress.getByName(rangesAndContents[2 * i]).getAddress();
            String content = rangesAndContents[2 * i + 1];
            int pos = recordStart + i * recordWidth;
            // The offset address.length - addressWidth picks the last 2 bytes of an IPv4 address
            // or all 16 of an IPv6 one.
            plain.put(pos, address, address.length - addressWidth, addressWidth);
            plain.putInt(pos + addressWidth, offsets.get(content));
            ByteCodec.writeMedium(plain.array(), pos + addressWidth + 4, content.getBytes(UTF_8).length);
            if (!ipv6) {
                // The first two bytes as one number, 0 to 65535; 203.0.x.x gives 203 × 256 =
                // 51968.
                int prefix = (address[0] & 0xff) << 8 | address[1] & 0xff;
                if (prefix != previousPrefix) {
                    // The first int keeps the prefix's first record index and the int at +4 is
                    // rewritten per record, leaving the last; in ipv4Data prefix 203.0 gets 1 and
                    // 3, so records of one prefix must be adjacent.
                    plain.putInt(1032 + (prefix << 3), i);
                    previousPrefix = prefix;
                }
                plain.putInt(1032 + (prefix << 3) + 4, i);
            }
        }

        // The checksum covers the data with the meta block zeroed, as it still is here.
        meta.put("checksum", DigestUtils.md5Hex(plain.array()));
        byte[] metaBytes = meta.toJSONString().getBytes(UTF_8);
        // The length prefix takes 4 bytes, so meta JSON over 1020 bytes would run into the header
        // at 1024.
        plain.putInt(0, metaBytes.length).put(4, metaBytes);

        byte[] file = new byte[2048 + end];
        ThreadLocalRandom.current().nextBytes(file);
        Cipher rc4 = Cipher.getInstance("RC4");
        // The RC4 key is the 16 bytes at offset 714 of the random 2048-byte prefix; the encrypted
        // image then replaces the random bytes from 2048 on.
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(file, 714, 16, "RC4"));
        rc4.doFinal(plain.array(), 0, end, file, 2048);
        return file;
    }

    static FastGeoConf conf(Path dir, byte[] license, byte[] data) throws Exception {
        FastGeoConf conf = new FastGeoConf();
        // Each call creates new temp files, so confs never share paths, even for equal bytes.
        conf.setLicenseFilePath(Files.write(Files.createTempFile(dir, "license", ".lic"), license).toString());
        conf.setDataFilePath(Files.write(Files.createTempFile(dir, "data", ".dat"), data).toString());
        return conf;
    }
}
