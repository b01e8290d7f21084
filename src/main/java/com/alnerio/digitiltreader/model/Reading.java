/*
 * Holds one survey of an inclinometer: header values such as date, probe serial, constants,
 * rotations, offsets and sensitivities, plus A and B axis arrays and their 180-degree counterparts
 * indexed by depth station. fromArray fills only the header fields from a CSV row, leaving the
 * data arrays null, and returns null for any bad row. Custom serialization writes every field
 * except inclinometer, which Inclinometer.readObject restores. getAValue and getBValue need that
 * back-reference to map a depth onto an array index.
 */
package com.alnerio.digitiltreader.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Reading implements Serializable {
	private static final long serialVersionUID = -8608891808955541346L;
	
	/**
	 * Static, so shared by all instances, and recreated on every fromArray call.
	 */
	protected static SimpleDateFormat dateFormat;
	protected static SimpleDateFormat otherDateFormat;
	/**
	 * Marker standing in for a null userName or serialNumber in the stream; readObject maps it
	 * back to null.
	 */
	public static final String NULL = "<NULL>";
	public static final int EMPTY_VALUE = -31111277;
	
	/**
	 * Back-reference to the owning inclinometer; writeObject leaves it out.
	 */
	public Inclinometer inclinometer;
	public int numPasses = 0;
	public Date date;
	public String userName;
	public int[] aData;
	public int[] aData180;
	public int[] bData;
	public int[] bData180;
	public float currentDepth;
	public boolean mode180;
	public int actualConstant = 100000;
	public String serialNumber;
	public int numReadings;
	public float rotationA;
	public float rotationB;
	public float offsetA;
	public float offsetB;
	public float sensitivityA = 1.0f;
	public float sensitivityB = 1.0f;
	public int surveyType = 0;
	public boolean corrected;
	public boolean cutAtBottom;
	public float waterLevel;
	public boolean isV2 = false;

	/**
	 * Field order here must match readObject exactly; date is written as an object and may be
	 * null.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(aData);
		out.writeObject(aData180);
		out.writeObject(bData);
		out.writeObject(bData180);
		out.writeBoolean(corrected);
		out.writeObject(date);
		out.writeObject(userName == null ? NULL : userName);
		out.writeObject(serialNumber == null ? NULL : serialNumber);
		out.writeFloat(currentDepth);
		out.writeBoolean(mode180);
		out.writeInt(actualConstant);
		out.writeInt(numPasses);
		out.writeInt(numReadings);
		out.writeFloat(rotationA);
		out.writeFloat(rotationB);
		out.writeFloat(offsetA);
		out.writeFloat(offsetB);
		out.writeFloat(sensitivityA);
		out.writeFloat(sensitivityB);
		out.writeInt(surveyType);
		out.writeBoolean(cutAtBottom);
		out.writeFloat(waterLevel);
		out.writeBoolean(isV2);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		aData = (int[]) in.readObject();
		aData180 = (int[]) in.readObject();
		bData = (int[]) in.readObject();
		bData180 = (int[]) in.readObject();
		corrected = in.readBoolean();
		date = (Date) in.readObject();
		userName = (String) in.readObject();
		if(userName.equals(NULL))
			userName = null;
		serialNumber = (String) in.readObject();
		if(serialNumber.equals(NULL))
			serialNumber = null;
		currentDepth = in.readFloat();
		mode180 = in.readBoolean();
		actualConstant = in.readInt();
		numPasses = in.readInt();
		numReadings = in.readInt();
		rotationA = in.readFloat();
		rotationB = in.readFloat();
		offsetA = in.readFloat();
		offsetB = in.readFloat();
		sensitivityA = in.readFloat();
		sensitivityB = in.readFloat();
		surveyType = in.readInt();
		cutAtBottom = in.readBoolean();
		waterLevel = in.readFloat();
		isV2 = in.readBoolean();
	}

	/**
	 * Requires at least 15 columns, with column 0 unused; a shorter row or any parse failure gives
	 * null instead of an exception.
	 */
	public static Reading fromArray(String[] row) {
		Reading reading = new Reading();
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		otherDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (row.length >= 15) {
			try {
				try {
					reading.date = dateFormat.parse(row[1]);
				} catch (ParseException e1) {
					// When neither date format matches, reading becomes null and the next
					// assignment throws a NullPointerException, which the outer catch turns into a
					// null result.
					try {
						reading.date = otherDateFormat.parse(row[1]);
					} catch (ParseException e) {
						reading = null;
					}
				}
					reading.numPasses = Integer.valueOf(row[2]);
					reading.numReadings = Integer.valueOf(row[3]);
					reading.serialNumber = row[4];
					reading.actualConstant = Integer.valueOf(row[5]);
					reading.rotationA = Float.valueOf(row[6]);
					reading.rotationB = Float.valueOf(row[7]);
					reading.offsetA = Float.valueOf(row[8]);
					reading.offsetB = Float.valueOf(row[9]);
					reading.sensitivityA = Float.valueOf(row[10]);
					reading.sensitivityB = Float.valueOf(row[11]);
					reading.userName = row[12];
					reading.surveyType = Integer.valueOf(row[13]);
					// Only the exact text True sets corrected; true or TRUE leave it false.
					reading.corrected = row[14].equals("True");
					// Rows with 17 or more columns are treated as the newer layout;
					// Boolean.valueOf accepts true in any case and treats anything else as false.
					if (row.length >= 17) {
						reading.isV2 = true;
						reading.cutAtBottom = Boolean.valueOf(row[15]);
						reading.waterLevel = Float.valueOf(row[16]);
					}
			} catch (Exception e) {
				reading = null;
			}
		} else
			reading = null;
		return reading;
	}

	/**
	 * Converts depth into a station index by rounding (depth - topDepth) / depthInterval: top 0.5,
	 * interval 0.5 and depth 3.0 give index 5; depths outside the range throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getAValue(double depth, boolean mode180) {
		return (mode180 ? aData180 : aData)[(int) Math.round((depth - inclinometer.topDepth) / inclinometer.depthInterval)];
	}

	public int getBValue(double depth, boolean mode180) {
		return (mode180 ? bData180 : bData)[(int) Math.round((depth - inclinometer.topDepth) / inclinometer.depthInterval)];
	}

	/**
	 * Equal only when all four arrays match in length and content and actualConstant, corrected,
	 * numPasses and surveyType agree; date, user, serial and calibration values are ignored.
	 */
	public boolean equals(Object other) {
		if (other instanceof Reading) {
			Reading reading = (Reading) other;
				if (aData.length == reading.aData.length && bData.length == reading.bData.length && aData180.length == reading.aData180.length && bData180.length == reading.bData180.length) {
					for (int i = 0; i < aData.length; i++) {
						if (aData[i] != reading.aData[i])
							return false;
					}
					
					for (int i = 0; i < bData.length; i++) {
						if (bData[i] != reading.bData[i])
							return false;
					}
					
					for (int i = 0; i < aData180.length; i++) {
						if (aData180[i] != reading.aData180[i])
							return false;
					}
					
					for (int i = 0; i < bData180.length; i++) {
						if (bData180[i] != reading.bData180[i])
							return false;
					}

					return actualConstant == reading.actualConstant && corrected == reading.corrected && numPasses == reading.numPasses && surveyType == reading.surveyType;
				}
		}
		
		return false;
	}
}
