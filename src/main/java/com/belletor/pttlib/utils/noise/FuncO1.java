package com.belletor.pttlib.utils.noise;

/**
 * R is the result, T the argument.
 */
public interface FuncO1<R, T> {
	R call(T t);
}
