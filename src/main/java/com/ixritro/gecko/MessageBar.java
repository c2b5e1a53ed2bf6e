package com.ixritro.gecko;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;

/**
 * A bar over the bottom of a screen showing a message and an action label, each for a few
 * seconds; messages shown meanwhile wait their turn. Tapping the label hides the bar and tells the
 * listener.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		void onMessageClick(Parcelable token);
	}

	private static final String STATE_MESSAGE = "message";
	private static final String STATE_LABEL = "label";
	private static final int DURATION = 3000;

	private final LinearLayout bar;
	private final TextView messageView;
	private final Button actionButton;
	private OnMessageClickListener listener;
	private final ArrayDeque<String[]> waiting = new ArrayDeque<String[]>();
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			bar.setVisibility(View.GONE);
			if (!waiting.isEmpty())
				display(waiting.poll());
		}
	};

	public MessageBar(Activity activity) {
		bar = new LinearLayout(activity);
		bar.setBackgroundColor(Color.DKGRAY);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		messageView = new TextView(activity);
		messageView.setTextColor(Color.WHITE);
		actionButton = new Button(activity);
		bar.addView(messageView, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(actionButton);
		bar.setVisibility(View.GONE);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.removeCallbacks(next);
				next.run();
				if (listener != null)
					listener.onMessageClick(null);
			}
		});
		activity.addContentView(bar, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
	}

	public void show(String message, String actionLabel) {
		if (bar.getVisibility() == View.VISIBLE)
			waiting.add(new String[] { message, actionLabel });
		else
			display(new String[] { message, actionLabel });
	}

	private void display(String[] message) {
		messageView.setText(message[0]);
		actionButton.setText(message[1]);
		bar.setVisibility(View.VISIBLE);
		bar.bringToFront();
		bar.postDelayed(next, DURATION);
	}

	public void setOnClickListener(OnMessageClickListener listener) {
		this.listener = listener;
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state != null && state.getString(STATE_MESSAGE) != null)
			show(state.getString(STATE_MESSAGE), state.getString(STATE_LABEL));
	}
}
