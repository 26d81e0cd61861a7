/*
 * Receives a peak sample level for each reported mixed frame.
 */
package com.belletor.pttlib.audio;

public interface AudioOutputHost {
    public void newVolumeData(final short data);
}
