/*
 * Turns a configuration into a ready IpGeoContext. It checks the license token, decrypts the data
 * file, reads a JSON meta block from its front, then checks the data type, the MD5 checksum and
 * the SDK version range before settling which properties to load. Each failed check throws
 * LicenseException or FastIPGeoException, so a context is returned only when all of them pass.
 */
package com.alibaba.sec.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sec.codec.ByteCodec;
import com.alibaba.sec.codec.DataDecryptor;
import com.alibaba.sec.codec.IpDataFormatter;
import com.alibaba.sec.config.Constants;
import com.alibaba.sec.context.IpGeoContext;
import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.domain.FastMetaInfo;
import com.alibaba.sec.exception.FastIPGeoErrorCodeEnum;
import com.alibaba.sec.exception.FastIPGeoException;
import com.alibaba.sec.license.core.LicenseVerifier;
import com.alibaba.sec.license.exception.LicenceErrorCodeEnum;
import com.alibaba.sec.license.exception.LicenseException;
import com.alibaba.sec.license.util.LicenseChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class GeoDataLoader {
    static IpGeoContext loadContext(FastGeoConf geoConf) throws LicenseException, FastIPGeoException, IOException {
        LicenseVerifier licenseClient = LicenseVerifier.getInstance(geoConf.calculateLicenseKey(), geoConf.getLicenseData());

        if (!LicenseChecker.isTokenValid(licenseClient.resolveToken())) {
            throw new LicenseException(LicenceErrorCodeEnum.LICENSE_INVALID);
        } else {
            byte[] data;
            try {
                data = DataDecryptor.decrypt(geoConf.getDexData());
            } catch (Exception e) {
                // Any decryption failure, such as a file shorter than the header, is reported as
                // invalid data carrying the cause's text.
                throw new FastIPGeoException(FastIPGeoErrorCodeEnum.INVALID_DAT, e.toString());
            }

            // The decrypted data starts with a length-prefixed JSON meta block.
            int metaLength = (int) ByteCodec.readLong(data, 0);
            // Layout: four big-endian length bytes, then that many bytes of UTF-8 JSON. For
            // example, the prefix 00 00 01 2C means a 300-byte meta block at offsets 4 to 303.
            String metaText = new String(Arrays.copyOfRange(data, 4, 4 + metaLength), Constants.utf8Charset);
            JSONObject jsonObject = JSON.parseObject(metaText);
            String version = jsonObject.getString("version");
            List<String> storedPropertiesList = jsonObject.getJSONArray("storedProperties").toJavaList(String.class);
            String dataTypeText = jsonObject.getString("dataType");
            if (!dataTypeText.equals(licenseClient.getDataType().name())) {
                throw new FastIPGeoException(FastIPGeoErrorCodeEnum.NOT_MATCH);
            }

            // The prefix is zeroed in place rather than cut off, so offsets into the buffer stay
            // unchanged and the stored checksum can only match a hash of this zeroed layout.
            Arrays.fill(data, 0, 4 + metaLength, (byte) 0);
            String md5 = IpDataFormatter.computeMd5(data);
            // A missing checksum field never equals the computed hash, so it also fails as invalid
            // data.
            if (!Objects.isNull(md5) && md5.equals(jsonObject.getString("checksum"))) {
                String sdkMaxVersion = jsonObject.getString("sdkMaxVersion");
                String sdkMinVersion = jsonObject.getString("sdkMinVersion");
                int currentVersion = parseVersion(Constants.version);
                // The running SDK must fall inside the optional sdkMinVersion to sdkMaxVersion
                // range, compared as packed numbers; an absent bound is not checked.
                if (sdkMaxVersion != null && parseVersion(sdkMaxVersion) < currentVersion) {
                    throw new LicenseException(LicenceErrorCodeEnum.VERSION_NOT_COMPATIBLE);
                } else if (sdkMinVersion != null && parseVersion(sdkMinVersion) > currentVersion) {
                    throw new LicenseException(LicenceErrorCodeEnum.VERSION_NOT_COMPATIBLE);
                } else {
                    Set<String> loadedProperties = geoConf.getProperties();
                    Set<String> storedPropertiesSet = new HashSet<>(storedPropertiesList);
                    // Requested properties are narrowed to those the file stores, and a null or
                    // empty request means all stored ones; the result is written back into the
                    // configuration.
                    if (!Objects.isNull(loadedProperties) && !loadedProperties.isEmpty()) {
                        // Copied first so retainAll does not alter the set the configuration
                        // returned.
                        loadedProperties = new HashSet<>(loadedProperties);
                        loadedProperties.retainAll(storedPropertiesSet);
                    } else {
                        loadedProperties = storedPropertiesSet;
                    }

                    geoConf.setProperties(loadedProperties);
                    FastMetaInfo metaInfo = new FastMetaInfo();
                    metaInfo.setStoredProperties(storedPropertiesList);
                    metaInfo.setVersion(version);
                    IpGeoContext ipGeoContext = new IpGeoContext();
                    ipGeoContext.setData(data);
                    ipGeoContext.setGeoConf(geoConf);
                    ipGeoContext.setLicenseClient(licenseClient);
                    ipGeoContext.setMetaInfo(metaInfo);
                    return ipGeoContext;
                }
            } else {
                throw new FastIPGeoException(FastIPGeoErrorCodeEnum.INVALID_DAT, "checksum failed");
            }
        }
    }

    // Packs up to four dotted fragments into one comparable number, two decimal digits each.
    private static int parseVersion(String version) {
        // Example: "1.0.4" pads to fragments 1, 0, 4, 0 and packs as ((1*100+0)*100+4)*100+0 =
        // 1000400; a null version counts as 0.
        if (version == null) {
            return 0;
        } else {
            String[] splits = version.split("\\.");
            List<String> fragments = new ArrayList<>(Arrays.asList(splits));
            while (fragments.size() < 4) {
                fragments.add("0");
            }

            int value = 0;

            for (int i = 0; i < fragments.size(); ++i) {
                value *= 100;
                value += parseVersionFragment(fragments.get(i));
            }

            return value;
        }
    }

    /**
     * Plain integers parse directly; otherwise only the leading digits are kept, so "4-beta" gives
     * 4. A fragment with no leading digit makes the second parseInt throw NumberFormatException.
     */
    private static int parseVersionFragment(String fragment) {
        try {
            return Integer.parseInt(fragment);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < fragment.length() && Character.isDigit(fragment.charAt(i)); ++i) {
                sb.append(fragment.charAt(i));
            }

            return Integer.parseInt(sb.toString());
        }
    }
}
