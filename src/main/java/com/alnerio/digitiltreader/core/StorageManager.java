/*
 * Persists a string-keyed map by Java serialization in one file. The constructor reads it back or
 * starts a new map holding the package version name under "version". Every put or remove rewrites
 * the whole file. Typed getters cast the stored object, so a key must be read as the type it was
 * written. Booleans and bytes are both stored as Integer. A missing or unreadable file yields a
 * fresh map, and write errors are not reported.
 */
package com.alnerio.digitiltreader.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class StorageManager {
	protected File file;
	protected Context context;
	protected Map<String, Object> objects;
	
	public StorageManager(Context context, File file)
	{
		this.context = context;
		this.file = file;
		
		// load the stored map from the file
		objects = (Map<String, Object>)openObject(context, file);
		
		String packageVersion = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packageVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			packageVersion = null;
		}
		
		// The version entry is written only when a new map is created; a map loaded from the file
		// keeps its stored version.
		if(objects == null)
		{
			objects = new HashMap<String, Object>();
			if(packageVersion != null)
				putObject("version", packageVersion);
		}
	}
	
	/**
	 * Sets only the file; objects stays null, so a subclass must fill it before any get or put.
	 */
	protected StorageManager(File file)
	{
		this.file = file;
	}
	
	public Object getObject(String key, Object defValue)
	{
		Object obj = objects.get(key);
		// A key stored with a null value also yields defValue.
		return obj == null?defValue:obj;
	}
	
	public void putObject(String key, Object value)
	{
		objects.put(key, value);
		save();
	}
	
	public void remove(String key)
	{
		objects.remove(key);
		save();
	}
	
	public String getString(String key, String defValue)
	{
		return (String)getObject(key, defValue);
	}
	
	public String getString(String key)
	{
		return getString(key, null);
	}

	public int getInt(String key, int defValue)
	{
		// A value stored under a different type throws ClassCastException here.
		return (Integer)getObject(key, defValue); 
	}
	
	public float getFloat(String key, float defValue)
	{
		return (Float)getObject(key, defValue); 
	}
	
	public double getDouble(String key, double defValue)
	{
		return (Double)getObject(key, defValue); 
	}
	
	public byte getByte(String key, byte defValue)
	{
		// Keeps the low 8 bits of the stored Integer: a stored 300 reads as 44.
		return ((Integer)getObject(key, (int)defValue)).byteValue();
	}
	
	public long getLong(String key, long defValue)
	{
		return (Long)getObject(key, defValue);
	}

	public void putByte(String key, byte value)
	{
		// Widened through short to an Integer, matching getByte; -1 is stored as -1.
		putInt(key, (short)value);
	}
	
	public void putInt(String key, int value)
	{
		putObject(key, value);
	}
	
	public void putFloat(String key, float value)
	{
		putObject(key, value);
	}
	
	public void putDouble(String key, double value)
	{
		putObject(key, value);
	}
	
	public void putLong(String key, long value)
	{
		putObject(key, value);
	}

	public void putBoolean(String key, boolean value)
	{
		// Stored as 1 or 0; getBoolean reads any other stored integer as false.
		putInt(key, value?1:0);
	}
	
	public boolean getBoolean(String key, boolean defValue)
	{
		return getInt(key, defValue?1:0) == 1;
	}
	
	public String[] getStrings(String key)
	{
		// Returns null when the key is absent.
		return (String[])getObject(key, null);
	}
		
	protected void save()
	{
		saveObject((Serializable)objects, file);
	}
	
	public static void saveObject(Serializable obj, File file) {
		ObjectOutputStream outputStream = null;
		
		try {
			// Opening the stream truncates the file; write errors are swallowed.
			outputStream = new ObjectOutputStream(new FileOutputStream(file));
			outputStream.writeObject(obj);
		} catch(IOException e) {
		} finally {
			if(outputStream != null)
			{
				try {
					outputStream.close();
				} catch(IOException e) {
				}
			}
		}
	}
	
	public static Object openObject(Context context, File file) {
		InputStream fileInput = null;
		ObjectInputStream inputStream = null;
		Object result = null;
		
		try {
			// A missing file returns null, and the constructor then starts a new map.
			fileInput = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
		}
		
		if(fileInput == null)
			return null;
		
		try {
			inputStream = new ObjectInputStream(fileInput);
			// Corrupt data or an unknown class leaves result null.
			result = inputStream.readObject();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			if(inputStream != null)
			{
				try {
					inputStream.close();
				} catch(IOException e) {
				}
			}
			else
			{
				// The object stream could not be opened, so the file stream is closed on its own.
				try {
					fileInput.close();
				} catch(IOException e) {
				}
			}
		}
		
		return result;
	}
}
