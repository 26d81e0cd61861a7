package com.belletor.pttlib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketDataStreamTest {

    @Test
    public void varintFormsRoundTripWithTheirSizes() {
        long[] values = {0x7F, 0x3FFF, 0x1FFFFF, 0xFFFFFFF, 0xFFFFFFFFL, 0x123456789AL, -3, -1000, Long.MIN_VALUE};
        int[] sizes = {1, 2, 3, 4, 5, 9, 1, 3, 10};
        byte[] buf = new byte[64];
        PacketDataStream out = new PacketDataStream(buf);
        for (int i = 0; i < values.length; i++) {
            int before = out.size();
            out.writeLong(values[i]);
            assertEquals("size of " + values[i], sizes[i], out.size() - before);
        }
        assertArrayEquals(new byte[]{(byte) 0xBF, (byte) 0xFF}, new byte[]{buf[1], buf[2]});
        PacketDataStream in = new PacketDataStream(buf);
        for (long v : values) assertEquals(v, in.readLong());
        assertTrue(in.isValid());
        byte[] block = new byte[64];
        assertFalse(in.dataBlock(block, 64));
        assertFalse(in.isValid());
    }
}
