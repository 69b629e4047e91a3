/*
 * Forwards the standard view constructors to TextView unchanged, so both inflation from layouts
 * and creation in code get plain TextView behaviour.
 */
package com.elravex.inzonata.ro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, named in its layouts; it adds nothing to TextView.
 */
public class TextViewEx extends TextView {

	public TextViewEx(Context context) {
		super(context);
	}

	public TextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
