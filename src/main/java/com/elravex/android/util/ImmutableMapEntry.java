/*
 * Map.Entry pairing a key and a value that cannot be replaced after construction, suited to
 * building the group/children entries the expandable adapter reads.
 */
package com.elravex.android.util;

import java.util.Map;

/**
 * Map entry whose key and value are fixed at construction. The objects themselves may still
 * change.
 */
public class ImmutableMapEntry<K, V> implements Map.Entry<K, V> {
	private final K mKey;
	private final V mValue;
	
	public ImmutableMapEntry(final K key, final V value) {
		super();
		
		mKey = key;
		mValue = value;
	}
	
	@Override
	public K getKey() {
		return mKey;
	}
	
	@Override
	public V getValue() {
		return mValue;
	}
	
	@Override
	public V setValue(final V value) {
		// Replacing the value always throws, so the pairing fixed in the constructor holds for the
		// entry's lifetime.
		throw new UnsupportedOperationException();
	}
}
