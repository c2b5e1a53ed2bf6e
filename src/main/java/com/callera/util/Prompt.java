/*
 * Dialog-style activity that asks for an e-mail address and hands it back to the activity that
 * started it. Input can be submitted with the OK button or with the keyboard's Done action. Both
 * paths check the text with UserInputValidation.isEmergencyEmailAddress. On success they return
 * result code 3 with the text under the "email" extra, then finish. Cancel closes the activity
 * without setting a result.
 */
package com.callera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixritro.gecko.R;
import com.ixritro.gecko.UserInputValidation;

public class Prompt extends Activity implements OnClickListener {
	
	private Button ok, cancel; 
	private EditText cameraShutterTime, dialogInput;
	private String mode;
	/**
	 * Set to this activity in onCreate so that validate can pass it as the Context.
	 */
	private Context context;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prompt_dialog);
		context = this;
		
		Intent mIntent = getIntent();
        mIntent.getExtras();
        
        ok = (Button) findViewById(R.id.ok);
        cancel = (Button)findViewById(R.id.cancel);
        // validate looks this same ID up again with findViewById instead of reading this field.
        dialogInput = (EditText) findViewById(R.id.dialogInpuit);
        
        ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart, so it is set again each time the activity becomes visible; each
		// call replaces the earlier listener.
		dialogInput.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            // The keyboard is hidden for every editor action, before the action ID is checked,
	            // so non-Done actions also dismiss it.
	            imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // return the entered e-mail address to the caller
                    if (validate()) {
                    	LogUtils.d("connovate", "Prompt :- email " + dialogInput.getText().toString());
                    	Intent intent = new Intent();
                    	Bundle b = new Bundle();
                    	b.putString("email", dialogInput.getText().toString());
                    	intent.putExtras(b);
                    	// The caller reads result code 3 and the "email" key; the OK button path
                    	// sends the same pair.
                    	setResult(3, intent);
                    	finish();
                    }
                    
				}
				// Returning false marks the action as not consumed, so the default editor handling
				// still runs.
				return false;
			}
		});
	}


	@Override
	public void onClick(View v) {
		Intent intent; 
		switch (v.getId()) {
		case R.id.ok: 
			// return the entered e-mail address and close this activity
			if (validate()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
		            
				intent = new Intent();
				Bundle b = new Bundle();
				b.putString("email", dialogInput.getText().toString());
				intent.putExtras(b);
				setResult(3, intent);
				finish();
			}
			break;
		case R.id.cancel: 
			// close this activity
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
	            
			// No setResult call here, so the caller gets the platform default RESULT_CANCELED with
			// no data.
			finish();
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Returns the boolean from UserInputValidation.isEmergencyEmailAddress, called for the
	 * dialogInpuit field with this activity as the Context.
	 */
	private boolean validate() {
		if(UserInputValidation.isEmergencyEmailAddress(context, (EditText) findViewById(R.id.dialogInpuit))) {
			return true;
		} else {
			return false;
		}
	}

}
