/*
 * FFT callback that writes the transform of x into out.
 */
package com.belletor.pttlib.utils.noise;

public interface Func2 {
	void fft(float[] x, float[] out);
}
