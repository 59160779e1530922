/*
 * Inflates the help layout after BaseActivity's setup; the screen carries no logic of its own.
 */
package com.zaldarel.client.android;

import android.os.Bundle;

/**
 * Text screen on how to use the app.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}//onCreate

}//HelpActivity
