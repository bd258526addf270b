/*
 * Holds where the license and the IP data come from: an InputStream, a byte array or a file path
 * for each, tried in that order. The key methods turn the winning source into an identity string,
 * and the data getters turn it into bytes. A stream is read to its end once, and a non-empty
 * result is cached in the byte field with the stream cleared, so later calls use the bytes.
 * releaseResources drops streams and arrays but keeps paths, so later reads fall back to the
 * files.
 */
package com.alibaba.sec.domain;

import com.alibaba.sec.codec.IpDataFormatter;
import com.alibaba.sec.config.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

/**
 * @description Client-side IP database loading configuration parameters
 */
public final class FastGeoConf {
    private Set<String> properties;
    private String licenseFilePath;
    private byte[] licenseBytes;
    private InputStream licenseInput;
    private String dataFilePath;
    private byte[] dataBytes;
    private InputStream dataInput;
    private boolean blockedIfRateLimited;
    /**
     * Written as a JVM-wide system property by filterEmptyValue, so it affects the whole process,
     * not only this instance.
     */
    public static final String IP_SDK_FILTER_EMPTY_PROPERTY_CONF_KEY = "ip.sdk.filter.empty.property";

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            FastGeoConf that = (FastGeoConf)o;
            if (!Objects.equals(this.properties, that.properties)) {
                return false;
            } else if (!Objects.equals(this.licenseFilePath, that.licenseFilePath)) {
                return false;
            } else if (!Arrays.equals(this.licenseBytes, that.licenseBytes)) {
                return false;
            } else if (!Objects.equals(this.licenseInput, that.licenseInput)) {
                return false;
            } else if (!Objects.equals(this.dataFilePath, that.dataFilePath)) {
                return false;
            } else if (!Arrays.equals(this.dataBytes, that.dataBytes)) {
                return false;
            } else {
                return Objects.equals(this.dataInput, that.dataInput);
            }
        } else {
            return false;
        }
    }

    public final void filterEmptyValue() {
        System.setProperty(IP_SDK_FILTER_EMPTY_PROPERTY_CONF_KEY, "true");
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode hashes array contents, so two configs with equal bytes in separate
        // arrays hash alike, matching equals.
        return Objects.hash(this.properties, this.licenseFilePath, this.licenseInput, Arrays.hashCode(this.licenseBytes), this.dataFilePath, this.dataInput, Arrays.hashCode(this.dataBytes));
    }

    /**
     * Precedence is stream, then bytes, then path. A stream gives its toString; bytes give their
     * MD5, so equal contents share a key; if all three are null the result is null. Once
     * getLicenseData has cached a stream's bytes, this key changes from the stream's text to the
     * MD5.
     */
    public final String calculateLicenseKey() {
        if (this.licenseInput != null) {
            return this.licenseInput.toString();
        } else {
            return this.licenseBytes != null ? IpDataFormatter.computeMd5(this.licenseBytes) : this.licenseFilePath;
        }
    }

    /**
     * Same precedence and results as calculateLicenseKey, applied to the data sources.
     */
    public final String calculateDataKey() {
        if (this.dataInput != null) {
            return this.dataInput.toString();
        } else {
            return this.dataBytes != null ? IpDataFormatter.computeMd5(this.dataBytes) : this.dataFilePath;
        }
    }

    /**
     * With no stream and no bytes the path is read on every call, and a null path makes Paths.get
     * throw NullPointerException. The cached array itself is returned, not a copy.
     */
    public final byte[] getLicenseData() throws IOException {
        if (this.licenseInput != null) {
            return this.loadLicenseBytes();
        } else {
            return this.licenseBytes != null ? this.licenseBytes : Files.readAllBytes(Paths.get(this.licenseFilePath));
        }
    }

    public final byte[] getDexData() throws IOException {
        if (this.dataInput != null) {
            return this.loadDataBytes();
        } else {
            return this.dataBytes != null ? this.dataBytes : Files.readAllBytes(Paths.get(this.dataFilePath));
        }
    }

    /**
     * Only a non-empty read replaces licenseBytes and clears the stream. If the read yields zero
     * bytes, the stream stays set and the existing licenseBytes, possibly null, is returned.
     */
    private byte[] loadLicenseBytes() throws IOException {
        if (this.licenseInput == null) {
            return this.licenseBytes;
        } else {
            byte[] licenseBytes = readInput(this.licenseInput);
            if (licenseBytes != null && licenseBytes.length != 0) {
                this.licenseBytes = licenseBytes;
                this.licenseInput = null;
            }

            return this.licenseBytes;
        }
    }

    /**
     * Mirrors loadLicenseBytes for the data stream and dataBytes.
     */
    private byte[] loadDataBytes() throws IOException {
        if (this.dataInput == null) {
            return this.dataBytes;
        } else {
            byte[] dataBytes = readInput(this.dataInput);
            if (dataBytes != null && dataBytes.length != 0) {
                this.dataBytes = dataBytes;
                this.dataInput = null;
            }

            return this.dataBytes;
        }
    }

    /**
     * available() only sizes the buffer's starting capacity; the full content comes from reading
     * until end of stream. A null stream gives null.
     */
    public static byte[] readInput(InputStream input) throws IOException {
        if (input == null) {
            return null;
        } else {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(input.available());
            fillBuffer(buf, input);
            return buf.toByteArray();
        }
    }

    private static void fillBuffer(ByteArrayOutputStream buf, InputStream in) throws IOException {
        // Copies in chunks of Constants.largeBufferSize bytes until read returns -1.
        byte[] input = new byte[Constants.largeBufferSize];

        int readBytes;
        while ((readBytes = in.read(input)) != -1) {
            buf.write(input, 0, readBytes);
        }

    }

    /**
     * File paths are kept, so a later getLicenseData or getDexData reads from disk, or throws if
     * the path is null.
     */
    public final void releaseResources() {
        if (this.dataInput != null) {
            this.dataInput = null;
        }

        if (this.dataBytes != null) {
            this.dataBytes = null;
        }

        if (this.licenseInput != null) {
            this.licenseInput = null;
        }

        if (this.licenseBytes != null) {
            this.licenseBytes = null;
        }

    }

    public final Set<String> getProperties() {
        return this.properties;
    }

    public final void setProperties(Set<String> properties) {
        this.properties = properties;
    }

    public final String getLicenseFilePath() {
        return this.licenseFilePath;
    }

    public final void setLicenseFilePath(String licenseFilePath) {
        this.licenseFilePath = licenseFilePath;
    }

    public final String getDataFilePath() {
        return this.dataFilePath;
    }

    public final void setDataFilePath(String dataFilePath) {
        this.dataFilePath = dataFilePath;
    }

    public final byte[] getLicenseBytes() {
        return this.licenseBytes;
    }

    public final void setLicenseBytes(byte[] licenseBytes) {
        // Stores a clone so later changes to the caller's array do not reach this config; a null
        // argument throws NullPointerException.
        this.licenseBytes = licenseBytes.clone();
    }

    public final InputStream getLicenseInput() {
        return this.licenseInput;
    }

    public final void setLicenseInput(InputStream licenseInput) {
        this.licenseInput = licenseInput;
    }

    public final byte[] getDataBytes() {
        return this.dataBytes;
    }

    public final void setDataBytes(byte[] dataBytes) {
        // Clones like setLicenseBytes, so a null argument also throws here.
        this.dataBytes = dataBytes.clone();
    }

    public final InputStream getDataInput() {
        return this.dataInput;
    }

    public final void setDataInput(InputStream dataInput) {
        this.dataInput = dataInput;
    }

    public final boolean isBlockedIfRateLimited() {
        return this.blockedIfRateLimited;
    }

    public final void setBlockedIfRateLimited(boolean blockedIfRateLimited) {
        this.blockedIfRateLimited = blockedIfRateLimited;
    }
}
