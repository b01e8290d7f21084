/*
 * Fetches reel information and then probe information in two steps, forwarding each reply to the
 * listener. start selects the reel step; a reply or a third consecutive CRC failure there moves on
 * to the probe step, which ends the sequence. Each request runs on its own thread and replies
 * through these callbacks.
 */
package com.alnerio.digitiltreader.core;

import com.alnerio.digitiltreader.model.Response;

public class SystemInformation implements OnResponseListener {
	
	OnResponseListener onResponseListener;
	boolean getReelInfo;
	SystemInformation me = this;
	int crcFailures;

	public void start() {
		this.getReelInfo = true;
		sendCommand();
	}
	
	public boolean isFetchingReelInformation() {
		return this.getReelInfo;
	}
	
	public boolean isFetchingProbeInformation() {
		return !this.getReelInfo;
	}
	
	public void sendCommand() {
		if (this.getReelInfo) {
			new Thread(new Runnable() {  
			    public void run() {  
			    	DigitiltReader.getShared().getConnectionManager().getReelInformation(me);
			    }  
			}).start();
		} else {
			new Thread(new Runnable() {  
			    public void run() {  
			    	DigitiltReader.getShared().getConnectionManager().getProbeInformation(me);
			    }  
			}).start();
		}
	}

	@Override
	public void onResponse(Response response) {
		this.crcFailures = 0;
		
		if (this.onResponseListener != null) {
			this.onResponseListener.onResponse(response);
		}
		
		if (this.getReelInfo) {
			this.getReelInfo = false;
			this.sendCommand();
		}
	}
	
	public OnResponseListener getOnResponseListener() {
		return this.onResponseListener;
	}
	
	public void setOnResponseListener(OnResponseListener value) {
		this.onResponseListener = value;
	}

	@Override
	public void onCRCFail(Response response) {
		this.crcFailures++;
		
		if (this.crcFailures == 3) {
			this.crcFailures = 0;
			if (this.onResponseListener != null) {
				this.onResponseListener.onCRCFail(response);
			}
			
			if (this.getReelInfo) {
				this.getReelInfo = false;
				this.sendCommand();
			}
		} else {
			this.sendCommand();
		}
	}

	@Override
	public void onTimeout() {
		if (this.onResponseListener != null) {
			this.onResponseListener.onTimeout();
		}
	}
}
