/*
 * Inflates the error layout and copies the intent's errorMessage extra into its text view, with no
 * further handling.
 */
package com.zaldarel.client.android;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the crash report CrashHandler passes under "errorMessage".
 */
public class ErrorActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		((TextView) findViewById(R.id.error_message)).setText(getIntent().getStringExtra("errorMessage"));
	}//onCreate

}//ErrorActivity
