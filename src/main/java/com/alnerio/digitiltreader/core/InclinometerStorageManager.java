/*
 * Stores inclinometer installations as comma-separated .dux files under the app's folder in the
 * public Downloads directory, keeps an Outbox copy of each finished file, and keeps unfinished
 * readings as serialized bookmarks in a system directory. The constructor creates these folders
 * and moves files out of an older location. getInclinometer parses a file into an Inclinometer
 * with its Readings, and saveInclinometer with writeReading writes the same layout back: one
 * installation row, then for each reading a survey header row followed by five-field depth rows.
 * finishSurvey joins these steps: it appends the reading, drops its bookmark, rewrites the file
 * and copies it into the Outbox.
 */
package com.alnerio.digitiltreader.core;

import android.os.Environment;

import au.com.bytecode.opencsv.CSVReader;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InclinometerStorageManager extends StorageManager {

	/**
	 * Format writeReading uses for the date in each survey header.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	protected SimpleDateFormat otherDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected boolean refreshing;
	
	public InclinometerStorageManager(File systemDirectory, StorageManager preferencesManager) {
		super(null);
		
		// The older location was a folder of the same name at the external storage root; new data
		// goes under Downloads.
		File externalDownloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File externalRootDirectory = Environment.getExternalStorageDirectory();
		File oldDirectory = new File(externalRootDirectory, DigitiltReaderApp.getShared().getString(R.string.directory_name));
		
		File parentDirectory = new File(externalDownloadsDirectory, DigitiltReaderApp.getShared().getString(R.string.directory_name));
		// mkdir results are ignored: it returns false both when the folder already exists and when
		// it cannot be created.
		parentDirectory.mkdir();
		
		inclinometerDirectory = new File(parentDirectory, "Inclinometer Data");
		inclinometerDirectory.mkdir();
		
		outboxDirectory = new File(parentDirectory, "Outbox");
		outboxDirectory.mkdir();
		
		// Bookmarks live in the caller's system directory, not in the shared Downloads folder.
		bookmarksDirectory = new File(systemDirectory, "Bookmarks");
		bookmarksDirectory.mkdir();
		
		// Move files from the old location into the downloads directory
		if (oldDirectory.exists()) {
			File oldInclinometerDirectory = new File(oldDirectory, "Inclinometer Data");
			File[] files = oldInclinometerDirectory.listFiles();
			if (files != null) {
				for (File file : files) {
					// A renameTo that fails, for example across file systems, is ignored and
					// leaves the file in the old folder.
					file.renameTo(new File(inclinometerDirectory, file.getName()));
				}
			}
			files = new File(oldDirectory, "Outbox").listFiles();
			if (files != null) {
				for (File file : files) {
					file.renameTo(new File(outboxDirectory, file.getName()));
				}
			}
			// Only folders that the moves left empty are removed, so a file that failed to move,
			// or anything else kept there, stays where it is.
			oldInclinometerDirectory.delete();
			new File(oldDirectory, "Outbox").delete();
			new File(oldDirectory, "System").delete();
			oldDirectory.delete();
		}

		// Only names ending in .dux are listed by getInclinometers.
		fileFilter = new FilenameFilter() {
			public boolean accept(File dir, String name){
				return name.endsWith(".dux");
			}
		};
	}

	/**
	 * Deletes depth first and keeps going after a failure. Returns false if any file or folder
	 * could not be removed. A folder whose child failed is also kept, because File.delete does not
	 * remove a non-empty folder.
	 */
	public static boolean deleteFile(File file) {
		boolean result = true;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File childFile : files) {
					if (!deleteFile(childFile)) {
						result = false;
					}
				}
			}
		}
		if (!file.delete()) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns true only when both maps have the same keys with equal values. Equal sizes plus the
	 * first loop already imply this, so the second loop repeats the check from the other side. A
	 * null value under a key throws NullPointerException at equals.
	 */
	public static boolean areMapsEquals(Map<String, String> left, Map<String, String> right) {
		if (left.size() == right.size()) {
			for (String key : left.keySet()) {
				if (right.containsKey(key)) {
					if (!left.get(key).equals(right.get(key))) {
						return false;
					}
				}
				else {
					return false;
				}
			}
			for (String key : right.keySet()) {
				if (left.containsKey(key)) {
					if (!right.get(key).equals(left.get(key))) {
						return false;
					}
				}
				else {
					return false;
				}
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Maps each matching file name to its MD5 hex string. Returns null when the path is not a
	 * directory or cannot be listed, and an empty map for an empty folder. An IOException from md5
	 * propagates.
	 */
	public static Map<String, String> getDirectoryMap(File directory, FilenameFilter filenameFilter) throws IOException {
		Map<String, String> result = null;
		if (directory.isDirectory()) {
			File[] files = directory.listFiles(filenameFilter);
			if (files != null) {
				result = new HashMap<String, String>();
				for (File file : files) {
					result.put(file.getName(), md5(file));
				}
			}
		}
		return result;
	}

	/**
	 * Feeds the file into MD5 in 1 KB chunks and returns 32 lowercase hex characters for the 16
	 * digest bytes. The & 0xff keeps negative bytes from sign-extending, so -1 prints as ff.
	 * Returns null if MD5 is unavailable.
	 */
	public static String md5(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}

			try {
				is.close();
			} catch (IOException e) {}

			byte[] data = digest.digest();
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				result.append(String.format("%02x", data[i] & 0xff));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			try {
				is.close();
			} catch (IOException e1) {}
			return null;
		}
	}
	
	/**
	 * Copies at most maximumCount items into an array of length min(size, maximumCount). For
	 * example, 5 items with a maximum of 3 give the first 3, and a shorter list gives an array of
	 * the list's own length.
	 */
	public static int[] getIntArrayFromList(List<Integer> list, int maximumCount, int unknownValue) {
		int count = Math.min(list.size(), maximumCount);
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
		    int value;
		    if (i < list.size()) {
		        value = list.get(i);
		    }
		    else {
		        value = unknownValue;
		    }
			result[i] = value;
		}
		return result;
	}
	
	/**
	 * Returns null for a null file or when a survey header is rejected. Otherwise returns an
	 * Inclinometer whose valid flag reports whether the installation row and the following rows
	 * parsed. Throws FileNotFoundException when the file cannot be opened.
	 */
	public Inclinometer getInclinometer(File file) throws FileNotFoundException {
		Inclinometer result;
		
		if (file == null) {
			result = null;
		}
		else {
			// Create CSVReader
			FileReader fileReader = new FileReader(file);
			CSVReader reader = new CSVReader(fileReader, ',');
			String[] record = null;
			try {
				record = reader.readNext();
				// An empty file becomes an invalid inclinometer, and its site and name are then
				// taken from the file name further down.
				if (record == null) {
					result = new Inclinometer();
					result.valid = false;
				}
				else {
					result = Inclinometer.fromArray(record);
				}
			} catch (IOException e) {
				result = new Inclinometer();
				result.valid = false;
			}
			
			result.fileName = file.getName();
	
			if (result.valid) {
			    Reading currentReading = null;
			    List<Integer> aList = new ArrayList<Integer>();
			    List<Integer> a180List = new ArrayList<Integer>();
			    List<Integer> bList = new ArrayList<Integer>();
			    List<Integer> b180List = new ArrayList<Integer>();
			    // Caps the length of each reading's data arrays.
			    int maximumReadings = result.getMaximumReadings();
		
			    // Starting one interval above the top makes the first expected depth equal
			    // topDepth, so a first row at topDepth adds no padding.
			    float lastDepth = result.topDepth - result.depthInterval;
				// Read and parse data from CSV Reader until done
			    try {
					while ((record = reader.readNext()) != null) {
					    // A five-field row is a depth row: depth, A, A180, B, B180.
					    if (record.length == 5) {
					        float currentDepth = Float.valueOf(record[0]);
					        // Fill skipped depths with the unknown value
					        for (float i = lastDepth + result.depthInterval; i < currentDepth; i += result.depthInterval) {
					            aList.add(Reading.EMPTY_VALUE);
		                        a180List.add(Reading.EMPTY_VALUE);
		                        bList.add(Reading.EMPTY_VALUE);
		                        b180List.add(Reading.EMPTY_VALUE);
					        }
					        
					        aList.add(Integer.valueOf(record[1]));
		                    a180List.add(Integer.valueOf(record[2]));
		                    bList.add(Integer.valueOf(record[3]));
		                    b180List.add(Integer.valueOf(record[4]));
					        lastDepth = currentDepth;
					    }
					    else if (record.length < 15) {
							result.valid = false;
							break;
						}
					    else {
		                    // A new header closes the previous survey: its collected columns
		                    // become arrays before the lists are cleared.
		                    if (currentReading != null) {
		                        currentReading.aData = getIntArrayFromList(aList, maximumReadings, Reading.EMPTY_VALUE);
		                        currentReading.aData180 = getIntArrayFromList(a180List, maximumReadings, Reading.EMPTY_VALUE);
		                        currentReading.bData = getIntArrayFromList(bList, maximumReadings, Reading.EMPTY_VALUE);
		                        currentReading.bData180 = getIntArrayFromList(b180List, maximumReadings, Reading.EMPTY_VALUE);
								result.readings.add(currentReading);
						    }
							
		                    currentReading = Reading.fromArray(record);
		                    if (currentReading != null) {
		                        aList.clear();
		                        a180List.clear();
		                        bList.clear();
		                        b180List.clear();
		                    }
		                    else {
		                        // A header that Reading.fromArray rejects discards the whole file,
		                        // and getInclinometers then leaves it out.
		                        result = null;
		                    	break;
		                    }
						}
					}
	
		            // The last survey has no header after it, so it is closed here once the loop
		            // ends.
		            if (currentReading != null) {
		                currentReading.aData = getIntArrayFromList(aList, maximumReadings, Reading.EMPTY_VALUE);
		                currentReading.aData180 = getIntArrayFromList(a180List, maximumReadings, Reading.EMPTY_VALUE);
		                currentReading.bData = getIntArrayFromList(bList, maximumReadings, Reading.EMPTY_VALUE);
		                currentReading.bData180 = getIntArrayFromList(b180List, maximumReadings, Reading.EMPTY_VALUE);
		                result.readings.add(currentReading);
		            }
				} catch (IOException | NumberFormatException e1) {
					// A depth row that is not numbers marks the file invalid, as a read error does.
					result.valid = false;
				}
			} else {
				// For an invalid file, site and name come from the file name: the text before the
				// first dot is split on '-', so SiteA-Hole1.dux gives site SiteA and name Hole1.
				result.fileName = file.getName();
				String fileName = file.getName().split("\\.")[0];
	
				String[] component = fileName.split("-");
				result.site = component[0];
				if (component.length > 1) {
					result.name = component[1];
				}
			}
	
	        try {
	            if (reader != null) {
	                reader.close();
	            }
	        } catch (IOException e) {}
		}
		
		return result;
	}

	/**
	 * Parses every .dux file in the data folder and skips any that return null or disappear before
	 * they are opened; invalid inclinometers are kept. Returns null when the folder cannot be
	 * listed.
	 */
	public List<Inclinometer> getInclinometers() {
		List<Inclinometer> result = new ArrayList<Inclinometer>();
		
		File[] files = inclinometerDirectory.listFiles(fileFilter);
		if (files == null) {
			result = null;
		}
		else {
			for (File file : files) {
				Inclinometer inclinometer = null;
				try {
					inclinometer = getInclinometer(file);
				} catch (FileNotFoundException e) {
				}
				if (inclinometer != null) {
					result.add(inclinometer);
				}
			}
		}

		return result;
	}

	/**
	 * Serializes an unfinished reading under the inclinometer's file name. Returns false and
	 * writes nothing when site or name is empty. True means only that both were non-empty, not
	 * that saveObject succeeded.
	 */
	public boolean saveReading(Inclinometer inclinometer, Reading newReading) {
        boolean result = false;
        
		String name = inclinometer.name;
		String site = inclinometer.site;
		if (name != null && name.length() != 0 &&
			site != null && site.length() != 0) {
			result = true;
			
			saveObject(newReading, new File(bookmarksDirectory, inclinometer.getFileName()));
		}

		return result;
	}
	
	/**
	 * Rewrites the whole file, replacing earlier contents, and returns it. Returns null when site
	 * or name is empty or when writing fails.
	 */
	public File saveInclinometer(Inclinometer inclinometer) {
		File file = null;
		FileWriter writer = null;
		
		String name = inclinometer.name;
		String site = inclinometer.site;
		if (name != null && name.length() != 0 &&
				site != null && site.length() != 0) {
			file = new File(inclinometerDirectory, inclinometer.getFileName());
		}
		else {
			return file;
		}
		
		try {
			String calibratedTo;
			// Any display unit other than the three listed is written as mm.
			if (inclinometer.displayUnit == DigitiltReader.Unit.DigiEnglish) {
				calibratedTo = "de";
			}
			else if (inclinometer.displayUnit == DigitiltReader.Unit.DigiMetric) {
				calibratedTo = "dm";
			}
			else if (inclinometer.displayUnit == DigitiltReader.Unit.Inch) {
				calibratedTo = "in";
			}
			else {
				calibratedTo = "mm";
			}
			
			writer = new FileWriter(file, false);
			
			// The English locale keeps '.' as the decimal separator. Coordinates get exactly 6
			// decimals and elevation 1, so 12.5 gives 12.500000 and then 12.5. Grouping stays on,
			// so an elevation of 1234.5 becomes 1,234.5, which joinArray then quotes.
			NumberFormat locationFormat = DecimalFormat.getInstance(Locale.ENGLISH);
			locationFormat.setMinimumFractionDigits(6);
			locationFormat.setMaximumFractionDigits(6);
			String latitude = locationFormat.format(inclinometer.latitude);
			String longitude = locationFormat.format(inclinometer.longitude);
			locationFormat.setMinimumFractionDigits(1);
			locationFormat.setMaximumFractionDigits(1);
			String elevation = locationFormat.format(inclinometer.elevation);
			
			// This row is the first record that getInclinometer passes to Inclinometer.fromArray,
			// so the field order must stay in step with it.
			String installationString = joinArray(new String[] {"Installation v1",
					getStringForWriting(inclinometer.site),
					getStringForWriting(inclinometer.name),
					getStringForWriting(inclinometer.description),
					Integer.valueOf(inclinometer.a0Direction).toString(),
					Float.valueOf(inclinometer.topDepth).toString(),
					Float.valueOf(inclinometer.bottomDepth).toString(),
					Float.valueOf(inclinometer.depthInterval).toString(),
					Float.valueOf(inclinometer.depthOffset).toString(),
					latitude,
					longitude,
					elevation,
					Integer.valueOf(inclinometer.probeConstant).toString(),
					Integer.valueOf(inclinometer.orientationCorrection).toString(),
					(inclinometer.depthUnit == DigitiltReader.Unit.Foot ? "Feet" : "Meters"),
					calibratedTo}, ",", "\"").toString();
			writer.append(installationString).append("\n");
			
			for (Reading reading : inclinometer.readings) {
				writeReading(writer, inclinometer, reading);
			}
		} catch (IOException e) {
			file = null;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {}
		}
		
		return file;
	}
	
    /**
     * Quotes a field only when it contains the delimiter, the quote, a backslash or a line break,
     * doubling the quotes and backslashes in it as the CSV reader expects. Example:
     * {"a","b,c","d"} gives a,"b,c",d.
     */
    protected static CharSequence joinArray(String[] array, CharSequence delim, CharSequence quote) {
        StringBuilder strb = new StringBuilder();
        int i = 0;
        // The last field is appended after the loop without the quoting check; an empty array
        // throws ArrayIndexOutOfBoundsException at array[0].
        for ( ; i < array.length - 1; i++) {
            if (quote != null && (array[i].contains(delim) || array[i].contains(quote) || array[i].contains("\\") || array[i].contains("\n"))) {
            	strb.append(quote).append(array[i].replace("\\", "\\\\").replace(quote, quote.toString() + quote));
            	strb.append(quote);
            } else {
                strb.append(array[i]);
            }
	        strb.append(delim);
        }
        strb.append(array[i]);
        return strb;
    }
    
    /**
     * Writes one survey: a header row, then one five-field row per entry in aData. aData180, bData
     * and bData180 must each be at least as long as aData.
     */
    protected void writeReading(Writer writer, Inclinometer inclinometer, Reading reading) throws IOException {
    	// Two passes when any 180 value is known
    	int readings = 1;
    	for (int i = 0; i < reading.aData180.length; i++) {
    		if (reading.aData180[i] != Reading.EMPTY_VALUE || reading.bData180[i] != Reading.EMPTY_VALUE) {
    			readings = 2;
    			break;
    		}
    	}

		String readingHeaderString = joinArray(new String[] {"Survey v1",
				dateFormat.format(reading.date == null ? new Date() : reading.date),
				Integer.valueOf(readings).toString(),
				Integer.valueOf(reading.aData.length).toString(),
				getStringForWriting(reading.serialNumber),
				Integer.valueOf(reading.actualConstant).toString(),
				Float.valueOf(reading.rotationA).toString(),
				Float.valueOf(reading.rotationB).toString(),
				Float.valueOf(reading.offsetA).toString(),
				Float.valueOf(reading.offsetB).toString(),
				Float.valueOf(reading.sensitivityA).toString(),
				Float.valueOf(reading.sensitivityB).toString(),
				getStringForWriting(reading.userName),
				Integer.valueOf(reading.surveyType).toString(),
				reading.corrected ? "True" : "False"}, ",", "\"").toString();
		writer.append(readingHeaderString).append("\n");
		
		for (int i = 0; i < reading.aData.length; i++) {
			// Depth is recomputed from the position: top 0.5, interval 0.5 and index 3 give 2.0.
			// Entries padded as empty when read come back as rows of zeros through getValue.
			float depth = inclinometer.topDepth + (inclinometer.depthInterval * i);
			String record = joinArray(new String[] {Float.valueOf(depth).toString(),
					Integer.valueOf(getValue(reading.aData[i])).toString(),
					Integer.valueOf(getValue(reading.aData180[i])).toString(),
					Integer.valueOf(getValue(reading.bData[i])).toString(),
					Integer.valueOf(getValue(reading.bData180[i])).toString()}, ",", "\"").toString();
			writer.append(record).append("\n");
		}
    }
    
    /**
     * Turns the empty marker into 0 for output and passes every other value through unchanged.
     */
    public static int getValue(int value) {
        if (value == Reading.EMPTY_VALUE) {
            value = 0;
        }
        return value;
    }
	
	/**
	 * The bookmark is deleted before saving, so it is gone even if saving fails. The Outbox copy
	 * is made only when the save returns a file.
	 */
	public boolean finishSurvey(Inclinometer inclinometer, Reading newReading) {
		boolean result;
		if (newReading != null) {
			inclinometer.readings.add(newReading);
		}
		new File(bookmarksDirectory, inclinometer.getFileName()).delete();
		File file = saveInclinometer(inclinometer);
		result = file != null;
		if (result) {
			File outboxFile = new File(outboxDirectory, file.getName());
			DigitiltReader.copyFile(file, outboxFile);
		}
		return result;
	}

	protected static String getStringForWriting(String value) {
		return value == null ? "" : value;
	}
	
	/**
	 * Removes the data file and its Outbox and bookmark copies by file name; each delete result is
	 * ignored.
	 */
	public void deleteInclinometer(Inclinometer inclinometer) {
		File file = new File(inclinometerDirectory, inclinometer.getFileName());
		file.delete();
		new File(outboxDirectory, file.getName()).delete();
		new File(bookmarksDirectory, file.getName()).delete();
	}
	
	public File getOutboxFile(Inclinometer inclinometer) {
		return new File(outboxDirectory, inclinometer.getFileName());
	}
	
	/**
	 * A subfolder that is not empty stays, because File.delete cannot remove it.
	 */
	public void clearOutbox() {
		for (File file : outboxDirectory.listFiles()) {
			file.delete();
		}
	}
	
	/**
	 * Opens the Outbox copy rather than the data-folder file, and returns null when it does not
	 * exist.
	 */
	public InputStream openInclinometerFile(Inclinometer inclinometer) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(outboxDirectory, inclinometer.getFileName()));
		} catch (FileNotFoundException e) {
		}
		return inputStream;
	}
	
	/**
	 * Reads back what saveReading stored under the same file name.
	 */
	public Reading getIncompleteReadingForInclinometer(Inclinometer inclinometer) {
		return (Reading) openObject(context, new File(bookmarksDirectory, inclinometer.getFileName()));
	}
	
	public void deleteIncompleteSurveyForInclinometer(Inclinometer inclinometer) {
		new File(bookmarksDirectory, inclinometer.getFileName()).delete();
	}
	
	/**
	 * Re-reads from disk by file name. Returns null when the file is gone or a survey header is
	 * rejected.
	 */
	public Inclinometer refreshInclinometer(Inclinometer inclinometer) {
		Inclinometer result;
		try {
			result = getInclinometer(new File(inclinometerDirectory, inclinometer.getFileName()));
		} catch (FileNotFoundException e) {
			result = null;
		}
		return result;
	}
	
	public File getOutboxDirectory() {
		return outboxDirectory;
	}
	
    /**
     * Set once in the constructor and not reassigned afterwards.
     */
    protected File inclinometerDirectory;
    protected File outboxDirectory;
    protected File bookmarksDirectory;
    protected FilenameFilter fileFilter;
}
