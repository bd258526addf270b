/*
 * Drives FastIPGeoClient end to end on licenses and databases built by TestData: each test opens a
 * client with getSingleton and compares search answers with JSON text. All but the first and last
 * test run inside behindLicenseCheck, which makes verifyAuthCode accept the test license for the
 * try block while the token methods stay real. Expected JSON lists the meta's stored properties in
 * order, each taking one NUL-separated value of the raw content.
 */
package com.alibaba.sec.client;

import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.license.enums.DataType;
import com.alibaba.sec.license.exception.LicenceErrorCodeEnum;
import com.alibaba.sec.license.exception.LicenseException;
import com.alibaba.sec.license.util.LicenseChecker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.file.Path;
import java.util.Arrays;

import static com.alibaba.sec.client.TestData.behindLicenseCheck;
import static com.alibaba.sec.client.TestData.conf;
import static com.alibaba.sec.client.TestData.data;
import static com.alibaba.sec.client.TestData.license;
import static com.alibaba.sec.client.TestData.meta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FastIPGeoClientTest {
    /**
     * Also used by LoadRulesTest; it is how the raw content "CN\0Hangzhou" reads under the stored
     * properties country and city.
     */
    static final String HANGZHOU = "{\"country\":\"CN\",\"city\":\"Hangzhou\"}";

    static byte[] ipv4Data() throws Exception {
        return data(meta("ipv4", "country", "city"), "1.2.255.255", "CN\0Hangzhou",
                "203.0.0.255", "CN\0Beijing", "203.0.127.255", "US\0Boston", "203.0.255.255", "JP\0Tokyo");
    }

    @Test
    void refusesEveryLicenseMadeHere(@TempDir Path dir) throws Exception {
        // No license built here carries the auth code behind LicenseChecker's digest, so even a
        // well-formed one fails, as a RuntimeException whose cause is a LicenseException with
        // LICENSE_INVALID.
        FastGeoConf wellFormed = conf(dir, license(DataType.ipv4, "-1"), ipv4Data());
        RuntimeException refused = assertThrows(RuntimeException.class, () -> FastIPGeoClient.getSingleton(wellFormed));
        assertEquals(LicenceErrorCodeEnum.LICENSE_INVALID,
                assertInstanceOf(LicenseException.class, refused.getCause()).getErrorCode());

        // Bytes that are no license at all fail as well; only the wrapper type is checked.
        FastGeoConf noLicense = conf(dir, "no license at all".getBytes(), ipv4Data());
        assertThrows(RuntimeException.class, () -> FastIPGeoClient.getSingleton(noLicense));
    }

    @Test
    void looksUpIpv4AddressesInTheirRanges(@TempDir Path dir) throws Exception {
        try (MockedStatic<LicenseChecker> checker = behindLicenseCheck()) {
            FastIPGeoClient client = FastIPGeoClient.getSingleton(conf(dir, license(DataType.ipv4, "-1"), ipv4Data()));
            // Each range is tried at its first and last address, the two edges that a search by
            // last address must place correctly.
            assertEquals(HANGZHOU, client.search("1.2.0.0"));
            assertEquals(HANGZHOU, client.search("1.2.255.255"));
            assertEquals("{\"country\":\"CN\",\"city\":\"Beijing\"}", client.search("203.0.0.0"));
            assertEquals("{\"country\":\"CN\",\"city\":\"Beijing\"}", client.search("203.0.0.255"));
            assertEquals("{\"country\":\"US\",\"city\":\"Boston\"}", client.search("203.0.1.0"));
            assertEquals("{\"country\":\"US\",\"city\":\"Boston\"}", client.search("203.0.127.255"));
            assertEquals("{\"country\":\"JP\",\"city\":\"Tokyo\"}", client.search("203.0.128.0"));
            assertEquals("{\"country\":\"JP\",\"city\":\"Tokyo\"}", client.search("203.0.255.255"));
        }
    }

    @Test
    void looksUpIpv6AddressesInTheirRanges(@TempDir Path dir) throws Exception {
        try (MockedStatic<LicenseChecker> checker = behindLicenseCheck()) {
            byte[] data = data(meta("ipv6", "country", "city"), "2001:db8::ffff", "CN\0Hangzhou",
                    "2001:db8::1:ffff", "US\0Boston", "2001:db8:ffff:ffff:ffff:ffff:ffff:ffff", "JP\0Tokyo");
            FastIPGeoClient client = FastIPGeoClient.getSingleton(conf(dir, license(DataType.ipv6, "-1"), data));
            assertEquals(HANGZHOU, client.search("2001:db8::"));
            // The full form parses to the same 16 bytes as 2001:db8::ffff, the first range's last
            // address.
            assertEquals(HANGZHOU, client.search("2001:0db8:0000:0000:0000:0000:0000:ffff"));
            assertEquals("{\"country\":\"US\",\"city\":\"Boston\"}", client.search("2001:db8::1:0"));
            assertEquals("{\"country\":\"US\",\"city\":\"Boston\"}", client.search("2001:db8:0:0:0:0:1:ffff"));
            assertEquals("{\"country\":\"JP\",\"city\":\"Tokyo\"}", client.search("2001:db8:1::"));
            // ffff::1 is above every last address, so the lower-bound search in Ipv6Searcher ends
            // on the final record.
            assertEquals("{\"country\":\"JP\",\"city\":\"Tokyo\"}", client.search("ffff::1"));
            // An IPv4 address parses to Inet4Address, which Ipv6Searcher refuses with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> client.search("1.2.3.4"));
        }
    }

    @Test
    void sharesOneClientPerDataAndLicenseWithItsMetaInfo(@TempDir Path dir) throws Exception {
        try (MockedStatic<LicenseChecker> checker = behindLicenseCheck()) {
            FastGeoConf conf = conf(dir, license(DataType.ipv4, "-1"), ipv4Data());
            FastIPGeoClient client = FastIPGeoClient.getSingleton(conf);
            // The collection between the two calls must not drop the cached client, since the
            // second call has to return the very same object.
            System.gc();
            assertSame(client, FastIPGeoClient.getSingleton(conf));
            assertEquals(TestData.VERSION, client.getMetaInfo().getVersion());
            assertEquals(Arrays.asList("country", "city"), client.getMetaInfo().getStoredProperties());
            // The client keeps the conf object it was made from, not a copy.
            assertSame(conf, client.getFastGeoConf());
        }
    }

    @Test
    void opensDatabasesFromByteArraysAndInputStreams() throws Exception {
        try (MockedStatic<LicenseChecker> checker = behindLicenseCheck()) {
            byte[] license = license(DataType.ipv4, "-1");
            byte[] data = ipv4Data();
            FastGeoConf bytes = new FastGeoConf();
            bytes.setLicenseBytes(license);
            bytes.setDataBytes(data);
            FastGeoConf sameBytes = new FastGeoConf();
            sameBytes.setLicenseBytes(license);
            sameBytes.setDataBytes(data);
            // Two confs given the same license and data arrays hash alike.
            assertEquals(bytes.hashCode(), sameBytes.hashCode());
            FastGeoConf streams = new FastGeoConf();
            streams.setLicenseInput(new ByteArrayInputStream(license));
            // A stream whose available() counts only its first part must still be read whole.
            streams.setDataInput(new SequenceInputStream(new ByteArrayInputStream(data, 0, 1000),
                    new ByteArrayInputStream(data, 1000, data.length - 1000)));
            assertEquals(HANGZHOU, FastIPGeoClient.getSingleton(bytes).search("1.2.3.4"));
            assertEquals(HANGZHOU, FastIPGeoClient.getSingleton(streams).search("1.2.3.4"));
        }
    }

    @Test
    void normalizeRemovesBlanksAndRefusesEmptyText() {
        // Spaces, tabs and line breaks are removed wherever they stand, even inside the address.
        assertEquals("1.2.3.4", FastIPGeoClient.normalize(" 1.2.\t3.4\r\n"));
        assertThrows(IllegalArgumentException.class, () -> FastIPGeoClient.normalize(""));
    }
}
