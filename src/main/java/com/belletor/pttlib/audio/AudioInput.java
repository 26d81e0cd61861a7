/*
 * Captures microphone audio on its own thread, cleans each 20 ms frame with WebRTC gain control
 * and noise suppression, encodes it with Opus and hands packets of six frames to the service as
 * UDP voice data. startRecording starts a thread that executes run(). stopRecording clears
 * mRecording and joins that thread. Both hold one lock, and mRecordThreadActive stops a second
 * thread from starting while the first is active; the record thread clears that flag when it exits
 * or fails. shutdown frees the native handles that run uses, so it belongs after stopRecording has
 * returned.
 */
package com.belletor.pttlib.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.jni.OpusAudio;
import com.belletor.pttlib.jni.WebRtcAudio;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.PacketDataStream;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.PhoneModelCtl;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class AudioInput implements Runnable, Observer {

    final private InterpttService mService;

    private Thread recordThread;

    /**
     * Written by the caller's thread and read by the record thread on each loop pass, hence
     * volatile. Clearing it lets the loop finish the pending packet and then exit.
     */
    private volatile boolean mRecording;

    private int audioBps;

    private int avgCount = 0;

    /**
     * Accumulates peak / 5 over five frames. Five terms of at most 32767 / 5 = 6553 sum to 32765,
     * which still fits in a short.
     */
    private short sumAvg = 0;

    private Object mRecordingLock = new Object();
    /**
     * Used only by the record thread, so the unsynchronized LinkedList is not locked.
     */
    private final LinkedList<byte[]> outputQueue = new LinkedList<>();
    private AudioRecord audioRecord = null;
    // PhoneModelCtl
    PhoneModelCtl myPhoneCtl = null;
    /**
     * Reset to 200 at the start of each run and advanced by FRAMES_PER_PACKET per packet: 200,
     * 206, 212 and so on.
     */
    private int sendSequence = 200; // send sequence number
    private int recordingBufferSize;
    /**
     * Static: each constructor overwrites the capture rate and the frame size for every instance.
     */
    private static int recordingSampleRate;
    private final short[] recordingBuffer;
    private static int frameSize;
    private long opusEncoder;

    /**
     * AGC level passed into each WebRtcAgcFun call and replaced by its result, so it carries from
     * frame to frame. Because it is static, it also carries across instances.
     */
    private static int volLevel;
    private long nsHandle;
    private long agcHandle;
    short[] resampled = new short[160];

    public AudioInput(final InterpttService mService, int audioBps, PhoneModelCtl myctl) {
        this.mService = mService;
        this.audioBps = audioBps;
        // The filters and the encoder all run at SAMPLE_RATE whatever rate the device records at.
        // run resamples each frame to 160 samples before they see it.
        nsHandle = WebRtcAudio.WebRtcNsInit(LibConstants.SAMPLE_RATE);
        agcHandle = WebRtcAudio.WebRtcAgcInit(0, 255, LibConstants.SAMPLE_RATE);
        myPhoneCtl = myctl;

        int[] availableRates = new int[]{
                LibConstants.SAMPLE_RATE,
                11025,
                16000,
                22050,
                44100,
                48000
        };
        // Takes the first rate, in the listed order, for which getMinBufferSize reports a positive
        // size. That call returns a negative error code for rates it rejects. If every rate fails,
        // the last negative value stays and the constructor throws.
        for (int rate : availableRates) {
            recordingBufferSize = AudioRecord.getMinBufferSize(
                    rate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (recordingBufferSize > 0) {
                recordingSampleRate = rate;
                break;
            }
        }
        if (recordingBufferSize < 0) {
            throw new RuntimeException("No recording sample rate found");
        }
        // Samples per 20 ms at the chosen rate, truncated: 8000 gives 160, 11025 gives 220 and
        // 44100 gives 882.
        frameSize = recordingSampleRate * LibConstants.FRAME_DURATION / 1000;
        recordingBuffer = new short[frameSize];

        // mono, OPUS_APPLICATION_VOIP
        opusEncoder = OpusAudio.opusEncoderCreate(LibConstants.SAMPLE_RATE, 1, OpusAudio.OPUS_APPLICATION_VOIP);
        // VBR off
        OpusAudio.opusEncoderCtl(opusEncoder, OpusAudio.OPUS_SET_VBR_REQUEST, 0);
        // bitrate
        OpusAudio.opusEncoderCtl(opusEncoder, OpusAudio.OPUS_SET_BITRATE_REQUEST, audioBps);
        // complexity
        OpusAudio.opusEncoderCtl(opusEncoder, OpusAudio.OPUS_SET_COMPLEXITY, 0);
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        Arrays.fill(this.recordingBuffer, (short) 0);
        sendSequence = 200;
        try {
            // Record-mode setting 0–7 chooses the audio source. Any other value leaves audioRecord
            // null, which the state check below reports as a capture failure.
            switch (LibSettings.getInstance(mService).getRecordMode()) {
                case 0:
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordingSampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);
                    break;
                case 1:
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recordingSampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);
                    break;
                case 2:
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, recordingSampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);
                    break;
                case 3:
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_UPLINK, recordingSampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);
                    break;
                case 4:
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_DOWNLINK, recordingSampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);
                    break;
                case 5:
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, recordingSampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);
                    break;
                case 6:
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, recordingSampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);
                    break;
                case 7:
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, recordingSampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            // The AudioRecord constructor throws IllegalArgumentException for parameters it
            // rejects. The recorder is then released and the failure reported before the thread
            // ends.
            e.printStackTrace();
            releaseRecorder();
            if (mService != null) {
                mService.onCaptureVoiceFail();
            }
            return;
        }

        // Each failure below gives the microphone back and clears the active flag, so the next
        // startRecording tries again.
        if (this.audioRecord == null || this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseRecorder();
            if (mService != null) {
                mService.onCaptureVoiceFail();
            }
            return;
        }

        try {
            this.audioRecord.startRecording();
        } catch (IllegalStateException e) {
            if (mService != null) {
                releaseRecorder();
                mService.onCaptureVoiceFail();
                return;
            }
        }

        if (this.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            releaseRecorder();
            if (mService != null) {
                mService.onCaptureVoiceFail();
            }
            return;
        }

        // Runs until stopped and the queue is empty, so a stop still completes the pending packet.
        // With 2 frames queued at stop, 4 more frames are captured, and one packet is sent before
        // the loop ends.
        while (this.mRecording || !this.outputQueue.isEmpty()) {

            // Leaves as soon as the service is not connected, dropping any frames still queued.
            if (mService == null
                    || mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                break ;
            }
            int numRead = this.audioRecord.read(this.recordingBuffer, 0, frameSize);
            if (numRead == AudioRecord.ERROR_INVALID_OPERATION||numRead==AudioRecord.ERROR_BAD_VALUE) {
                this.mService.onCaptureVoiceFail();
                break;
            } else {
                // resample to 160 samples per frame
                short[] inputBuffer = recordingBuffer;
                // Nearest-sample decimation to 160: output sample t takes input index round(t ×
                // length / 160). At 44100 the ratio is 5.5125, and t = 159 gives index 876. The
                // clamp covers rounding that would reach past the array end.
                if (recordingBuffer.length != 160) {
                    float ratio = (float)recordingBuffer.length / 160.0f;
                    for (int t = 0; t < 160; t++) {
                        int i = Math.round((float)t * ratio);
                        if (i >= recordingBuffer.length) i = recordingBuffer.length - 1;
                        resampled[t] = recordingBuffer[i];
                    }
                    inputBuffer = resampled;
                }

                // AGC writes into a fresh outBuffer. Noise suppression then returns the array used
                // from here on.
                short[] outBuffer = new short[160];
                volLevel = WebRtcAudio.WebRtcAgcFun(agcHandle, volLevel, inputBuffer, outBuffer, 160);
                short[] processData = WebRtcAudio.WebRtcNsProcess(nsHandle, outBuffer);

                // busy tone detection
                if (myPhoneCtl != null) {
                    myPhoneCtl.busyToneDect(processData);
                }
                // The volume peak uses only the first 20 samples and only positive values, so max
                // never goes below 0.
                short max = 0;
                for (int i=0;i<20;i++){
                    if (processData[i]>max){
                        max = processData[i];
                    }
                }
                sumAvg+=max/5;
                // Every fifth frame (100 ms), the averaged peak goes to the audio host. If it is
                // below 1024, a random 1-in-8 chance reports 1024 instead. sumAvg resets even when
                // no audio host is set.
                if (++avgCount>= 5) {
                    avgCount = 0;
                    if (mService != null && mService.getmAudioHost()!=null) {
                        if (sumAvg/1024==0&& new Random().nextInt(8)==0){
                            sumAvg = 1024;
                        }
                        mService.getmAudioHost().newVolumeData(sumAvg);
                    }
                    sumAvg = 0;
                }
                // Encoded bytes per frame from the bit rate: 12000 × 20 / 1000 / 8 = 30.
                int frameBytes = (audioBps * LibConstants.FRAME_DURATION / 1000) / 8;
                byte[] outbuffer = new byte[frameBytes];
                // Holding the OpusAudio class lock serializes this encode call with any other code
                // that locks that class.
                synchronized (OpusAudio.class) {
                    OpusAudio.opusEncode(opusEncoder, processData, 160, outbuffer, outbuffer.length);
                }
                this.outputQueue.add(outbuffer);
            }
            // Each pass adds one frame, and a flush empties the queue, so every flush starts with
            // exactly FRAMES_PER_PACKET frames.
            if (this.outputQueue.size() < LibConstants.FRAMES_PER_PACKET)
                continue;

            // packet
            byte[] udpBuffer = new byte[1024];
            PacketDataStream dout = new PacketDataStream(udpBuffer);
            while (!this.outputQueue.isEmpty()) {
                // The header byte 32 is written directly into index 0 rather than through dout.
                udpBuffer[0] = (byte) 32;
                dout.rewind();
                dout.next();
                dout.writeLong(sendSequence); // sequence num
                sendSequence += LibConstants.FRAMES_PER_PACKET;

                // Room for six frames of BYTES_PER_FRAME bytes, 180 in all. length sums the sizes
                // actually copied, which is 180 when every frame is 30 bytes.
                byte[] frames = new byte[LibConstants.FRAMES_PER_PACKET * LibConstants.BYTES_PER_FRAME];
                long length = 0;
                for (int i = 0; i < LibConstants.FRAMES_PER_PACKET; i++) {
                    byte[] data = this.outputQueue.poll();
                    if (data != null) {
                        System.arraycopy(data, 0, frames, (int) length, data.length);
                        length += data.length;
                    }
                }
                dout.writeLong(length);
                dout.append(frames);
                this.mService.sendUdpVoice(udpBuffer, dout.size());
            }
        }

        // Normal exit: stop and release the recorder, then clear the active flag last, so
        // isRecording stays true until the microphone is free.
        if (this.audioRecord != null) {
            this.audioRecord.stop();
            this.audioRecord.release();
        }
        this.audioRecord = null;

        mRecordThreadActive = false;
    }

    /**
     * True from startRecording until the record thread ends or fails. This flag, not mRecording,
     * decides whether start and stop act.
     */
    private volatile boolean mRecordThreadActive;

    /**
     * Gives the microphone back after a failed start; the cleared flag lets the next
     * startRecording try again.
     */
    private void releaseRecorder() {
        if (this.audioRecord != null) {
            this.audioRecord.release();
        }
        this.audioRecord = null;
        mRecordThreadActive = false;
    }

    public boolean isRecording() {
        return mRecordThreadActive;
    }

    public void startRecording() {
        synchronized (this.mRecordingLock) {
            if (isRecording()) {
                Log.w(LibConstants.LOG_TAG,
                        "Attempted to start recording while an AudioRecord was still running!");

                return;
            }

            // Both flags are set before the thread starts, so an immediate second call sees the
            // session as active and returns.
            mRecordThreadActive = true;
            this.mRecording = true;
            recordThread = new Thread(this);
            this.recordThread.start();
        }
    }

    public void stopRecording() {
        synchronized (this.mRecordingLock) {
            if (!(isRecording())) {
                return;
            }

            this.mRecording = false;
            try {
                // The lock is still held here, so a concurrent startRecording waits until the old
                // thread has fully ended. On interrupt the exception is printed and the method
                // returns without waiting further.
                this.recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    /**
     * Frees the Opus encoder, the AGC and NS handles, and any recorder still held. run uses these
     * handles, so this belongs after stopRecording has returned.
     */
    public void shutdown() {

        if( opusEncoder != 0 ) {
            OpusAudio.opusEncoderDestroy(opusEncoder);
        }
        WebRtcAudio.WebRtcAgcFree(agcHandle);
        WebRtcAudio.WebRtcNsFree(nsHandle);
        if( audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
