/*
 * Polls the probe for tilt readings in a self-repeating loop and stores them, per depth, into a
 * Reading. start() launches a background request whose reply comes back in onResponse. onResponse
 * parses the A and B values, feeds them to two stability stabilizers and two motion stabilizers,
 * notifies the listeners, waits 300 ms and requests again while enabled. record() then copies the
 * latest or latest stable response into the Reading slot for the current depth, using the
 * 180-degree arrays when mode180 is set. The lock guards the response fields and override values,
 * which both the request callback and callers touch.
 */
package com.alnerio.digitiltreader.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;
import com.alnerio.digitiltreader.model.Response;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Survey extends BroadcastReceiver implements OnResponseListener {
	
	protected boolean mode180;
	protected Inclinometer inclinometer;
	protected boolean done;
	protected boolean enabled;
	/**
	 * Most recent response for which both axes were judged stable with ready stabilizers; read and
	 * written under lock.
	 */
	protected Response lastStableResponse;
	/**
	 * Most recent parsed response of any stability, set under lock.
	 */
	protected Response lastResponse;
	protected Survey me = this;
	protected boolean goingTo180;
	protected float depth;
	protected OnResponseListener onResponseListener;
	protected OnStabilityChangedListener onStabilityChangedListener;
	protected boolean lastStable;
	protected boolean hasRecordedReading;
	protected boolean lastRecordedReadingStable;
	protected OnMotionChangeListener onMotionChangeListener;
	protected Date lastDepthChanged;
	protected Calendar calendar = Calendar.getInstance();
	/**
	 * Stability check for the A axis; B has its own, and onResponse needs both to agree before a
	 * response counts as stable. onReceive refreshes their settings.
	 */
	protected Stabilizer stabilizerA = new Stabilizer();
	protected Stabilizer stabilizerB;
	/**
	 * Motion detectors use a sample size of one and the motion threshold instead of the stability
	 * settings.
	 */
	protected Stabilizer aMotionStabilizer;
	protected Stabilizer bMotionStabilizer;
	/**
	 * Counts of consecutive unstable motion samples per axis; a stable sample or a fired motion
	 * event sets them back to zero.
	 */
	protected byte aMotionJerks;
	protected byte bMotionJerks;
	/**
	 * Cleared by setDepth and set by readyForDepthChange; this class only stores it.
	 */
	protected boolean readyForDepthChange;
	protected Reading reading;
	protected int crcFailures;
	protected Object lock = new Object();
	/**
	 * When set, onResponse substitutes these values in turn for both axes; overrideIndex points at
	 * the next one.
	 */
	protected int[] overrideValues;
	protected int overrideIndex;
	
	public Survey(Context context) {
		this.stabilizerA.setSampleSize(DigitiltReader.getShared().getStabilitySampleSize());
		this.stabilizerA.setThreshold(DigitiltReader.getShared().getStabilityThreshold());
		this.stabilizerB = new Stabilizer();
		this.stabilizerB.setSampleSize(DigitiltReader.getShared().getStabilitySampleSize());
		this.stabilizerB.setThreshold(DigitiltReader.getShared().getStabilityThreshold());
		this.aMotionStabilizer = new Stabilizer();
		this.aMotionStabilizer.setSampleSize(1);
		this.aMotionStabilizer.setThreshold(DigitiltReader.getShared().getMotionThreshold());
		this.bMotionStabilizer = new Stabilizer();
		this.bMotionStabilizer.setSampleSize(1);
		this.bMotionStabilizer.setThreshold(DigitiltReader.getShared().getMotionThreshold());
		this.reading = new Reading();
		this.reading.userName = DigitiltReader.getShared().getUserName();
		this.reading.serialNumber = DigitiltReader.getShared().getConnectionManager().getProbeSerial();
		this.reading.date = new Date();
		
		// These receivers let the stabilizers follow settings changes without rebuilding the
		// survey.
		context.registerReceiver(this, new IntentFilter(DigitiltReader.ACTION_MOTION_THRESHOLD_CHANGED));
		context.registerReceiver(this, new IntentFilter(DigitiltReader.ACTION_STABILITY_SAMPLE_SIZE_CHANGED));
		context.registerReceiver(this, new IntentFilter(DigitiltReader.ACTION_STABILITY_THRESHOLD_CHANGED));
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each action refreshes only its matching pair of stabilizers; the motion sample size
		// stays at one.
		if (intent.getAction().equals(DigitiltReader.ACTION_STABILITY_SAMPLE_SIZE_CHANGED)) {
			this.stabilizerA.setSampleSize(DigitiltReader.getShared().getStabilitySampleSize());
			this.stabilizerB.setSampleSize(DigitiltReader.getShared().getStabilitySampleSize());
		}
		else if (intent.getAction().equals(DigitiltReader.ACTION_STABILITY_THRESHOLD_CHANGED)) {
			this.stabilizerA.setThreshold(DigitiltReader.getShared().getStabilityThreshold());
			this.stabilizerB.setThreshold(DigitiltReader.getShared().getStabilityThreshold());
		}
		else if (intent.getAction().equals(DigitiltReader.ACTION_MOTION_THRESHOLD_CHANGED)) {
			this.aMotionStabilizer.setThreshold(DigitiltReader.getShared().getMotionThreshold());
			this.bMotionStabilizer.setThreshold(DigitiltReader.getShared().getMotionThreshold());
		}
	}
	
	public Inclinometer getInclinometer() {
		return this.inclinometer;
	}

	public void setInclinometer(Inclinometer value) {
		this.inclinometer = value;
		this.reading.inclinometer = value;
		
		// Arrays are allocated only on the first call, sized to the inclinometer's maximum
		// readings, so later calls keep the existing data. record and onResponse index into them,
		// so this must run first.
		if (this.reading.aData == null) {
			// Reading.EMPTY_VALUE marks depths that have no recorded value yet
			int readingCount = this.inclinometer.getMaximumReadings();
			this.reading.aData = new int[readingCount];
			Arrays.fill(this.reading.aData, Reading.EMPTY_VALUE);
			this.reading.aData180 = new int[readingCount];
			Arrays.fill(this.reading.aData180, Reading.EMPTY_VALUE);
			this.reading.bData = new int[readingCount];
			Arrays.fill(this.reading.bData, Reading.EMPTY_VALUE);
			this.reading.bData180 = new int[readingCount];
			Arrays.fill(this.reading.bData180, Reading.EMPTY_VALUE);
		}
	}
	
	public Reading getReading() {
		return this.reading;
	}
	
	/**
	 * A loaded reading with no inclinometer is tied to the survey's current one.
	 */
	public void setReading(Reading value) {
		if (value.inclinometer == null) {
			value.inclinometer = this.inclinometer;
		}
		this.reading = value;
	}
	
	/**
	 * Later record calls then write into this earlier reading's slots.
	 */
	public void correctReadingAtIndex(int index) {
		this.reading = this.inclinometer.readings.get(index);
	}
	
	/**
	 * With useLastStable false, this falls back to the last stable response when nothing has
	 * arrived since start or clear. It returns false and leaves the Reading untouched when no
	 * usable response exists.
	 */
	public boolean record(boolean useLastStable) {
		Response response = null;
		boolean result = true;
		
		synchronized (this.lock) {
			if (useLastStable) {
				response = this.lastStableResponse;
			} else {
				response = this.lastResponse;
				
				if (response == null) {
					response = this.lastStableResponse;
				}
			}
		}
		
		if (response == null || response.a == null || response.b == null) {
			result = false;
		} else {
			// This is a reference comparison, so the flag is true only when the chosen object is
			// the one last marked stable.
			this.lastRecordedReadingStable = response == this.lastStableResponse;
			this.hasRecordedReading = true;
			// A leading plus sign is stripped before parsing, so "+0123" becomes 123.
			updateAValue(this.depth, Integer.valueOf(response.a.replace("+", "")));
			updateBValue(this.depth, Integer.valueOf(response.b.replace("+", "")));
		}
		return result;
	}
	
	public void setMode180(boolean value) {
		this.mode180 = value;
		this.reading.mode180 = value;
	}
	
	public boolean isMode180() {
		return this.mode180;
	}
	
	public boolean isRunning() {
		return this.enabled;
	}
	
	/**
	 * Clearing both responses stops record from storing a value from an earlier run. A second
	 * start while enabled does nothing, so only one loop is started.
	 */
	public void start() {
		if (!this.enabled) {
			this.enabled = true;
			this.lastResponse = null;
			this.lastStableResponse = null;
			fetchReading();
		}
	}
	
	/**
	 * Each request runs on a new thread, and its outcome returns through onResponse, onCRCFail or
	 * onTimeout.
	 */
	public void fetchReading() {
		Thread updater = new RecordUpdateThread();
		updater.start();
	}
	
	/**
	 * This only clears the flag: a request already in flight still completes, but its onResponse
	 * will not request again.
	 */
	public void stop() {
		this.enabled = false;
	}
	
	@Override
	public void onResponse(Response response) {		
		// Any good reply ends a run of CRC failures.
		this.crcFailures = 0;
		int aVal = 0;
		int bVal = 0;
		boolean stable = false;
		boolean ready = false;
		 
		synchronized (this.lock) {
			// With overrides, both axes get the same value and the response strings are rewritten,
			// so listeners and record see it. For example, values {10, 20} give 10, 20, 10 on
			// successive replies.
			if (this.overrideValues == null) {
				aVal = Integer.valueOf(response.a.replace("+", ""));
				bVal = Integer.valueOf(response.b.replace("+", ""));
			} else {
				aVal = overrideValues[overrideIndex];
				bVal = overrideValues[overrideIndex];
				this.overrideIndex++;
				
				if (this.overrideIndex >= overrideValues.length) {
					this.overrideIndex = 0;
				}
				response.a = Integer.valueOf(aVal).toString();
				response.b = Integer.valueOf(bVal).toString();
			}
			
			this.lastResponse = response;
	
			// Both flags start from the A axis alone; the B check below can only lower them.
			stable = this.stabilizerA.isStable(aVal);
			ready = this.stabilizerA.isReady();
			
			if (this.mode180) {
				// Depth maps to a slot by rounding: top depth 1.0, interval 0.5 and depth 3.0 give
				// index 4. Each checksum is the new value plus the normal-pass value in that slot,
				// with an empty slot counted as 0, so 150 and -148 give 2.
				int index = Math.round((this.depth - this.inclinometer.topDepth) / this.inclinometer.depthInterval);
				int reference = this.reading.aData[index];
				
				if (reference == Reading.EMPTY_VALUE) {
					reference = 0;
				}
				int value = 0;
				
				try {
					value = Integer.valueOf(response.a.replace("+", ""));
					response.aChecksum = value + reference;
				} catch (NumberFormatException ex) {}
				
				reference = this.reading.bData[index];
				if (reference == Reading.EMPTY_VALUE) {
					reference = 0;
				}
				value = 0;
				
				try {					
					value = Integer.valueOf(response.b.replace("+", ""));
					response.bChecksum = value + reference;
				} catch (NumberFormatException ex) {}
			}
		}
		
		// An unstable B overrides A: with B ready the response is unstable, otherwise not ready. A
		// stable B leaves A's verdict as it is.
		if (!this.stabilizerB.isStable(bVal)) {
			if (this.stabilizerB.isReady()) {
				stable = false;
			} else {
				ready = false;
			}
		}
		
		if (stable && ready) {
			synchronized (this.lock) {
				this.lastStableResponse = response;
			}
		}
		
		if (DigitiltReader.getShared().isHandsFree() && this.onMotionChangeListener != null) {
			// Hands-free motion detection is skipped at the top depth.
			if (this.depth != this.inclinometer.topDepth)
			{
				// Consecutive ready but unstable A samples are counted, and reaching the
				// configured count fires a motion event and restarts the count.
				if (this.aMotionStabilizer.isStable(aVal)) {
					this.aMotionJerks = 0;
				} else if (this.aMotionStabilizer.isReady()) {
					this.aMotionJerks++;
					
					if (this.aMotionJerks == DigitiltReader.getShared().getMotionCountThreshold()) {
						this.aMotionJerks = 0;
						this.onMotionChangeListener.onMotionChange();
					}
				}
				
				if (this.bMotionStabilizer.isStable(bVal)) {
					this.bMotionJerks = 0;
				} else if (this.bMotionStabilizer.isReady()) {
					this.bMotionJerks++;
					
					// The B axis fires the same way but is throttled: after an event, more are
					// dropped until the motion delay in seconds has passed.
					if (this.bMotionJerks == DigitiltReader.getShared().getMotionCountThreshold()) {
						this.bMotionJerks = 0;
						
						Date now = new Date();
						
						if (this.lastDepthChanged != null) {
							this.calendar.setTime(this.lastDepthChanged);
							this.calendar.add(Calendar.SECOND, DigitiltReader.getShared().getMotionDelay());
						}
						// With no earlier change this value is unused, because the null check
						// below short-circuits.
						Date next = calendar.getTime();
						
						if (this.lastDepthChanged == null || now.after(next)) {
							this.lastDepthChanged = now;
							this.onMotionChangeListener.onMotionChange();
						}
					}
				}
			}
		}
		
		// Stability is reported only once ready; the second argument says whether it differs from
		// the last reported state.
		if (ready) {
			if (this.onStabilityChangedListener != null) {
				this.onStabilityChangedListener.onStabilityChanged(stable, this.lastStable != stable);
			}
			this.lastStable = stable;			
		}
		
		if (this.onResponseListener != null) {
			this.onResponseListener.onResponse(response);
		}
		
		// This paces polling to one request per 300 ms plus the round trip, and it blocks the
		// thread that delivered this callback.
		try {
			Thread.sleep(300);
		} catch (InterruptedException ex) {}
		
		if (this.enabled) {
			fetchReading();
		}
	}
	
	public OnResponseListener getOnResponseListener() {
		return this.onResponseListener;
	}
	
	public void setOnResponseListener(OnResponseListener value) {
		this.onResponseListener = value;
	}
	
	public void setDepth(float value) {
		// A new depth has nothing recorded yet, and the depth-change flag must be set again.
		this.hasRecordedReading = false;
		this.depth = value;
		this.reading.currentDepth = this.depth;
		this.readyForDepthChange = false;
	}
	
	public float getDepth() {
		return this.depth;
	}
	
	public void setOnStabilityChangedListener(OnStabilityChangedListener value) {
		this.onStabilityChangedListener = value;
	}
	
	public OnStabilityChangedListener getOnStabilityChangedListener() {
		return this.onStabilityChangedListener;
	}
	
	public void updateAValue(float depth, int value) {
		// Same mapping as in onResponse: the depth must give a slot below the inclinometer's
		// maximum readings.
		int index = Math.round((depth - this.inclinometer.topDepth) / this.inclinometer.depthInterval);
		
		if (this.mode180) {
			this.reading.aData180[index] = value;
		} else {
			this.reading.aData[index] = value;
		}
	}
	
	public void updateBValue(float depth, int value) {
		int index = Math.round((depth - this.inclinometer.topDepth) / this.inclinometer.depthInterval);
		
		if (this.mode180) {
			this.reading.bData180[index] = value;
		} else {
			this.reading.bData[index] = value;
		}
	}			
	
	public OnMotionChangeListener getOnMotionChangeListener() {
		return onMotionChangeListener;
	}

	public void setOnMotionChangeListener(OnMotionChangeListener value) {
		this.onMotionChangeListener = value;
	}	
	
	/**
	 * Stored responses and stability history are dropped so stability is judged afresh; motion
	 * counters are kept.
	 */
	public void clear() {
		synchronized (this.lock) {
			this.lastStableResponse = null;
			this.lastResponse = null;
		}
		this.stabilizerA.reset();
		this.stabilizerB.reset();
	}
	
	public boolean hasRecordedReading() {
		return this.hasRecordedReading;
	}
	
	public boolean isLastReadingStable() {
		return this.lastRecordedReadingStable;
	}
	
	/**
	 * Carries one request, passing the survey as the callback target.
	 */
	public class RecordUpdateThread extends Thread {
		@Override
		public void run() {
			DigitiltReader.getShared().getConnectionManager().getReading(me);
		}
	}

	@Override
	public void onCRCFail(Response response) {
		this.crcFailures++;
		
		if (this.crcFailures == 3) {
			this.crcFailures = 0;
			if (this.onResponseListener != null) {
				this.onResponseListener.onCRCFail(response);
			}
		} else {
			this.fetchReading();
		}
	}

	@Override
	public void onTimeout() {
		if (this.onResponseListener != null) {
			this.onResponseListener.onTimeout();
		}
		this.fetchReading();
	}

	public boolean isReadyForDepthChange() {
		return this.readyForDepthChange;
	}
	
	public void readyForDepthChange() {
		this.readyForDepthChange = true;
	}
	
	/**
	 * Null restores parsing of the probe's own values.
	 */
	public void overrideValues(int[] values) {
		synchronized (this.lock) {
			this.overrideValues = values;
		}
	}
}
