/*
 * Holds one remote user's decoding state: it splits each received data block into 30-byte Opus
 * packets, decodes each into a float frame, and queues the frames for AudioOutput.
 * addFrameToBuffer runs on the receiving side and ends by calling the handler, which registers
 * this user for mixing. The mixer thread then takes frames one at a time through hasBuffer, which
 * swaps the next frame into buffer. destroy frees the native codec handles, so it must be the last
 * call.
 */
package com.belletor.pttlib.audio;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.jni.OpusAudio;
import com.belletor.pttlib.jni.OpusAudio.JitterBufferPacket;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.PacketDataStream;
import com.belletor.pttlib.utils.Fifo;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioUser
{
    private final User user;
    /**
     * Parsed packets stay here only within one addFrameToBuffer call, which drains it fully.
     */
    private final ConcurrentLinkedQueue<JitterBufferPacket> normalBuffer = new ConcurrentLinkedQueue<JitterBufferPacket>();
    /**
     * Decoded frames, consumed one per mix pass.
     */
    private final ConcurrentLinkedQueue<float[]>     pcmQueue     = new ConcurrentLinkedQueue<float[]>();
    private long opusDecoder;
    private long opusEncoder;
    private AudioOutputHost aoHost;
    static long lasttimes;
    static private User lastUser;
    int bufferSize = 160;
    /**
     * hasBuffer replaces this array with each polled frame, so this zeroed array is used only
     * until the first frame arrives.
     */
    float[] buffer = new float[160];
    private int count = 0;


    private InterpttService mService = null;
    /**
     * In the voice-off getIsT3 path, every packet that decodes to exactly 160 samples is also
     * stored here as encoded bytes.
     */
    public Fifo	audio_fifo = new Fifo();
    /**
     * AudioOutput reads this count of the latest block to size its first prebuffer sleep.
     */
    public int packetQty = 0;
    private boolean mIsPlayback =false;
    public AudioUser(final User user,InterpttService service,boolean isPlayback)
    {
        this.user = user;
        this.mService = service;
        mIsPlayback = isPlayback;

        // 8 kHz mono; encoder: restricted low-delay, VBR off, 12 kbit/s, lowest complexity
        opusDecoder = OpusAudio.opusDecoderCreate(LibConstants.SAMPLE_RATE,1);
        opusEncoder = OpusAudio.opusEncoderCreate(LibConstants.SAMPLE_RATE, 1,OpusAudio.OPUS_APPLICATION_RESTRICTED_LOWDELAY);
        OpusAudio.opusEncoderCtl(opusEncoder, OpusAudio.OPUS_SET_VBR_REQUEST, 0);
        OpusAudio.opusEncoderCtl(opusEncoder, OpusAudio.OPUS_SET_BITRATE_REQUEST, LibConstants.DEFAULT_BPS);
        OpusAudio.opusEncoderCtl(opusEncoder, OpusAudio.OPUS_SET_COMPLEXITY, 0);

    }

    /**
     * Returns false without calling the handler when capacity is below 2; otherwise it always
     * calls packetReady, even for an empty block.
     */
    public boolean addFrameToBuffer(final PacketDataStream ds,final PacketReadyHandler handler)
    {
        if (ds.capacity() < 2)
        {
            return false;
        }

        ds.next();
        ds.readLong();
        ds.readLong();

        // The third long's low 13 bits give the block length, 0 to 8191; for example 95 bytes give
        // packetQty 3, and the trailing 5 bytes are ignored.
        final int blockLen = (int) (ds.readLong() & 0x1FFF);
        if(blockLen>0)
        {
            byte[] encodedData = new byte[blockLen];
            ds.dataBlock(encodedData, blockLen);
            // The block holds consecutive 30-byte Opus packets
            packetQty =  blockLen/30;
            for(int i=0;i<packetQty;i++)
            {
                byte[] packet = new byte[30];
                if(i*30+30>blockLen) break;
                System.arraycopy(encodedData, i*30, packet, 0, 30);
                OpusAudio.opusPacketGetFrames(packet, packet.length);

                if (ds.isValid())
                {
                    final JitterBufferPacket spx = new JitterBufferPacket();
                    spx.data = packet;
                    spx.len = packet.length;
                    // A span of 160 sets the size of the PCM frame each packet decodes into.
                    spx.span = 160;
                    normalBuffer.add(spx);
                }

            }


            // Here each full decode also triggers refreshBleAudio(true); the frame is queued
            // whatever the decode returns.
            if(!mService.getVoiceOn() && mService.getIsT3())
            {
                while (normalBuffer.size()>0 )
                {
                    final JitterBufferPacket jbp = normalBuffer.poll();
                    if (jbp != null)
                    {
                        final byte data[] = jbp.data;
                        final int dataLen = jbp.len;
                        final int packetSpan = jbp.span;
                        final float[] pcmData = new float[packetSpan];

                        final int decoded = OpusAudio.opusDecodeFloat(opusDecoder, data == null ? LibConstants.NULLFRAME : data, data == null ? 1 : dataLen, pcmData,packetSpan,0);
                        if(decoded == 160)
                        {
                        	mService.refreshBleAudio(true);
                            audio_fifo.put_fifo(data == null ? LibConstants.NULLFRAME : data);
                        }
                        pcmQueue.add(pcmData);


                    }
                }
            }
            else
            {
                while (normalBuffer.size()>0)
                {
                    final JitterBufferPacket jbp = normalBuffer.poll();
                    if (jbp != null)
                    {
                        final byte data[] = jbp.data;
                        final int dataLen = jbp.len;
                        final int packetSpan = jbp.span;
                        final float[] pcmData = new float[packetSpan];

                        OpusAudio.opusDecodeFloat(opusDecoder, data == null ? LibConstants.NULLFRAME : data, data == null ? 1 : dataLen, pcmData,packetSpan,0);



                        pcmQueue.add(pcmData);


                    }
                }
            }



        }
        handler.packetReady(this);
        return true;
    }



    public User getUser()
    {
        return user;
    }

    /**
     * Since each addFrameToBuffer call drains normalBuffer, this reads 0 between calls.
     */
    public int currentBuffered()
    {
        return normalBuffer.size();
    }

    /**
     * The fill zeroes the outgoing frame; when the queue is empty, buffer stays zeroed and
     * AudioOutput drops this user from its pending set.
     */
    public boolean hasBuffer()
    {
        Arrays.fill(buffer, 0f);

        if (!pcmQueue.isEmpty()) {
            buffer = pcmQueue.poll();
            bufferSize = buffer.length;



            return true;
        } else {
            return false;
        }
    }

    public void clearPcmQueue()
    {
        pcmQueue.clear();
    }

    /**
     * AudioOutput's implementation registers the user for mixing and wakes its loop.
     */
    public static interface PacketReadyHandler
    {
        void packetReady(AudioUser audioUser);
    }

    /**
     * Frees the native decoder and encoder. No decoding may follow.
     */
    public void destroy()
    {
        OpusAudio.opusDecoderDestroy(opusDecoder);
        OpusAudio.opusEncoderDestroy(opusEncoder);
    }
}
