package com.belletor.pttlib.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Random;

public class NativeAudioTest {

    private static short[] sine(int amp, int frame) {
        short[] s = new short[160];
        for (int i = 0; i < 160; i++) s[i] = (short) (amp * Math.sin(2 * Math.PI * 440 * (frame * 160 + i) / 8000.0));
        return s;
    }

    private static int peak(short[] s) {
        int m = 0;
        for (short v : s) m = Math.max(m, Math.abs(v));
        return m;
    }

    @Test
    public void opusFrameRoundTripsAsAudibleVoice() {
        long enc = OpusAudio.opusEncoderCreate(8000, 1, OpusAudio.OPUS_APPLICATION_VOIP);
        OpusAudio.opusEncoderCtl(enc, OpusAudio.OPUS_SET_VBR_REQUEST, 0);
        OpusAudio.opusEncoderCtl(enc, OpusAudio.OPUS_SET_BITRATE_REQUEST, 12000);
        long dec = OpusAudio.opusDecoderCreate(8000, 1);
        float[] pcm = new float[160];
        for (int f = 0; f < 3; f++) {
            byte[] packet = new byte[30];
            assertEquals(30, OpusAudio.opusEncode(enc, sine(8000, f), 160, packet, packet.length));
            assertEquals(160, OpusAudio.opusDecodeFloat(dec, packet, packet.length, pcm, 160, 0));
        }
        float max = 0;
        for (float v : pcm) max = Math.max(max, Math.abs(v));
        assertTrue("decoded peak " + max, max > 0.1f);
        OpusAudio.opusEncoderDestroy(enc);
        OpusAudio.opusDecoderDestroy(dec);
    }

    @Test
    public void noiseIsSuppressedAndQuietVoiceRaised() {
        long ns = WebRtcAudio.WebRtcNsInit(8000);
        long agc = WebRtcAudio.WebRtcAgcInit(0, 255, 8000);
        Random r = new Random(1);
        short[] noise = new short[160], out = null, raised = new short[160];
        int level = 0;
        for (int f = 0; f < 50; f++) {
            for (int i = 0; i < 160; i++) noise[i] = (short) (r.nextGaussian() * 500);
            out = WebRtcAudio.WebRtcNsProcess(ns, noise);
            level = WebRtcAudio.WebRtcAgcFun(agc, level, sine(300, f), raised, 160);
        }
        assertEquals(160, out.length);
        assertTrue("noise peak " + peak(out), peak(out) < peak(noise) / 2);
        assertTrue("voice peak " + peak(raised), peak(raised) > 300);
        WebRtcAudio.WebRtcAgcFree(agc);
        WebRtcAudio.WebRtcNsFree(ns);
    }
}
