package com.belletor.pttlib.utils;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Encoded frames for the handmic, written on the network thread. When full the oldest frame is dropped.
 */
public class Fifo {
    private final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(50);

    public synchronized void put_fifo(byte[] frame) {
        if (!frames.offer(frame)) {
            frames.poll();
            frames.offer(frame);
        }
    }
}
