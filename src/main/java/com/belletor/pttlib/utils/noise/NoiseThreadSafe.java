package com.belletor.pttlib.utils.noise;

/**
 * An FFT that builds its native config on every call; Noise.threadSafe() builds it.
 */
public class NoiseThreadSafe {
	private final Func2 fft;
	private final FuncO1<float[], Integer> outAlloc;

	NoiseThreadSafe(Func2 fft, FuncO1<float[], Integer> outAlloc) {
		this.fft = fft;
		this.outAlloc = outAlloc;
	}
}
