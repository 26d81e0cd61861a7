/*
 * Builds FFT wrappers around NoiseNativeBridge calls: real() or imaginary() picks the transform
 * kind, and then threadSafe() or optimized() picks the wrapper. The thread-safe form gets only an
 * fft function and an output allocator. The optimized form also gets functions that create and
 * dispose a native config handle held as a long, and its fft is passed that handle. PhoneModelCtl
 * uses real().optimized() with size 640.
 */
package com.belletor.pttlib.utils.noise;

public class Noise {
	
	public static class ImplBuilder {
		private boolean real;

		/**
		 * Private, so builders come only from real() and imaginary().
		 */
		private ImplBuilder(boolean real) {
			this.real = real;
		}

		public NoiseThreadSafe threadSafe() {
			if(real)
				return new NoiseThreadSafe(
					new Func2() {
						@Override
						public void fft(float[] x, float[] out) {
							NoiseNativeBridge.realThreadSafe(x, out);
						}
					},
					new FuncO1<float[], Integer>() {
						@Override
						public float[] call(Integer N) {
							// Real transforms get N + 2 floats, for example 642 for N = 640, room
							// for N/2 + 1 real/imaginary pairs; imaginary ones get N.
							return new float[N + 2];
						}
					}
				);
			else return new NoiseThreadSafe(
				new Func2() {
					@Override
					public void fft(float[] x, float[] out) {
						NoiseNativeBridge.imaginaryThreadSafe(x, out);
					}
				},
				new FuncO1<float[], Integer>() {
					@Override
					public float[] call(Integer N) {
						return new float[N];
					}
				}
			);
		}

		public NoiseOptimized optimized() {
			if(real)
				return new NoiseOptimized(
					new Func3() {
						@Override
						public void fft(float[] x, float[] out, long cfg) {
							NoiseNativeBridge.realOptimized(x, out, cfg);
						}
					},
					new FuncO1<Long, Integer>() {
						@Override
						public Long call(Integer N) {
							return NoiseNativeBridge.realOptimizedCfg(N);
						}
					},
					new FuncO1<float[], Integer>() {
						@Override
						public float[] call(Integer N) {
							return new float[N + 2];
						}
					},
					new Func1<Long>() {
						@Override
						public void call(Long cfg) {
							// Frees a handle made by realOptimizedCfg.
							NoiseNativeBridge.realOptimizedCfgDispose(cfg);
						}
					}
				);
			else return new NoiseOptimized(
				new Func3() {
					@Override
					public void fft(float[] x, float[] out, long cfg) {
						NoiseNativeBridge.imaginaryOptimized(x, out, cfg);
					}
				},
				new FuncO1<Long, Integer>() {
					@Override
					public Long call(Integer N) {
						return NoiseNativeBridge.imaginaryOptimizedCfg(N);
					}
				},
				new FuncO1<float[], Integer>() {
					@Override
					public float[] call(Integer N) {
						return new float[N];
					}
				},
				new Func1<Long>() {
					@Override
					public void call(Long cfg) {
						NoiseNativeBridge.imaginaryOptimizedCfgDispose(cfg);
					}
				}
			);
		}
	}

	public static ImplBuilder real() {
		return new ImplBuilder(true);
	}

	public static ImplBuilder imaginary() {
		return new ImplBuilder(false);
	}
}
