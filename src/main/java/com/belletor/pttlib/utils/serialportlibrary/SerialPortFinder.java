/*
 * Collects the entries of /dev whose names start with tty, returning an empty list when the
 * directory cannot be listed.
 */
package com.belletor.pttlib.utils.serialportlibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tty devices under /dev.
 */
public class SerialPortFinder {
	public List<File> getDevices() {
		List<File> devices = new ArrayList<>();
		File[] files = new File("/dev").listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith("tty"))
					devices.add(f);
			}
		}
		return devices;
	}
}
