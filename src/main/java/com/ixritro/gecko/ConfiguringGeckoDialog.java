/*
 * A title-less screen that plays a frame animation, starting it one second after creation through
 * a Handler. onStop drops a pending start and onRestart posts it again, so the animation starts
 * only while the screen is shown.
 */
package com.ixritro.gecko;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

public class ConfiguringGeckoDialog extends Activity	{
	
	private ImageView view;
	private Handler mHandler = new Handler();
	private  Context mContext;
	private AnimationDrawable frameAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.configuring_gecko_dialog);

		mContext =ConfiguringGeckoDialog.this;
		
		view = (ImageView) findViewById(R.id.configuring_gecko_image);
		view.setBackgroundResource(R.drawable.configuring_gecko);
		frameAnimation = (AnimationDrawable) view.getBackground();
		
		// Posted with a 1000 ms delay instead of being started at once; onRestart reposts the same
		// runnable.
		mHandler.postDelayed(startConfiguringGecko, 1000);
	}
	
	
    @Override
	protected void onStop() {
		super.onStop();
		// A null token removes every pending callback, so a delayed start cannot run while the
		// screen is stopped.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A start dropped in onStop is posted again when the screen returns.
		mHandler.postDelayed(startConfiguringGecko, 1000);
	}


	private Runnable startConfiguringGecko = new Runnable() {
		@Override
		public void run() {
			frameAnimation.start();
		}	
	};
}
