package com.belletor.pttlib.utils;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Encoded frames for the handmic, written on the network thread. Every AudioUser's fifo feeds the one queue of the one
 * hand microphone, which the service empties. When full the oldest frame is dropped.
 */
public class Fifo {
    private static final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(50);

    public void put_fifo(byte[] frame) {
        synchronized (frames) {
            if (!frames.offer(frame)) {
                frames.poll();
                frames.offer(frame);
            }
        }
    }

    /** The oldest queued frame, or null when none is queued. */
    public static byte[] get_fifo() {
        return frames.poll();
    }
}
