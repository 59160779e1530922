/*
 * Inflates the about layout after BaseActivity's own setup; the screen has no logic of its own.
 */
package com.zaldarel.client.android;

import android.os.Bundle;

/**
 * Text screen about the app.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}//onCreate

}//AboutActivity
