/*
 * Static helpers that format a millisecond timespan as days, hours and minutes, hash bytes or
 * strings to lowercase hex MD5, encode strings as UTF-8, split and join strings on one separator
 * character, and find an int in an array. The methods share no state, and each overload pair
 * delegates to its fuller form.
 */
package com.elravex.android.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class Util {
	public static final String formatTimespanDaysHoursMinutes(final long timespan, final String dayFormat, final String hourFormat, final String minuteFormat) {
		final StringBuilder builder = new StringBuilder();
		
		long value;
		long remainder = timespan;
		
		// Whole days come from 86,400,000 ms; e.g. 90,000,000 ms gives 1 day, leaves 3,600,000 for
		// 1 hour and 0 minutes, so with formats "%dd", "%dh", "%dm" the result is "1d 1h". Zero
		// units are skipped, so anything under a minute yields an empty string.
		value = remainder / (24 * 60 * 60 * 1000);
		
		builder.append(value != 0 ? String.format(dayFormat, value) : "");
		
		remainder %= (24 * 60 * 60 * 1000);
		value = remainder / (60 * 60 * 1000);
		
		// A space goes before a part only when an earlier part was written, so the result never
		// starts with a space.
		builder.append(value != 0 ? (builder.length() > 0 ? " " : "") + String.format(hourFormat, value) : "");
		
		remainder %= (60 * 60 * 1000);
		value = remainder / (60 * 1000);
		
		builder.append(value != 0 ? (builder.length() > 0 ? " " : "") + String.format(minuteFormat, value) : "");
		
		remainder %= (60 * 1000);
		
		return builder.toString();
	}
	
	public static final String md5(final String str) {
		return md5(str.getBytes());
	}
	
    public static final String md5(final byte[] data) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(data);

            final byte[] messageDigest = md.digest();
            final StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xff turns the signed byte into 0 to 255, so each of the 16 digest
                // bytes becomes exactly two hex digits, 32 characters in all.
                hexString.append(String.format("%02x", messageDigest[i] & 0xff));
            }

            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(Util.class.getName(), e.getMessage(), e);
        }

        return null;
    }    
    
	public static final byte[] utf8bytes(final String str) {
		try {
			return str.getBytes("UTF-8");
		} 
	    catch (UnsupportedEncodingException e) {
	    	Log.e(Util.class.getName(), e.getMessage(), e);
	    	
	    	// The checked exception becomes unchecked, so callers need no try block.
	    	throw new RuntimeException(e);
	    }
	}

	public static final String[] fromCharacterSeparatedValues(final String values, final char charSeparator, final boolean trim) {
		final ArrayList<String> valuesArrayList = new ArrayList<String>();
		
		fromCharacterSeparatedValues(values, charSeparator, trim, valuesArrayList);
		
		return valuesArrayList.toArray(new String[valuesArrayList.size()]);
	}

	public static final void fromCharacterSeparatedValues(final String values, final char charSeparator, final boolean trim, final List<String> outValues) {
		// The separator is matched literally, not as a regular expression
		final String[] splitValues = values.split(Pattern.quote(String.valueOf(charSeparator)));
		
		for (int i = 0; i < splitValues.length; i++) {
			final String value = trim ? splitValues[i].trim() : splitValues[i];
			
			// Empty pieces are dropped, so "a,,b" gives [a, b]; with trim set, whitespace-only
			// pieces are dropped too.
			if (value.length() > 0) {
				outValues.add(value);
			}
		}
	}
	
	public static final String toCharacterSeparatedValues(final String[] values, final char charSeparator) {
		return toCharacterSeparatedValues(values, null, charSeparator);
	}	
	
	public static final String toCharacterSeparatedValues(final String[] values, final String valueFormat, final char charSeparator) {
		String result;
		
		// A null or empty array yields null, not an empty string; e.g. {"a","b"} with format
		// "'%s'" and ',' gives "'a','b'".
		if (values != null && values.length != 0) {
			final StringBuilder valuesStringBuilder = new StringBuilder();
			
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					valuesStringBuilder.append(charSeparator);
				}
				
				valuesStringBuilder.append(valueFormat != null ? String.format(valueFormat, values[i]) : values[i]);
			}
			
			result = valuesStringBuilder.toString();
		}
		else {
			result = null;
		}
		
		return result;
	}	
	
	public static final boolean isNullOrEmpty(final String str) {
		return str == null || str.length() == 0;
	}

	public static final int searchArray(final int[] array, final int element) {
		// Returns the index of the first match, or -1 when the element is absent or the array is
		// empty.
		int position = -1;
		
		for (int i = 0; i < array.length; i++) {
			if (array[i] == element) {
				position = i;
				
				break;
			}
		}
		
		return position;
	}
}
