/*
 * Plain holder of probe and reel details, A and B data strings with their checksums, and location
 * values, all as public fields.
 */
package com.alnerio.digitiltreader.model;

public class Response {
	public String elevation;
	public String latitude;
	public int aChecksum;
	public String a;
	public int bChecksum;
	public String b;
	public String probeSerial;
	public String probeModel;
	public String probeFirmware;
	public String probeType;
	public String probeUnits;
	public String probeLength;
	public String calibrationDate;
	public String reelFirmware;
	public String sensorType;
	public String battery;
}
