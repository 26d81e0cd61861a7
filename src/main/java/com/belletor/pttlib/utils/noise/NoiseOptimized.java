package com.belletor.pttlib.utils.noise;

/**
 * An FFT of a fixed size whose native config is made once by init.
 */
public class NoiseOptimized {
	private final Func3 fft;
	private final FuncO1<Long, Integer> cfgAlloc;
	private final FuncO1<float[], Integer> outAlloc;
	private final Func1<Long> cfgDispose;
	private Long cfg;
	private int n;
	private float[] out;

	NoiseOptimized(Func3 fft, FuncO1<Long, Integer> cfgAlloc, FuncO1<float[], Integer> outAlloc, Func1<Long> cfgDispose) {
		this.fft = fft;
		this.cfgAlloc = cfgAlloc;
		this.outAlloc = outAlloc;
		this.cfgDispose = cfgDispose;
	}

	/**
	 * Makes the config for n input floats, dropping an earlier one. With reuseOutput every fft call
	 * returns the same array; otherwise each call gets a new one.
	 */
	public NoiseOptimized init(int n, boolean reuseOutput) {
		if (cfg != null)
			cfgDispose.call(cfg);
		this.n = n;
		cfg = cfgAlloc.call(n);
		out = reuseOutput ? outAlloc.call(n) : null;
		return this;
	}

	public float[] fft(float[] in) {
		float[] res = out != null ? out : outAlloc.call(n);
		fft.fft(in, res, cfg);
		return res;
	}
}
