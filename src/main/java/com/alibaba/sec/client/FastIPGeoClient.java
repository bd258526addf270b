/*
 * Builds a searchable IP geolocation client from a configuration and caches one client per
 * data-and-license key. The constructor asks GeoDataLoader for a context holding decrypted data.
 * It then picks an IPv4 or IPv6 searcher from the license's data type, loads the context into that
 * searcher, drops the data buffers and reports timings. Lookups go straight to the searcher.
 * normalize strips whitespace from an address and is separate from search, so callers apply it
 * themselves.
 */
package com.alibaba.sec.client;

import com.alibaba.sec.client.geo.IpGeoDatabase;
import com.alibaba.sec.client.geo.Ipv6Searcher;
import com.alibaba.sec.context.IpGeoContext;
import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.domain.FastMetaInfo;
import com.alibaba.sec.domain.LoadCostMetrics;
import com.alibaba.sec.exception.FastIPGeoErrorCodeEnum;
import com.alibaba.sec.exception.FastIPGeoException;
import com.alibaba.sec.license.core.LicenseVerifier;
import com.alibaba.sec.license.enums.DataType;
import com.alibaba.sec.license.exception.LicenseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FastIPGeoClient {
    /**
     * Keyed by the data key followed by the license key. The synchronized wrapper serializes
     * single get and put calls, while the class lock in getSingleton guards the check-then-create
     * step.
     */
    private static final Map<String, FastIPGeoClient> instances = Collections.synchronizedMap(new HashMap<>(4));
    private final IpSearcher searcher;
    private final IpGeoContext context;
    private LicenseVerifier licenseClient;

    public static FastIPGeoClient getSingleton(FastGeoConf geoConf) throws Exception {
        String key = geoConf.calculateDataKey() + geoConf.calculateLicenseKey();
        // Double-checked: the outer read skips the lock once a client exists, and the inner
        // re-check stops two threads that both missed from each building a client, since
        // construction decrypts and loads the whole data set.
        if (instances.get(key) == null) {
            synchronized (FastIPGeoClient.class) {
                if (instances.get(key) == null) {
                    instances.putIfAbsent(key, new FastIPGeoClient(geoConf));
                }
            }
        }

        return instances.get(key);
    }

    /**
     * Order matters: the searcher can only be chosen once the context carries the license client,
     * and the context and configuration are released only after the searcher has loaded from them.
     */
    public FastIPGeoClient(FastGeoConf geoConf) throws Exception {
        long startTime = System.currentTimeMillis();
        this.context = GeoDataLoader.loadContext(geoConf);
        LoadCostMetrics metric = this.context.getMetric();
        // This span covers the license check, decryption, checksum and meta parsing, all done
        // inside loadContext.
        metric.decryptCost = metric.elapsedSince(startTime);
        this.searcher = this.createSearcher();
        startTime = System.currentTimeMillis();
        this.searcher.loadContext(this.context);
        metric.loadCost = metric.elapsedSince(startTime);
        this.context.releaseResources();
        geoConf.releaseResources();
        this.recordMetric();
    }

    private IpSearcher createSearcher() throws FastIPGeoException {
        // The loader has already required the data file's declared type to match this license
        // type, so the file and the searcher agree; any other type is rejected as invalid data.
        DataType dataType = this.context.getLicenseClient().getDataType();
        if (DataType.ipv4 == dataType) {
            return new IpGeoDatabase(this.context);
        } else if (DataType.ipv6 == dataType) {
            return new Ipv6Searcher(this.context);
        } else {
            throw new FastIPGeoException(FastIPGeoErrorCodeEnum.INVALID_DAT, String.format("invalid dataType, %s", dataType));
        }
    }

    public final String search(String ip) throws LicenseException, FastIPGeoException {
        return this.searcher.search(ip);
    }

    public static String normalize(String ip) {
        if (ip != null && ip.length() != 0) {
            String result;
            result = replaceAll(ip, " ", IP_REPLACEMENT_STRING);
            result = replaceAll(result, "\t", IP_REPLACEMENT_STRING);
            result = replaceAll(result, "\n", IP_REPLACEMENT_STRING);
            result = replaceAll(result, "\r", IP_REPLACEMENT_STRING);
            return result;
        } else {
            throw new IllegalArgumentException("ip should not be empty");
        }
    }

    /**
     * Returns text unchanged when the search string is absent; otherwise copies each segment
     * before a match, followed by the replacement, and moves past the match.
     */
    private static String replaceAll(String text, String searchString, String replacement) {
        int start = 0;
        int end = text.indexOf(searchString, start);
        if (end == INDEX_NOT_FOUND) {
            return text;
        } else {
            int replLength = searchString.length();
            // Capacity padding is the growth per match, clamped at zero and shifted left by 4 to
            // allow for 16 matches; with the empty replacement used here it is always 0.
            int increase = replacement.length() - replLength;
            increase = increase < 0 ? 0 : increase;
            increase <<= 4;

            StringBuilder buf;
            for (buf = new StringBuilder(text.length() + increase); end != INDEX_NOT_FOUND; end = text.indexOf(searchString, start)) {
                buf.append(text, start, end).append(replacement);
                start = end + replLength;
            }

            // Appends whatever follows the last match.
            buf.append(text.substring(start));
            return buf.toString();
        }
    }

    private static boolean isEmptyText(String str) {
        return str == null || str.length() == 0;
    }

    public final FastGeoConf getFastGeoConf() {
        return this.context.getGeoConf();
    }

    private void recordMetric() {
        this.context.getMetric().reportCosts();
    }

    public FastMetaInfo getMetaInfo() {
        return this.context.getMetaInfo();
    }

    /**
     * Same value String.indexOf returns when nothing is found.
     */
    public static final int INDEX_NOT_FOUND = -1;
    /**
     * Empty, so normalize deletes whitespace rather than substituting for it.
     */
    public static final String IP_REPLACEMENT_STRING = "";
}
