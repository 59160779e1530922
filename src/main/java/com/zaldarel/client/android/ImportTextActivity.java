/*
 * Takes connector code typed into a text field and passes it to handleScannedCode. It closes with
 * RESULT_OK only after the import screen reports a save.
 */
package com.zaldarel.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Imports a connector code pasted as text. The code goes through handleScannedCode like a scanned
 * one; once ImportConnectorActivity (request 200) has saved it, this screen returns RESULT_OK to
 * MainActivity, which reloads the manual list.
 */
public class ImportTextActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_text);
		findViewById(R.id.import_text_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read at click time, so edits made after a cancelled import are used
				// on the next try.
				handleScannedCode(((EditText) findViewById(R.id.import_text_code)).getText().toString());
			}
		});
	}//onCreate

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled import stays here, so the text can be corrected or the screen left.
		if (requestCode == 200 && resultCode == RESULT_OK) {
			// Passes the save on to the caller and closes, so the user is not left on an import
			// that is already finished.
			setResult(RESULT_OK);
			finish();
		}
	}//onActivityResult

}//ImportTextActivity
