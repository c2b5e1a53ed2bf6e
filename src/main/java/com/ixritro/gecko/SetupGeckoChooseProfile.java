package com.ixritro.gecko;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Choosing a tag's profile: the list of profiles, then the chosen one's instruction pages, then
 * SetupGecko1. Back goes to the tag's screen when the profile is being changed, else HomeScreen.
 */
public class SetupGeckoChooseProfile extends FragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/** The profile numbers, in the order of R.array.profile_names. */
	static final int[] PROFILES = { 1, 2, 3, 8, 9 };

	private Context mContext;
	private String device;
	private int profile;
	private boolean changeProfile;
	private View mProfileList;
	private View mInstructions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_gecko_choose_profile);
		mContext = this;
		device = getIntent().getStringExtra(IntentAction.EXTRA_ADDRESS);
		profile = getIntent().getIntExtra("profile", 1);
		changeProfile = getIntent().getBooleanExtra("changeProfile", false);

		ListView list = (ListView) findViewById(R.id.profile_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.profile_names)));
		list.setOnItemClickListener(this);
		mProfileList = list;
		mInstructions = findViewById(R.id.profile_instructions);
		findViewById(R.id.profile_next).setOnClickListener(this);
		findViewById(R.id.choose_profile_back).setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int chosen = PROFILES[position];
		ViewPager pager = (ViewPager) findViewById(R.id.profile_pager);
		pager.setAdapter(new viewPagerAdapter(mContext, getSupportFragmentManager(), chosen));
		((CirclePageIndicator) findViewById(R.id.profile_indicator)).setViewPager(pager);
		profile = chosen;
		mProfileList.setVisibility(View.GONE);
		mInstructions.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_next:
			Intent i = new Intent(mContext, SetupGecko1.class);
			i.putExtra("profile", profile);
			i.putExtra(IntentAction.EXTRA_ADDRESS, device);
			startActivity(i);
			finish();
			break;
		case R.id.choose_profile_back:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(mContext, !changeProfile ? HomeScreen.class
				: profile == 8 ? ProfileCamera.class : ProfileKey.class);
		i.putExtra(IntentAction.EXTRA_ADDRESS, device);
		i.putExtra("profile", profile);
		startActivity(i);
		finish();
	}
}
