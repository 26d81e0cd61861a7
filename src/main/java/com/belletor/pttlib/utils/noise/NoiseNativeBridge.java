package com.belletor.pttlib.utils.noise;

/**
 * FFT natives in libNoiseNative (stubs/native/NoiseNative.c). A config handle is made for n input floats.
 */
class NoiseNativeBridge {
	static {
		System.loadLibrary("NoiseNative");
	}

	static native void realThreadSafe(float[] x, float[] out);
	static native void imaginaryThreadSafe(float[] x, float[] out);
	static native long realOptimizedCfg(int n);
	static native long imaginaryOptimizedCfg(int n);
	static native void realOptimized(float[] x, float[] out, long cfg);
	static native void imaginaryOptimized(float[] x, float[] out, long cfg);
	static native void realOptimizedCfgDispose(long cfg);
	static native void imaginaryOptimizedCfgDispose(long cfg);
}
