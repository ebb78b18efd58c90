/*
 * Both static methods take a view and have empty bodies.
 */
package com.selmetix.tools;

import android.widget.ImageView;
import android.widget.TextView;

public class RippleUtil {
	
	public static void rippleTextView(TextView tv) {
	}
	
	public static void rippleImageView(ImageView iv) {
	}

}
