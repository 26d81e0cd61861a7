/*
 * Drives a phone-line module over a serial port with AT text commands and watches call audio for a
 * busy tone. Open sets up a 640-point FFT and, only when no shared port manager exists, opens the
 * port with callbacks. Received text holding the caller-ID marker triggers an off-hook command and
 * goes to the listener, and sent bytes are echoed to the listener. busyToneDect packs 160-sample
 * frames into 640-sample windows and sends the on-hook command through sendATCmd after four
 * qualifying peaks.
 */
package com.belletor.pttlib.utils;

import android.util.Log;

import com.belletor.pttlib.utils.noise.Noise;
import com.belletor.pttlib.utils.noise.NoiseOptimized;
import com.belletor.pttlib.utils.serialportlibrary.SerialPortFinder;
import com.belletor.pttlib.utils.serialportlibrary.SerialPortManager;
import com.belletor.pttlib.utils.serialportlibrary.listener.OnOpenSerialPortListener;
import com.belletor.pttlib.utils.serialportlibrary.listener.OnSerialPortDataListener;

import java.io.File;

public class PhoneModelCtl{
	/**
	 * Shared by all instances; Open builds and opens the port only while this is null, and Close
	 * clears it, so the next Open opens the port again.
	 */
	private static SerialPortManager mSerialPortManager;
	/**
	 * The serial callbacks call this with no null check, so it must be set before data flows; the
	 * callbacks belong to whichever instance's Open created the shared manager.
	 */
	private GetPhoneNumListner listener;
	NoiseOptimized noise;
	int indexInput=0;
	int Busytonecount=0;
	/**
	 * Holds four 160-sample frames back to back, and indexInput picks the slot.
	 */
	float[] realInput=new float[640];
	Double[] outmod=new Double[321];
	public void Open(){
		noise = Noise.real().optimized().init(640, true);
		if (mSerialPortManager == null) {
			final SerialPortFinder mSerialPortFinder = new SerialPortFinder();
			mSerialPortFinder.getDevices();
			mSerialPortManager = new SerialPortManager();
			mSerialPortManager.setOnOpenSerialPortListener(new OnOpenSerialPortListener() {

				@Override
				public void onSuccess(File device) {
				}

				@Override
				public void onFail(File device, Status status) {
				}
			});
			mSerialPortManager.setOnSerialPortDataListener(new OnSerialPortDataListener() {
				@Override
				public void onDataReceived(byte[] bytes) {
					StringBuffer sb = new StringBuffer();
					char[] cs = new char[bytes.length];
					// Each byte is cast to a char, so ASCII text passes through unchanged.
					for (int i = 0; i < bytes.length; i++) {
						cs[i] = (char)bytes[i];
					}
					String strData=sb.append(cs).toString();

					// Incoming call: go off-hook and report the caller data
					if(strData.contains("AT^CID=0")){
						mSerialPortManager.sendBytes(LibCommonUtil.strToByteArray("AT^HOOK=1"));
						listener.onGetPhoneNumListner(strData);
					}
				}
		        @Override
		        public void onDataSent(byte[] bytes) {
		            StringBuffer sb = new StringBuffer();
		            char[] cs = new char[bytes.length];
		            for (int i = 0; i < bytes.length; i++) {
		                cs[i] = (char)bytes[i];
		            }
					listener.onSendATListner(sb.append(cs).toString());
		        }

			});
			if (mSerialPortManager.openSerialPort(new File("/dev/ttyS5"), 1200)) {
				Log.d("uart","uart opened");
			}
		}
	}
	public void setOnGetPhoneNumListner(GetPhoneNumListner listener){
		this.listener=listener;
	}
	public void Close(){
		if(mSerialPortManager != null){
			mSerialPortManager.closeSerialPort();
			mSerialPortManager = null;
		}
	}
	public void sendATCmd(String str){
		if(mSerialPortManager != null){
			mSerialPortManager.sendBytes(LibCommonUtil.strToByteArray(str));
		}
	}
	public void busyToneDect(short[] data){
		if(data==null)
			return;
		// Only 160-sample frames are taken, each filling one quarter of realInput.
		if(data.length!=160){
			return;
		}
		long avg=0;
		for (int i=0;i<160;i++){
			realInput[indexInput*160+i]=data[i];
			avg+=data[i];
		}
		avg/=160;
		// Remove the DC offset from the caller's frame
		for(int i=0;i<160;i++){
			data[i]-=avg;
		}
		// Collect four frames before running the FFT
		if(indexInput<3){
			indexInput++;
		}else{
			indexInput=0;

			float[] res=noise.fft(realInput);

			double max=0;
			int maxIndex=0;
			// Bins below 6 are skipped, and their outmod entries stay null. Each magnitude comes
			// from the real/imaginary pair at 2i and 2i+1. If every magnitude is 0, maxIndex stays
			// 0 and nothing is counted.
			for(int i=6;i<res.length/2;i++){
				float x= res[2*i];
				float y= res[2*i+1];
				outmod[i]=Math.sqrt(x*x+y*y);
				if(max<outmod[i]){
					max=outmod[i];
					maxIndex=i;
				}
			}
			// Peak in the busy-tone band with no strong higher components; hang up after four hits
			if(maxIndex>34&&maxIndex<38){
				Busytonecount+=1;
				// Example: a peak of 100 at bin 36 is cancelled if any bin from 43 up exceeds 20.
				// Windows whose peak lies outside 35 to 37 leave the count unchanged, so the four
				// hits need not be consecutive.
				for(int i=maxIndex+7;i<res.length / 2;i++ ){
					if(outmod[i]>outmod[maxIndex]/5.0){
						Busytonecount=0;
					}
				}
				if(Busytonecount==4){
					sendATCmd("AT^HOOK=0") ;
					Busytonecount=0;

				}
			}
		}
	}
	public interface GetPhoneNumListner {
		void onGetPhoneNumListner(String number);
		void onSendATListner(String cmd);
	}
}
