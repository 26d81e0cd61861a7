/*
 * Receives bytes read from and written to an open serial port.
 */
package com.belletor.pttlib.utils.serialportlibrary.listener;

public interface OnSerialPortDataListener {
	void onDataReceived(byte[] bytes);
	void onDataSent(byte[] bytes);
}
