/*
 * Passes each of the three standard view constructors straight to ImageView; the two-argument form
 * is the one layout inflation calls with the XML attributes.
 */
package com.elravex.inzonata.ro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The app's image view, named in its layouts and made directly; it adds nothing to ImageView.
 */
public class ImageViewEx extends ImageView {

	public ImageViewEx(Context context) {
		super(context);
	}

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
