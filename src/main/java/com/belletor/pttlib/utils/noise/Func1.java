/*
 * Callback that takes one value and returns nothing.
 */
package com.belletor.pttlib.utils.noise;

public interface Func1<T> {
	void call(T t);
}
