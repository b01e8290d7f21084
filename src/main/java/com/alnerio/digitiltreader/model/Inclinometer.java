/*
 * Holds one inclinometer's site, name, depth range, units, location and probe settings together
 * with its list of Reading objects. Instances come from a CSV line through fromCSV and fromArray,
 * which mark bad rows with valid rather than throwing. They are persisted by custom writeObject
 * and readObject, which must keep the same field order. Identity for equals, compareTo and
 * getFileName rests on site and name, while equalsDeep compares only the readings. The depth
 * fields drive getMaximumReadings and also let Reading turn a depth into an array index.
 */
package com.alnerio.digitiltreader.model;

import android.util.FloatMath;

import au.com.bytecode.opencsv.CSVReader;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.DigitiltReader.Unit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class Inclinometer implements Serializable, Comparable<Inclinometer> {
	private static final long serialVersionUID = 6157796367323571684L;
	
	public String site;
	public String name;
	public String description;
	public int a0Direction = 0;
	public Unit displayUnit = Unit.Millimeter;
	public Unit depthUnit = Unit.Meter;
	public float topDepth = 0;
	public float bottomDepth = 0;
	public float depthInterval = 0.5f;
	public float depthOffset = 0;
	public float stickup = 0;
	public boolean valid = false;
	public String fileName = "";

	public double latitude = 0;
	public double longitude = 0;
	public double elevation = 0;

	public int probeConstant = 100000;
	public int orientationCorrection = 0;

	public List<Reading> readings = new ArrayList<Reading>();

	/**
	 * Marker written in place of null strings, since each string goes through writeObject;
	 * getString turns it back into null when reading.
	 */
	public static final CharSequence NULL = "<null>";
	
	/**
	 * Writes fields in a fixed order that readObject reads back one for one; adding, removing or
	 * reordering a field here without the same change there breaks streams written earlier.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(name == null ? NULL : name);
		out.writeObject(site == null ? NULL : site);
		out.writeObject(description == null ? NULL : description);
		out.writeInt(a0Direction);
		out.writeObject(displayUnit);
		out.writeObject(depthUnit);
		out.writeFloat(topDepth);
		out.writeFloat(bottomDepth);
		out.writeFloat(depthInterval);
		out.writeFloat(depthOffset);
		out.writeFloat(stickup);
		out.writeObject(readings);
		out.writeBoolean(valid);
		out.writeObject(fileName == null ? NULL : fileName);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeDouble(elevation);
		out.writeInt(probeConstant);
		out.writeInt(orientationCorrection);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		name = getString((String) in.readObject());
		site = getString((String) in.readObject());
		description = getString((String) in.readObject());
		a0Direction = in.readInt();
		displayUnit = (DigitiltReader.Unit) in.readObject();
		depthUnit = (DigitiltReader.Unit) in.readObject();
		topDepth = in.readFloat();
		bottomDepth = in.readFloat();
		depthInterval = in.readFloat();
		depthOffset = in.readFloat();
		stickup = in.readFloat();
		readings = (List<Reading>) in.readObject();
		// Reading does not serialize its inclinometer field, so each deserialized reading gets its
		// back-reference restored here; getAValue and getBValue depend on it.
		for (Reading reading : readings) {
			reading.inclinometer = this;
		}
		valid = in.readBoolean();
		fileName = getString((String) in.readObject());
		latitude = in.readDouble();
		longitude = in.readDouble();
		elevation = in.readDouble();
		probeConstant = in.readInt();
		orientationCorrection = in.readInt();
	}

	/**
	 * Maps the NULL marker back to null; the argument must be non-null, which holds because
	 * writeObject never writes null for these fields.
	 */
	protected String getString(String string) {
		return string.equals(NULL) ? null : string;
	}

	/**
	 * Copies every field into value; readings is assigned by reference, so both objects then share
	 * and change one list.
	 */
	public void copyTo(Inclinometer value) {
		value.name = name;
		value.site = site;
		value.description = description;
		value.a0Direction = a0Direction;
		value.depthUnit = depthUnit;
		value.topDepth = topDepth;
		value.bottomDepth = bottomDepth;
		value.depthInterval = depthInterval;
		value.stickup = stickup;
		value.depthOffset = depthOffset;
		value.readings = readings;
		value.displayUnit = displayUnit;
		value.valid = valid;
		value.fileName = fileName;
		value.latitude = latitude;
		value.longitude = longitude;
		value.elevation = elevation;
		value.probeConstant = probeConstant;
		value.orientationCorrection = orientationCorrection;
	}

	/**
	 * Parses only the first CSV row; an IOException while reading leaves the result null, and
	 * errors on close are ignored.
	 */
	public static Inclinometer fromCSV(String data) {
		CSVReader csv = new CSVReader(new StringReader(data));
		Inclinometer inclinometer = null;
		try {
			String[] row = csv.readNext();
			inclinometer = Inclinometer.fromArray(row);
		} catch (IOException ex) {
		}
		if (csv != null) {
			try {
				csv.close();
			} catch (IOException ex) {
			}
		}
		return inclinometer;
	}

	public static Inclinometer fromArray(String[] data) {
		Inclinometer inclinometer = new Inclinometer();
		inclinometer.valid = true;
		// A row must have exactly 16 columns, and column 0 is never read; any other count returns
		// an object with defaults in every field and valid set to false.
		if (data.length == 16) {
			inclinometer.site = data[1];
			inclinometer.name = data[2];
			inclinometer.description = data[3];

			try {
				inclinometer.a0Direction = Integer.valueOf(data[4]);
				inclinometer.topDepth = Float.valueOf(data[5]);
				inclinometer.bottomDepth = Float.valueOf(data[6]);
				inclinometer.depthInterval = Float.valueOf(data[7]);
				// A zero interval is rejected because getMaximumReadings and Reading's
				// depth-to-index math divide by it.
				if (inclinometer.depthInterval == 0)
					inclinometer.valid = false;
				inclinometer.depthOffset = Float.valueOf(data[8]);
				inclinometer.latitude = Double.valueOf(data[9]);
				inclinometer.longitude = Double.valueOf(data[10]);
				inclinometer.elevation = Double.valueOf(data[11]);
				inclinometer.probeConstant = Integer.valueOf(data[12]);
				inclinometer.orientationCorrection = Integer.valueOf(data[13]);
			} catch(NumberFormatException ex) {
				inclinometer.valid = false;
			}

			if (inclinometer != null) {
				String u = data[14];
				Unit unit = null;
				// Unrecognized depth unit text yields a null depthUnit; display units likewise map
				// dm, mm, de and in and fall back to null.
				if (u.equals("Feet"))
					unit = Unit.Foot;
				else if (u.equals("Meters"))
					unit = Unit.Meter;

				inclinometer.depthUnit = unit;

				u = data[15];
				if (u.equals("dm"))
					unit = Unit.DigiMetric;
				else if (u.equals("mm"))
					unit = Unit.Millimeter;
				else if (u.equals("de"))
					unit = Unit.DigiEnglish;
				else if (u.equals("in"))
					unit = Unit.Inch;
				else
					unit = null;

				inclinometer.displayUnit = unit;
			}
		} else
			inclinometer.valid = false;
		return inclinometer;
	}

	public boolean equals(Object other) {
		if (other instanceof Inclinometer) {
			Inclinometer inc = (Inclinometer) other;
			// Both objects need non-null name and site, otherwise they are never equal; comparison
			// ignores case and includes getFileName, which may set fileName on either object.
			if (name != null && site != null && inc.name != null & inc.site != null) {
				return name.equalsIgnoreCase(inc.name) && site.equalsIgnoreCase(inc.site) && getFileName().equalsIgnoreCase(inc.getFileName());
			}
		}
		return false;
	}

	/**
	 * Counts depth stations including both ends, rounding a partial last interval up: top 0.5,
	 * bottom 30.5, interval 0.5 gives 60 + 1 = 61; top 0, bottom 10, interval 3 gives ceil(3.33) +
	 * 1 = 5.
	 */
	public int getMaximumReadings() {
		return (int) FloatMath.ceil((bottomDepth - topDepth) / depthInterval) + 1;
	}

	/**
	 * Builds and stores a default name when none is set, so site S1 and name I2 give S1-I2.dux; a
	 * null site or name becomes the text null.
	 */
	public String getFileName() {
		if (fileName == null || fileName.isEmpty())
			fileName = site + '-' + name + ".dux";
		return fileName;
	}

	@Override
	public int compareTo(Inclinometer another) {
		// Orders case-insensitively by the site-name text, the same stem the default file name
		// uses.
		return (site + '-' + name).compareToIgnoreCase(another.site + '-' + another.name);
	}

	/**
	 * Compares only the readings, pairwise in list order through Reading.equals; header fields are
	 * not checked.
	 */
	public boolean equalsDeep(Inclinometer inclinometer) {
		if (readings.size() == inclinometer.readings.size()) {
			for (int i = 0; i < inclinometer.readings.size(); i++) {
				if (!readings.get(i).equals(inclinometer.readings.get(i)))
					return false;
			}
		} else
			return false;

		return true;
	}
}
