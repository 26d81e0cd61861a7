/*
 * FFT callback that also takes a config handle as a long.
 */
package com.belletor.pttlib.utils.noise;

public interface Func3 {
	void fft(float[] x, float[] out, long cfg);
}
