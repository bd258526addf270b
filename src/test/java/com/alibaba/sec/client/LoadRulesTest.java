/*
 * Checks what getSingleton refuses while loading and how a loaded client shapes and limits its
 * answers, on TestData databases under behindLicenseCheck. A bad checksum or a data type other
 * than the license's fails with FastIPGeoException, an SDK version outside the meta's bounds with
 * LicenseException. Answers follow the conf's chosen properties and empty-value filter,
 * coordinates carry a mark, and the license's rate limit either refuses a look-up or makes it
 * wait.
 */
package com.alibaba.sec.client;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.exception.FastIPGeoErrorCodeEnum;
import com.alibaba.sec.exception.FastIPGeoException;
import com.alibaba.sec.license.enums.DataType;
import com.alibaba.sec.license.exception.LicenceErrorCodeEnum;
import com.alibaba.sec.license.exception.LicenseException;
import com.alibaba.sec.license.util.LicenseChecker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

import java.nio.file.Path;
import java.util.Set;

import static com.alibaba.sec.client.FastIPGeoClientTest.HANGZHOU;
import static com.alibaba.sec.client.TestData.behindLicenseCheck;
import static com.alibaba.sec.client.TestData.conf;
import static com.alibaba.sec.client.TestData.data;
import static com.alibaba.sec.client.TestData.license;
import static com.alibaba.sec.client.TestData.meta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LoadRulesTest {

    @Test
    void loadRefusesBadChecksumTypeAndSdkVersions(@TempDir Path dir) throws Exception {
        try (MockedStatic<LicenseChecker> checker = behindLicenseCheck()) {
            byte[] license = license(DataType.ipv4, "-1");
            byte[] corrupt = FastIPGeoClientTest.ipv4Data();
            // RC4 is a stream cipher, so flipping the low bit of the last file byte flips one
            // content byte after decryption and the MD5 checksum no longer matches.
            corrupt[corrupt.length - 1] ^= 1;
            assertEquals(FastIPGeoErrorCodeEnum.INVALID_DAT, assertThrows(FastIPGeoException.class,
                    () -> FastIPGeoClient.getSingleton(conf(dir, license, corrupt))).getErrorCode());
            // The meta says ipv6 while the license says ipv4; the record is in IPv4 layout because
            // its first address has no colon.
            byte[] ipv6Meta = data(meta("ipv6", "country", "city"), "1.2.255.255", "CN\0Hangzhou");
            assertEquals(FastIPGeoErrorCodeEnum.NOT_MATCH, assertThrows(FastIPGeoException.class,
                    () -> FastIPGeoClient.getSingleton(conf(dir, license, ipv6Meta))).getErrorCode());

            // A maximum of 1.0.3 and a minimum of 9.0.0 each leave out the running SDK, while the
            // maximum "2" below lets it in.
            String[][] refusedVersions = {{"sdkMaxVersion", "1.0.3"}, {"sdkMinVersion", "9.0.0"}};
            for (String[] version : refusedVersions) {
                byte[] data = data(withVersion(version[0], version[1]), "1.2.255.255", "CN\0Hangzhou");
                assertEquals(LicenceErrorCodeEnum.VERSION_NOT_COMPATIBLE, assertThrows(LicenseException.class,
                        () -> FastIPGeoClient.getSingleton(conf(dir, license, data))).getErrorCode());
            }
            byte[] compatible = data(withVersion("sdkMaxVersion", "2"), "1.2.255.255", "CN\0Hangzhou");
            assertEquals(HANGZHOU, FastIPGeoClient.getSingleton(conf(dir, license, compatible)).search("1.2.3.4"));
        }
    }

    private static JSONObject withVersion(String key, String version) {
        JSONObject meta = meta("ipv4", "country", "city");
        meta.put(key, version);
        return meta;
    }

    @Test
    void propertiesAreChosenFilteredAndCoordinatesMarked(@TempDir Path dir) throws Exception {
        try (MockedStatic<LicenseChecker> checker = behindLicenseCheck()) {
            byte[] license = license(DataType.ipv4, "-1");
            // Four NUL-separated values: CN, an empty city, longitude 120.1234567 and latitude
            // 30.2741234_2; in the answer 120.1234567 keeps four decimals, 120.1234, then gains
            // "2", VERSION's character at index 2, and "cd", the pair at index 2 of LICENSE_ID,
            // while the latitude loses its "_2".
            byte[] data = data(meta("ipv4", "country", "city", "longitude", "latitude"),
                    "1.2.255.255", "CN\0\0" + "120.1234567\0" + "30.2741234_2");

            FastGeoConf subset = conf(dir, license, data);
            // Only country is asked for, so the other three stored values are left out.
            subset.setProperties(Set.of("country"));
            assertEquals("{\"country\":\"CN\"}", FastIPGeoClient.getSingleton(subset).search("1.2.3.4"));

            // The mark is the version's character and the license id's pair at the stored order, 2.
            assertEquals("{\"country\":\"CN\",\"city\":\"\",\"longitude\":\"120.12342cd\",\"latitude\":\"30.27412cd\"}",
                    FastIPGeoClient.getSingleton(conf(dir, license, data)).search("1.2.3.4"));

            FastGeoConf filtered = conf(dir, license, data);
            // Clearing the system property under IP_SDK_FILTER_EMPTY_PROPERTY_CONF_KEY in the
            // finally block undoes filterEmptyValue, so the setting does not outlive this test.
            filtered.filterEmptyValue();
            try {
                // Only the empty city is dropped; the other keys keep their stored order.
                assertEquals("{\"country\":\"CN\",\"longitude\":\"120.12342cd\",\"latitude\":\"30.27412cd\"}",
                        FastIPGeoClient.getSingleton(filtered).search("1.2.3.4"));
            } finally {
                System.clearProperty(FastGeoConf.IP_SDK_FILTER_EMPTY_PROPERTY_CONF_KEY);
            }
        }
    }

    @Test
    void rateLimitRefusesOrWaits(@TempDir Path dir) throws Exception {
        try (MockedStatic<LicenseChecker> checker = behindLicenseCheck()) {
            byte[] data = FastIPGeoClientTest.ipv4Data();
            // A rate limit of "1" allows about one look-up per second; "-1" elsewhere means none.
            FastIPGeoClient limited = FastIPGeoClient.getSingleton(conf(dir, license(DataType.ipv4, "1"), data));
            // One stored permit may have built up since the limiter was made, so the third look-up at once is
            // refused at the latest.
            LicenseException refused = assertThrows(LicenseException.class, () -> {
                for (int i = 0; i < 3; i++) {
                    limited.search("1.2.3.4");
                }
            });
            assertEquals(LicenceErrorCodeEnum.LICENSE_ERR_RATELIMIT, refused.getErrorCode());

            // license() makes a new RSA key pair on each call, so this license differs in bytes
            // from the one above.
            FastGeoConf blocking = conf(dir, license(DataType.ipv4, "1"), data);
            // Blocking makes search wait for a permit rather than throw, so all three look-ups
            // succeed after short waits.
            blocking.setBlockedIfRateLimited(true);
            FastIPGeoClient waiting = FastIPGeoClient.getSingleton(blocking);
            for (int i = 0; i < 3; i++) {
                assertEquals(HANGZHOU, waiting.search("1.2.3.4"));
            }
        }
    }
}
