package com.belletor.pttlib.utils.serialportlibrary.listener;

import java.io.File;

public interface OnOpenSerialPortListener {
	void onSuccess(File device);
	void onFail(File device, Status status);

	enum Status {
		/** The device is missing or not readable and writable. */
		NO_ACCESS,
		OPEN_FAILED
	}
}
