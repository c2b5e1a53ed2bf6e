/*
 * Holds an ordered array of drawable resource IDs for profile picture thumbnails, exposed as a
 * public static field so any class can pick a picture by position.
 */
package com.callera.util;

import com.ixritro.gecko.R;

public class Constants {
	
	/**
	 * Profile picture thumbnails
	 */ 
	public static final Integer[] thumbNails = {
		R.drawable.prof_key,
		R.drawable.prof_baggage02,
		R.drawable.prof_car,
		R.drawable.prof_cat,
		R.drawable.prof_cycle,
		R.drawable.prof_dslrcamera,
		R.drawable.prof_handbag,
		R.drawable.prof_baggage,
		R.drawable.prof_key02,
		R.drawable.prof_laptop,
		R.drawable.prof_office,
		R.drawable.prof_pet,
		R.drawable.prof_schoolbag,
		R.drawable.prof_schoolbag1				
	};

}
