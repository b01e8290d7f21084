/*
 * Collects key/value pairs in insertion order and keeps running minimum and maximum keys and
 * values as each pair is added, using the comparators given at construction. GraphView reads those
 * extremes to choose its axis scales.
 */
package com.alnerio.digitiltreader.graphing;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSet<K, V> {

	Comparator<K> keyComparator;
	Comparator<V> valueComparator;
	
	K minKey;
	K maxKey;
	V minValue;
	V maxValue;
	
	List<Map.Entry<K, V>> data;

	public DataSet(Comparator<K> keyComparator, Comparator<V> valueComparator) {
		this.keyComparator = keyComparator;
		this.valueComparator = valueComparator;
		data = new ArrayList<Map.Entry<K,V>>();
	}
	
	public void add(K key, V value) {
		data.add(new AbstractMap.SimpleEntry<K, V>(key, value));
		
		// An extreme moves only when compare returns exactly -1 or 1. With a null comparator the
		// matching minimum and maximum stay null.
		if (keyComparator != null) {
			if (minKey == null) { 
				minKey = key; 
			} else if (keyComparator.compare(key, minKey) == -1) {
				minKey = key;
			}
			
			if (maxKey == null) {
				maxKey = key;
			} else if (keyComparator.compare(key, maxKey) == 1) {
				maxKey = key;
			}
		}
		
		if (valueComparator != null) {
			if (minValue == null) {
				minValue = value;
			} else if (valueComparator.compare(value, minValue) == -1) {
				minValue = value;
			}
			
			if (maxValue == null) {
				maxValue = value;
			} else if (valueComparator.compare(value, maxValue) == 1) {
				maxValue = value;
			}
		}
	}

	public List<Map.Entry<K, V>> getData() {
		return this.data;
	}
	
}
