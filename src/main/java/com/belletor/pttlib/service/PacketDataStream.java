/*
 * Reads and writes the compact number format described below over one fixed byte array, with a
 * single offset for both directions. Writes stop at the array's end, and reads past the end return
 * 0. Either case clears a validity flag that nothing here sets again, not even rewind, so a caller
 * can check isValid once after a run of calls.
 */
package com.belletor.pttlib.service;

/**
 * A cursor over a voice packet. Numbers are varints: 0xxxxxxx (7 bits); 10xxxxxx +1 byte;
 * 110xxxxx +2 bytes; 1110xxxx +3 bytes; 0xF0 + 4-byte unsigned int; 0xF4 + 8-byte long;
 * 0xF8 + varint of ~v (negative); 0xFC | ~v for -1..-4. Big-endian.
 */
public class PacketDataStream {
    private final byte[] data;
    /**
     * Next byte to read or write; size() returns it, so after writing it is the encoded length.
     */
    private int offset;
    private boolean ok = true;

    public PacketDataStream(byte[] buffer) {
        data = buffer;
    }

    public int capacity() {
        return data.length;
    }

    public int size() {
        return offset;
    }

    public boolean isValid() {
        return ok;
    }

    public void rewind() {
        offset = 0;
    }

    public void skip(int n) {
        offset += n;
        // The offset stays past the end, so every later next() also fails and returns 0.
        if (offset > data.length) ok = false;
    }

    public int next() {
        if (offset < data.length) return data[offset++] & 0xFF;
        ok = false;
        return 0;
    }

    private void put(long v) {
        if (offset < data.length) data[offset++] = (byte) v;
        else ok = false;
    }

    public void append(byte[] d) {
        // All or nothing: a block that would not fit writes no bytes and leaves the offset where
        // it was.
        if (offset + d.length > data.length) {
            ok = false;
            return;
        }
        System.arraycopy(d, 0, data, offset, d.length);
        offset += d.length;
    }

    public boolean dataBlock(byte[] dst, int len) {
        if (offset + len > data.length || len > dst.length) {
            ok = false;
            return false;
        }
        System.arraycopy(data, offset, dst, 0, len);
        offset += len;
        return true;
    }

    public void writeLong(long v) {
        if (v < 0) {
            // ~v < 4 holds only for -1 to -4, which fit in the prefix byte itself: -3 has ~v = 2
            // and is written as 0xFE.
            if (~v < 4) {
                put(0xFC | ~v);
                return;
            }
            // Other negatives are a 0xF8 marker followed by ~v, which is then non-negative: -100
            // becomes 0xF8, 99.
            put(0xF8);
            v = ~v;
        }
        if (v < 0x80) {
            put(v);
        } else if (v < 0x4000) {
            // The top bits of v go into the prefix byte: 300 (0x12C) is written as 0x81, 0x2C.
            put(0x80 | (v >> 8));
            put(v);
        } else if (v < 0x200000) {
            put(0xC0 | (v >> 16));
            put(v >> 8);
            put(v);
        } else if (v < 0x10000000) {
            put(0xE0 | (v >> 24));
            put(v >> 16);
            put(v >> 8);
            put(v);
        } else if (v < 0x100000000L) {
            put(0xF0);
            for (int s = 24; s >= 0; s -= 8) put(v >> s);
        } else {
            put(0xF4);
            for (int s = 56; s >= 0; s -= 8) put(v >> s);
        }
    }

    public long readLong() {
        long v = next();
        if ((v & 0x80) == 0) return v;
        // Each test peels off one more leading 1 bit; 0x81, 0x2C gives (0x01 << 8) | 0x2C = 300.
        if ((v & 0x40) == 0) return (v & 0x3F) << 8 | next();
        if ((v & 0x20) == 0) return (v & 0x1F) << 16 | next() << 8 | next();
        if ((v & 0x10) == 0) return (v & 0x0F) << 24 | next() << 16 | next() << 8 | next();
        // Masking the low two bits folds 0xF0 to 0xF3 into one case, and so on, leaving only 0xFC
        // to 0xFF for default.
        switch ((int) v & 0xFC) {
            case 0xF0:
                return (long) next() << 24 | next() << 16 | next() << 8 | next();
            case 0xF4:
                long r = 0;
                for (int i = 0; i < 8; i++) r = r << 8 | next();
                return r;
            case 0xF8:
                // Reads the complemented value written after the 0xF8 marker and complements it
                // back.
                return ~readLong();
            default:
                return ~(v & 3);
        }
    }
}
