/*
 * Mixes decoded per-user PCM frames into 160-sample blocks and streams them to an AudioTrack from
 * a dedicated thread. Network frames enter through addFrameToBuffer, which creates or reuses one
 * AudioUser per User. Each AudioUser decodes its frames and then calls the packet-ready handler,
 * which registers it in userPackets and wakes the loop. run repeatedly takes one frame from each
 * registered user, sums and clips them, and writes the block, prebuffering before play and pausing
 * the track after a quiet standby period. userPackets is the monitor shared by the decoding side
 * and the loop; stop clears shouldRun and notifies it so the loop can end.
 */
package com.belletor.pttlib.audio;

import android.app.Service;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.PacketDataStream;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AudioOutput implements Runnable
{
	/**
	 * Milliseconds pauseForInput waits with no pending user before it pauses the track.
	 */
	private static final int standbyThreshold = 5000;
	/**
	 * Cleared by stop, which then notifies userPackets so a loop blocked in pauseForInput rechecks
	 * it.
	 */
	private boolean shouldRun;
	/**
	 * Registers a user only if it is absent, so a user stays registered until fillMixFrames finds
	 * its PCM queue empty and removes it; notify wakes pauseForInput.
	 */
	private final AudioUser.PacketReadyHandler packetReadyHandler = new AudioUser.PacketReadyHandler()
	{
		@Override
		public void packetReady(final AudioUser user)
		{
			if (user == null)
			{
				return;
			}

			synchronized (userPackets)
			{
				if (!userPackets.containsKey(user.getUser()))
				{
					userPackets.put(user.getUser(), user);
					userPackets.notify();
				}
			}
		}
	};
	boolean playing = false;
	/**
	 * Users with decoded frames pending, guarded by its own monitor and shared by the handler,
	 * fillMixFrames, pauseForInput and clearUserPackets.
	 */
	final Map<User, AudioUser> userPackets = new HashMap<User, AudioUser>();
	/**
	 * Holds each user's native Opus state until stop destroys it.
	 */
	private final Map<User, AudioUser> users = new HashMap<User, AudioUser>();

	final float[] tempMix = new float[160];
	private final int minBufferSize;
	private final AudioTrack at;
	private AudioOutputHost aoHost;
	private InterpttService mService =null;
	private boolean mIsPlayback =false;
	private int flashCount = 0;
	private short avgCount = 0;
	private short sumAvg = 0;
	/**
	 * The track is built for streaming mono 16-bit PCM with twice the minimum buffer size, but it
	 * is not started here; audioLoop calls play once enough data is queued.
	 */
	public AudioOutput(InterpttService service,AudioOutputHost host,boolean isPlayback)
	{
		mService = service;
		aoHost = host;
		mIsPlayback = isPlayback;

		minBufferSize = AudioTrack.getMinBufferSize(LibConstants.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		final double mlt = Math.ceil((minBufferSize * 2) / (double) 160);
		at = new AudioTrack(AudioManager.STREAM_MUSIC, LibConstants.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2, AudioTrack.MODE_STREAM);

		shouldRun = true;
	}

	public void addFrameToBuffer(final User user, final PacketDataStream ds)
	{
		ds.next();
		ds.rewind();

		// Later frames from the same User reach the same instance, so its decoder state carries
		// across frames.
		AudioUser audioUser = users.get(user);

		if (audioUser == null)
		{
			audioUser = new AudioUser(user,mService,mIsPlayback);
			users.put(user, audioUser);
		}

		audioUser.addFrameToBuffer(ds, packetReadyHandler);
	}


	@Override
	public void run()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		try
		{
			audioLoop();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The notify wakes pauseForInput so the loop sees shouldRun false; each user's native codecs
	 * are then freed and the map emptied.
	 */
	public void stop()
	{
		shouldRun = false;

		synchronized (userPackets)
		{
			userPackets.notify();
		}

		for (Map.Entry<User, AudioUser> entry : users.entrySet())
		{
			entry.getValue().destroy();
		}

		users.clear();
	}

	private void audioLoop() throws InterruptedException
	{
		final List<AudioUser> mixUsers = new LinkedList<AudioUser>();

		int bufferedWrites = 0;

		while (shouldRun)
		{
			mixUsers.clear();
			// packets is the packetQty of the user fillMixFrames visited last, or -1 if that user
			// was removed; it only sets the first prebuffer sleep.
			final int packets = fillMixFrames(mixUsers);

			if (mixUsers.size() > 0)
			{
				mix(loopOut, mixUsers);

				final PowerManager powerManager = (PowerManager) mService.getSystemService(Service.POWER_SERVICE);
				// A missing power service ends the loop at once, before the flush and release at
				// the end of this method.
				if (powerManager == null) return;
				final boolean screenOn = powerManager.isScreenOn();

				// Every fifth frame, report the peak level to the host (volume display)
				if(!mIsPlayback && screenOn)
				{
					flashCount ++;
					if(flashCount%5==0)
					{
						short peak = 0;
						for(int j=0;j<50;j++)
						{
							if(loopOut[j]>peak)
								peak = loopOut[j];
						}
						// Since avgCount reaches 1 at once, each report carries one frame's peak
						// of its first 50 samples; a peak of 700 gives 700/1024 == 0, so on about
						// one report in eight it is sent as 1024.
						sumAvg+=peak/1;
						avgCount++;
						if(avgCount>=1)
						{
							avgCount = 0;
							Random r=new Random();
							if(sumAvg/1024 == 0 && r.nextInt(8)==0)
								sumAvg = 1024;

							final  short avgPeak = sumAvg;
							// The report goes out on a new thread after 300 ms, keeping the audio
							// loop from waiting on the host; the host is fetched from the service
							// if none was passed in.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {

										Thread.sleep(300);
									} catch (Exception e) {
									}

									if(aoHost==null && mService!=null)
										aoHost = mService.getmAudioHost();

									if(aoHost!=null)
										aoHost.newVolumeData(avgPeak);

								}
							}).start();
							sumAvg = 0;
						}
					}
				}
				if(mService!=null)
				{
					final boolean voiceOn = mService.getVoiceOn();
					final boolean isCalling = mService.getIsCalling();
					final boolean isT3 = mService.getIsT3();

					// The block becomes silence while a call is active, or voice is off outside
					// playback mode, or voice is off and getIsT3 is true.
					if(isCalling || (!voiceOn&&!mIsPlayback) || (!voiceOn&&isT3))
					{
						for(int i=0;i<loopOut.length;i++)
							loopOut[i] = 0;
					}
					// In that last case nothing is written: the frame is consumed, the loop sleeps
					// 18 ms and starts over.
					if(!mService.getVoiceOn() && mService.getIsT3())
					{
						try {
							Thread.sleep(18);
						} catch (Exception e) {}
						continue;
					}

					at.write(loopOut, 0, loopOut.length);

					// Prebuffer before starting playback
					if (!playing)
					{
						bufferedWrites += loopOut.length;

						// Only the first write of each prebuffer run sleeps (packets*10)+160 ms;
						// for example 3 packets give 190 ms, and -1 gives 150 ms.
						if (bufferedWrites == loopOut.length)
						{
							try
							{
								Thread.sleep((packets*10)+(160));
							}
							catch(final Exception ignored){}

						}

						// bufferedWrites counts samples of two bytes: play starts once minBufferSize
						// bytes are queued, half the track, so no write waits on a track not playing.
						if ((bufferedWrites * 2 >= minBufferSize) && at.getState() != AudioTrack.STATE_UNINITIALIZED)
						{
							at.play();
							playing = true;
							bufferedWrites = 0;
						}
					}
				}
				else
				{
					return;
				}

			}
			else
			{
				// pauseForInput returns true only when it paused the track, which clears playing
				// so the next data goes through prebuffering again.
				playing &= !pauseForInput();
				if (!playing && bufferedWrites > 0)
				{
					Log.w("pttlib", "AudioOutput: Stopped playing while buffered data present.");
				}
			}
		}

		// Reached only when shouldRun goes false.
		if (at.getState() != AudioTrack.STATE_UNINITIALIZED)
		{
			at.flush();
			if(at.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
			{
				at.stop();
			}
			at.release();
		}
	}

	/**
	 * Only the registrations are dropped; each AudioUser keeps its PCM queue, so a later
	 * packetReady re-registers it with older frames still queued.
	 */
	public void clearUserPackets()
    {
        synchronized (userPackets)
        {
            userPackets.clear();
        }
    }

	/**
	 * Called with the userPackets monitor held; hasBuffer moves each user's next frame into its
	 * buffer, and a user with none left is removed, which also clears playing outside playback
	 * mode.
	 */
	private int fillMixFrames(final List<AudioUser> mixUsers)
	{
		int packets = 0;

		synchronized (userPackets)
		{
			final Iterator<AudioUser> it = userPackets.values().iterator();

			while (it.hasNext())
			{
				final AudioUser audioUser = it.next();
				audioUser.getUser();

				if (!audioUser.hasBuffer())
				{
					packets = -1;
					it.remove();

					if(!mIsPlayback)
					{
						playing = false;
					}

					continue;
				}

				packets = audioUser.packetQty;
				mixUsers.add(audioUser);
			}


			return packets;
		}
	}
	final short loopOut[] = new short[160];

	/**
	 * Sums up to 160 samples per user, clips to [-1, 1] and scales by Short.MAX_VALUE: 0.7 plus
	 * 0.6 clips to 1 and gives 32767, while -0.5 gives -16383 because the cast truncates toward
	 * zero.
	 */
	private void mix(final short[] mix,final List<AudioUser> audioUsers)
	{
		float amp;
		Arrays.fill(tempMix, 0f);

		int i = 0;
		for (final AudioUser user : audioUsers)
		{
			for (i = 0; i < user.bufferSize && i < 160; i++)
			{
				tempMix[i] += user.buffer[i];
			}
		}

		for (i = 0; i < 160; i++)
		{
			amp = tempMix[i];

			if (amp < -1)
			{
				amp = -1 ;
			}
			else if (amp > 1)
			{
				amp = 1;
			}

			mix[i] = (short) (amp * Short.MAX_VALUE);
		}
	}


	private boolean pauseForInput() throws InterruptedException
	{
		boolean paused = false;

		synchronized(userPackets)
		{
			final long targetTime = System.currentTimeMillis() + standbyThreshold;
			while (shouldRun && userPackets.isEmpty() && (targetTime > System.currentTimeMillis()))
			{
				// The +1 keeps the timeout from reaching 0, which for wait means no timeout.
				userPackets.wait(targetTime - System.currentTimeMillis() + 1);
			}

			// After the standby timeout the track is paused and the thread waits without limit
			// until packetReady or stop notifies.
			if (shouldRun && userPackets.isEmpty())
			{
				if(at.getState() != AudioTrack.STATE_UNINITIALIZED)
				{
					at.pause();
				}
				paused = true;
				Log.i("pttlib", "AudioOutput: Standby timeout reached. Audio paused.");
				while (shouldRun && userPackets.isEmpty())
				{
					userPackets.wait();
				}
			}
		}

		return paused;
	}
}
