/*
 * Orders Comparable values with null allowed on either side, placing null before every non-null
 * value and treating two nulls as equal; ready-made shared instances cover strings and common
 * boxed number types.
 */
package com.elravex.android.util;

import java.util.Comparator;

public class SafeComparator<T extends Comparable<T>> implements Comparator<T> {

	public static final SafeComparator<String> STRING = new SafeComparator<String>();
	public static final SafeComparator<Integer> INTEGER = new SafeComparator<Integer>();
	public static final SafeComparator<Long> LONG = new SafeComparator<Long>();
	public static final SafeComparator<Float> FLOAT = new SafeComparator<Float>();
	public static final SafeComparator<Double> DOUBLE = new SafeComparator<Double>();
	
	@Override
	public int compare(final T lvalue, final T rvalue) {
		return lvalue == null ?
			(rvalue == null ? 0 : -1) :
			(rvalue == null ? 1 : lvalue.compareTo(rvalue));
	}

}
