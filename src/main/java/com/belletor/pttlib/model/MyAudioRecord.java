/*
 * Collects recorded audio bytes in one fixed buffer. appendData writes each chunk after the
 * current end, clear resets only the length so the buffer is reused, and clone copies the filled
 * part into a new instance.
 */
package com.belletor.pttlib.model;

//录音时接收音频数据
public class MyAudioRecord {
    public byte[] buffer;
    public int realLength;

    public MyAudioRecord() {
        realLength = 0;
        // 15 times 18000 gives 270000 bytes.
        buffer = new byte[15*18000];// 15s * 18KB/s
    }

    public void clear() {
        realLength = 0;
    }

    public void appendData(byte[] data, int len) {
        // The write starts at offset realLength, so chunks land back to back.
        System.arraycopy(data, 0, buffer, realLength, len);
        realLength += len;
    }

    public boolean isCleared() {
        return (0 == realLength);
    }

    @Override
    public MyAudioRecord clone() {
        MyAudioRecord mar = new MyAudioRecord();
        if (realLength>mar.buffer.length) return null;//buffer size not enough
        mar.realLength = realLength;
        if (realLength<=mar.buffer.length) System.arraycopy(buffer, 0, mar.buffer, 0, realLength);
        return mar;
    }
}
