package com.belletor.pttlib.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass
public class OpusAudio {
    static {
        // Loaded on first use of this class; every native method below depends on it.
        System.loadLibrary("NativeAudio");
    }

    /**
     * Success code; the native calls below report errors as negative values.
     */
    public static final int OPUS_OK = 0;

    /**
     * Encoder application mode for voice, passed to the encoder create function.
     */
    public static final int OPUS_APPLICATION_VOIP = 2048;
    /** Encoder application mode for lowest achievable latency. */
    public static final int OPUS_APPLICATION_RESTRICTED_LOWDELAY = 2051;

    /**
     * HawtJNI maps this as a C struct typedef, so field names, order and types must match the
     * native declaration.
     */
    @JniClass(flags = {ClassFlag.STRUCT, ClassFlag.TYPEDEF})
    public static class JitterBufferPacket {
        public byte[] data;
        public int len;
        public int timestamp;
        public int span;
        public short sequence;
        public int user_data;
    }

    /**
     * Sets the encoder bitrate in bits per second.
     */
    public static final int OPUS_SET_BITRATE_REQUEST = 4002;
    /**
     * Enables or disables variable bitrate (VBR) in the encoder.
     */
    public static final int OPUS_SET_VBR_REQUEST = 4006;

    /**
     * Sets the encoder's complexity to a value between 0 and 10, inclusive.
     * <p>10 is the highest setting. 0 is the lowest. </p>
     */
    public static final int OPUS_SET_COMPLEXITY = 4010;

    /**
     * Gets the number of channels from an Opus packet.
     * @param data [IN] Opus packet.
     * @return The number of channels, or a negative value on error.
     */
    public static native int opusPacketGetChannels(byte[] data);

    /**
     * Gets the number of samples per frame from an Opus packet.
     * @param data [IN] Opus packet.
     * @param sample_rate [IN] Sampling rate in Hz.
     * @return Number of samples per frame.
     */
    public static native int opusPacketGetSamplesPerFrame(byte[] data, int sample_rate);

    /**
     * Gets the number of frames in an Opus packet.
     * @param packet [IN] Opus packet
     * @param len [IN] Length of packet.
     * @return Number of frames, or a negative value on error.
     */
    public static native int opusPacketGetFrames(byte[] packet, int len);

    /**
     * Returns the encoder state as a native pointer held in a long. Pass it to opusEncode and
     * opusEncoderCtl, and free it only with opusEncoderDestroy.
     */
    public static native long opusEncoderCreate(int Fs,
                           int channels,
                           int application);

    /**
     * frame_size counts samples per channel. data receives at most max_data_bytes bytes. The
     * return is the encoded byte count or a negative error.
     */
    public static native int opusEncode(long st,
                   short[] pcm,
                   int frame_size,
                   byte[] data,
                   int max_data_bytes);

    /**
     * Same contract as opusEncode, with float samples instead of 16-bit ones.
     */
    public static native int opusEncodeFloat(long st,
                        float[] pcm,
                        int frame_size,
                        byte[] data,
                        int max_data_bytes);

    /**
     * Frees an encoder allocated by {@link #opusEncoderCreate(int, int, int)}.
     *
     * @param st [IN] Encoder state.
     */
    public static native void opusEncoderDestroy(long st);

    /**
     * request is one of the request constants above, such as OPUS_SET_BITRATE_REQUEST, and value
     * is its single int argument.
     */
    public static native int opusEncoderCtl(long st, int request, int value);

    /**
     * Creates a new decoder state.
     * @param Fs [IN] Sample rate to decode at (Hz).
     * @param channels [IN] Number of channels (1 or 2) to decode
     *
     * @return pointer to the decoder state
     */
    public static native long opusDecoderCreate(int Fs, int channels);

    /**
     * Decode an Opus packet.
     * @param st [IN] Decoder state.
     * @param data [IN] Input payload.
     * @param len [IN] Number of bytes in payload.
     * @param pcm [OUT] Output signal (interleaved if 2 channels).
     * @param frame_size [IN] Number of samples per channel of available space in pcm.
     * @param decode_fec [IN] Flag (0 or 1) to request that any in-band forward error correction
     * data be decoded.
     * @return Number of decoded samples or a negative error code.
     */
    public static native int opusDecode(long st,
                   byte[] data,
                   int len,
                   short[] pcm,
                   int frame_size, int decode_fec);

    /**
     * Decode an Opus packet with floating point output.
     */
    public static native int opusDecodeFloat(long st,
                        byte[] data,
                        int len,
                        float[] pcm,
                        int frame_size, int decode_fec);

    /**
     * Frees the state returned by opusDecoderCreate; the long must not be passed to any call
     * afterwards.
     */
    public static native void opusDecoderDestroy(long st);
}
