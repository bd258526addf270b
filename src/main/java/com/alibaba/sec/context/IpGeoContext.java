/*
 * Carries what the loader produces over to the searcher: decrypted data, configuration, meta info,
 * license client and load timings. The client gets it from the loader, hands it to a searcher and
 * then calls releaseResources to drop the data reference.
 */
package com.alibaba.sec.context;

import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.domain.FastMetaInfo;
import com.alibaba.sec.domain.LoadCostMetrics;
import com.alibaba.sec.license.core.LicenseVerifier;

public final class IpGeoContext {
    public FastGeoConf geoConf;
    public FastMetaInfo metaInfo;
    public LicenseVerifier licenseClient;
    /**
     * Created with the context so timings can be recorded before any setter runs.
     */
    public LoadCostMetrics metric = new LoadCostMetrics();
    public byte[] data;

    /**
     * The getter and setter each clone, so a caller and the context never share one array.
     */
    public final byte[] getData() {
        return data.clone();
    }

    public final void setData(byte[] data) {
        this.data = data.clone();
    }

    public final FastMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public final void setMetaInfo(FastMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
    }

    public final LoadCostMetrics getMetric() {
        return metric;
    }

    private void setMetric(LoadCostMetrics metric) {
        this.metric = metric;
    }

    public final LicenseVerifier getLicenseClient() {
        return licenseClient;
    }

    public final void setLicenseClient(LicenseVerifier licenseClient) {
        this.licenseClient = licenseClient;
    }

    public final FastGeoConf getGeoConf() {
        return geoConf;
    }

    public final void setGeoConf(FastGeoConf geoConf) {
        this.geoConf = geoConf;
    }

    /**
     * Only the data reference is cleared; calling getData afterwards throws NullPointerException
     * from the clone.
     */
    public final void releaseResources() {
        if (this.data != null) {
            this.data = null;
        }
    }
}
