package com.belletor.pttlib.jni;

/**
 * Noise suppression and automatic gain control on 16-bit mono frames (library "WebRtcAudio").
 */
public class WebRtcAudio {
    static {
        System.loadLibrary("WebRtcAudio");
    }

    /** Returns a noise-suppression handle, 0 on failure. */
    public static native long WebRtcNsInit(int sampleRate);

    /** Returns the denoised copy of the frame. */
    public static native short[] WebRtcNsProcess(long ns, short[] in);

    public static native void WebRtcNsFree(long ns);

    /** Returns an AGC handle whose mic level runs from minLevel to maxLevel, 0 on failure. */
    public static native long WebRtcAgcInit(int minLevel, int maxLevel, int sampleRate);

    /** Writes the gain-controlled frame to out and returns the mic level to pass in next time. */
    public static native int WebRtcAgcFun(long agc, int micLevelIn, short[] in, short[] out, int samples);

    public static native void WebRtcAgcFree(long agc);
}
