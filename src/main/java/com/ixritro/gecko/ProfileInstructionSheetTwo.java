package com.ixritro.gecko;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Page two of a profile's setup instructions.
 */
public class ProfileInstructionSheetTwo extends ProfileInstructionsSheetOne {

	public static Fragment newInstance(Context context, int profile) {
		return withProfile(new ProfileInstructionSheetTwo(), profile);
	}

	@Override
	protected int instructions() {
		return R.array.instructions_page_two;
	}
}
