/*
 * Requests a reading from the shared probe connection on a new thread and passes the outcome on to
 * a registered listener. It hands itself to getReading as the listener, so responses, CRC failures
 * and timeouts come back through its own callbacks. A CRC failure starts a new request until three
 * happen in a row; that failure is then reported and the count resets.
 */
package com.alnerio.digitiltreader.core;

import com.alnerio.digitiltreader.model.Response;

public class ProbeCheck implements OnResponseListener {
	
	/**
	 * Outer instance that the inner thread passes to getReading.
	 */
	ProbeCheck me;

	public ProbeCheck() {
		me = this;
	}
	
	public void start() {
		Thread thread = new ProbeCheckUpdateThread();
		thread.start();
	}
	
	@Override
	public void onResponse(Response response) {
		// A good response ends the run of failures.
		crcFailures = 0;
		if (onResponseListener != null) {
			onResponseListener.onResponse(response);
		}
	}
	
	public OnResponseListener getOnResponseListener() {
		return onResponseListener;
	}
	
	public void setOnResponseListener(OnResponseListener onResponseListener) {
		this.onResponseListener = onResponseListener;
	}
	
	@Override
	public void onCRCFail(Response failedResponse) {
		crcFailures++;
		// Report the failure after three in a row, otherwise retry
		if (crcFailures == 3) {
			crcFailures = 0;
			if (onResponseListener != null) {
				onResponseListener.onCRCFail(failedResponse);
			}
		}
		else {
			start();
		}
	}
	
	@Override
	public void onTimeout() {
		if (onResponseListener != null) {
			onResponseListener.onTimeout();
		}
	}
	
    public class ProbeCheckUpdateThread extends Thread
    {
    	public ProbeCheckUpdateThread() {
    		super();
    	}

		@Override
		public void run() {
			DigitiltReader reader = DigitiltReader.getShared();
			ProbeConnectionManager connectionManager = reader.getConnectionManager();
			// Runs off the caller's thread; each retry after a CRC failure starts a new thread
			// through start.
			connectionManager.getReading(me);
		}
    }
    
    /**
     * Consecutive CRC failures since the last good response or reported failure.
     */
    int crcFailures;
    boolean waitingForResponse;
    OnResponseListener onResponseListener;
    
}
