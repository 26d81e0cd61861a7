/*
 * Opens a device file for both reading and writing and reports the result to the open listener.
 * Input arrives on a daemon thread as a new copy of each chunk read. sendBytes writes through the
 * same file and echoes each successful write to onDataSent. closeSerialPort ends the polling loop
 * and closes both streams.
 */
package com.belletor.pttlib.utils.serialportlibrary;

import com.belletor.pttlib.utils.serialportlibrary.listener.OnOpenSerialPortListener;
import com.belletor.pttlib.utils.serialportlibrary.listener.OnSerialPortDataListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A serial port opened as a file. The line speed is set with stty; for a path that is not a tty
 * stty fails and the file is used as it is. A thread polls for input and hands it to the data
 * listener.
 */
public class SerialPortManager {
	private OnOpenSerialPortListener mOnOpenSerialPortListener;
	private OnSerialPortDataListener mOnSerialPortDataListener;
	private FileInputStream mInput;
	private FileOutputStream mOutput;
	/**
	 * Cleared by closeSerialPort; volatile so the reader thread sees the change and leaves its
	 * loop.
	 */
	private volatile boolean mReading;

	public SerialPortManager setOnOpenSerialPortListener(OnOpenSerialPortListener listener) {
		mOnOpenSerialPortListener = listener;
		return this;
	}

	public SerialPortManager setOnSerialPortDataListener(OnSerialPortDataListener listener) {
		mOnSerialPortDataListener = listener;
		return this;
	}

	public boolean openSerialPort(File device, int baudRate) {
		if (!device.canRead() || !device.canWrite()) {
			fail(device, OnOpenSerialPortListener.Status.NO_ACCESS);
			return false;
		}
		try {
			// waitFor lets the settings apply before the streams open; stty's exit code is
			// ignored.
			new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudRate), "raw", "-echo")
					.redirectErrorStream(true).start().waitFor();
			mInput = new FileInputStream(device);
			mOutput = new FileOutputStream(device);
		} catch (IOException | InterruptedException e) {
			fail(device, OnOpenSerialPortListener.Status.OPEN_FAILED);
			return false;
		}
		mReading = true;
		// The loop holds this stream rather than the field, so closeSerialPort setting mInput to
		// null does not reach it.
		final FileInputStream input = mInput;
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[1024];
				try {
					while (mReading) {
						// Checking available() keeps read from blocking, so a cleared flag is
						// noticed within about 10 ms.
						if (input.available() > 0) {
							int n = input.read(buf);
							// Only the n bytes just read are copied, because buf is reused for
							// every read.
							if (n > 0 && mOnSerialPortDataListener != null)
								mOnSerialPortDataListener.onDataReceived(Arrays.copyOf(buf, n));
						} else {
							Thread.sleep(10);
						}
					}
				} catch (IOException | InterruptedException ignored) {
				}
			}
		}, "serial-port-reader");
		// Daemon, so an open port does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
		if (mOnOpenSerialPortListener != null)
			mOnOpenSerialPortListener.onSuccess(device);
		return true;
	}

	public void closeSerialPort() {
		// Cleared before the streams close so the reader stops at its next check.
		mReading = false;
		try {
			if (mInput != null)
				mInput.close();
			if (mOutput != null)
				mOutput.close();
		} catch (IOException ignored) {
		}
		mInput = null;
		mOutput = null;
	}

	public boolean sendBytes(byte[] bytes) {
		if (mOutput == null)
			return false;
		try {
			mOutput.write(bytes);
		} catch (IOException e) {
			return false;
		}
		// onDataSent is reached only after the write succeeded.
		if (mOnSerialPortDataListener != null)
			mOnSerialPortDataListener.onDataSent(bytes);
		return true;
	}

	private void fail(File device, OnOpenSerialPortListener.Status status) {
		if (mOnOpenSerialPortListener != null)
			mOnOpenSerialPortListener.onFail(device, status);
	}
}
