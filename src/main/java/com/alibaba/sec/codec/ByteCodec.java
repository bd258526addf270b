/*
 * Big-endian helpers for reading and writing unsigned values in byte arrays.
 */
package com.alibaba.sec.codec;

public final class ByteCodec {
    /**
     * Narrowing the unsigned 32-bit value means values of 2^31 and above come back negative.
     */
    public static int readInt(byte[] data, int offset) {
        return (int) readLong(data, offset);
    }

    // Reads four big-endian bytes as an unsigned value.
    public static long readLong(byte[] data, int offset) {
        return (long) (data[offset++] << 24) & 0xff000000L | readMedium(data, offset);
    }

    /**
     * Each byte is masked so sign extension cannot leak; FF 00 01 reads as 16711681.
     */
    public static int readMedium(byte[] data, int offset) {
        return (data[offset++] << 16) & 0xff0000 | (data[offset++] << 8) & 0xff00 | data[offset] & 0xff;
    }

    /**
     * Writes only the low 24 bits; higher bits are dropped.
     */
    public static void writeMedium(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset] = (byte) value;
    }
}
