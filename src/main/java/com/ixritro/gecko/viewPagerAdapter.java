/*
 * Supplies up to two instruction fragments for a profile setting to a ViewPager. The constructor
 * fixes the page count from the profile value, and getItem builds sheet one or two, each given the
 * same context and profile.
 */
package com.ixritro.gecko;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.callera.util.LogUtils;

public class viewPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Stays 0 for profile values other than 1, 2, 3 and 8, so the pager then shows no pages.
	 */
	public int totalPage;
	private Context _context;
	private int profileSet;

	public viewPagerAdapter(Context context, FragmentManager fm, int profile) {

		super(fm);
		_context = context;
		profileSet = profile;
		LogUtils.d("connovate", "viewPagerAdapter:- viewPagerAdapter profile "
				+ profile);
		// Number of instruction pages shown for each profile setting
		switch (profileSet) {
		case 1:
			totalPage = 2;
			break;
		case 2:
			totalPage = 1;
			break;
		case 3:
			totalPage = 2;
			break;
		case 8:
			totalPage = 1;
			break;

		}
	}

	@Override
	public Fragment getItem(int position) {

		// Positions other than 0 and 1 return a blank Fragment; with at most two pages they are
		// not requested.
		Fragment f = new Fragment();

		switch (position) {

		case 0:
			f = ProfileInstructionsSheetOne.newInstance(_context, profileSet);
			break;

		case 1:
			f = ProfileInstructionSheetTwo.newInstance(_context, profileSet);
			break;
		}

		return f;
	}

	@Override
	public int getCount() {

		return totalPage;
	}

}
