/*
 * Static bridge to the functions of the native Busy library, which the static initializer loads
 * before any of them can run.
 */
package com.belletor.pttlib.jni;

public class Busy {
    static {
        System.loadLibrary("Busy");
    }

    public static native int Openbusy();
    public static native int Ath(byte[] addr);
    public static native int Setdelay(int delay, int len);
    public static native int Writebusy(int nOn);
    public static native int Closebusy();
}
