package com.belletor.pttlib.audio;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test shadow for the speaker: 16-bit PCM written as shorts goes on as little-endian bytes through
 * ShadowAudioTrack, whose audio data listeners (addAudioDataListener) then hear it.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		ByteBuffer b = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(data, offset, size);
		int n = native_write_byte(b.array(), 0, size * 2, format, blocking);
		return n < 0 ? n : n / 2;
	}
}
