package com.ixritro.gecko;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Page one of a profile's setup instructions.
 */
public class ProfileInstructionsSheetOne extends Fragment {

	public static Fragment newInstance(Context context, int profile) {
		return withProfile(new ProfileInstructionsSheetOne(), profile);
	}

	static Fragment withProfile(Fragment sheet, int profile) {
		Bundle args = new Bundle();
		args.putInt("profile", profile);
		sheet.setArguments(args);
		return sheet;
	}

	/** The instructions of each profile on this page, in the order of PROFILES. */
	protected int instructions() {
		return R.array.instructions_page_one;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int profile = getArguments().getInt("profile");
		String[] texts = getResources().getStringArray(instructions());
		TextView text = (TextView) inflater.inflate(R.layout.profile_instructions_sheet, container, false);
		for (int i = 0; i < SetupGeckoChooseProfile.PROFILES.length; i++)
			if (SetupGeckoChooseProfile.PROFILES[i] == profile)
				text.setText(texts[i]);
		return text;
	}
}
