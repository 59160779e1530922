/*
 * Base activity that keeps an atomic foreground flag, set by its lifecycle callbacks, and uses it
 * to drop styled toast messages while the screen is paused, stopped or destroyed. It also turns a
 * scanned code into a server config. The text is decoded, then either inflated directly or
 * RSA-decrypted block by block with the stored key pair and then inflated. The result is parsed as
 * JSON and handed to the import screen.
 */
package com.zaldarel.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zaldarel.client.android.storage.MessageType;
import com.zaldarel.client.android.storage.PrefsStore;
import com.zaldarel.codec.Compressor;
import com.zaldarel.codec.Encoding;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.crypto.RsaUtil;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Set true in onCreate, onStart, onRestart and onResume, and false in onPause, onStop and
	 * onDestroy.
	 */
	private final AtomicBoolean active = new AtomicBoolean(false);
	
	/**
	 * Picks a background by message type only on API 21 and later, where Context.getDrawable(int)
	 * exists; older versions keep the layout's own background. The flag is checked again before
	 * show, and any exception from show is ignored.
	 */
	private void showToast(String text, MessageType messageType, int duration) {
		if (!active.get()) return; //not active
		LayoutInflater layoutInflater = getLayoutInflater();
		if (!active.get()) return; //for rare case?
		View layout = layoutInflater.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.custom_toast_layout));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (messageType.equals(MessageType.error)){
				layout.setBackground(getDrawable(R.drawable.toast_error));
			} else if (messageType.equals(MessageType.info)){
				layout.setBackground(getDrawable(R.drawable.toast_info));
			} else if (messageType.equals(MessageType.warning)){
				layout.setBackground(getDrawable(R.drawable.toast_warning));
			} else {
				layout.setBackground(getDrawable(R.drawable.toast_info));
			}
		}
		TextView txtMsg = (TextView)layout.findViewById(R.id.textToShow);
		txtMsg.setText(text);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		if (active.get()) {
			try {
				toast.show();
			} catch (Exception e) {/*EMPTY*/};
		}
	}//showToast
	
	protected void handleScannedCode(String code) {
		if (code != null) {
			if (code.trim().length() <= 0) return; //empty content
		} else {
			return; //bad content
		}
		ServerConfig cfg = null;
		try {
			byte[] buff = Encoding.decode(code, 2);
			//check if packed or encrypted string
			byte[] plainBuff = null;
			// The last decoded byte is a format marker and is not part of the payload: 0 means
			// compressed only, 1 means encrypted then compressed. Any other marker leaves
			// plainBuff null, so the String constructor below throws. An empty decoded array fails
			// on the index. Both cases are caught and end in the scan-failed toast.
			if (buff[buff.length - 1] == (byte)0) { //packed
				plainBuff = Compressor.inflate(buff, 0, buff.length - 1);
			} else if (buff[buff.length - 1] == (byte)1) { //encrypted
				//get local private key
				KeyPair keyPair = PrefsStore.loadKeyPair(getSharedPreferences(PrefsStore.PREFS_NAME_STORE, Context.MODE_PRIVATE));
				//256-byte encrypted blocks, each giving up to 245 plain bytes
				int numOfBlocks = (buff.length - 1) / 256;
				// Sized for 245 plain bytes per 256-byte block plus the tail: 600 decoded bytes
				// give a 599-byte payload, 2 blocks and an 87-byte tail, so 2*245+87 = 577 bytes.
				ByteBuffer byteBuff = ByteBuffer.allocate(numOfBlocks * 245 + ((buff.length - 1) % 256));
				for (int i=0; i<numOfBlocks; i++) {
					byte[] encData = new byte[256];
					System.arraycopy(buff, i*256, encData, 0, 256);
					byteBuff.put(RsaUtil.decrypt(encData, keyPair.getPrivate()));
				}
				// The tail after the last whole block is copied as it is, without decryption.
				if (((buff.length - 1) % 256) > 0) { //last part
					byteBuff.put(buff, numOfBlocks*256, ((buff.length - 1) % 256));
				}
				plainBuff = Compressor.inflate(byteBuff.array());
			}
			cfg = ServerConfig.fromJsonString(new String(plainBuff));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cfg != null) {
			//connector config
			Intent intent = new Intent(this, ImportConnectorActivity.class);
			Bundle data = new Bundle();
			// The config is serialized back to JSON for the extra, and the import screen's result
			// returns with request code 200.
			data.putString("ADAMAS_CONNECTOR", cfg.toJsonString());
			intent.putExtras(data);
			startActivityForResult(intent, 200);
		} else {
			showMessage(getString(R.string.scan_failed), MessageType.error);
		}	
	}//handleScannedCode	
	
	public void showMessage(String text, MessageType messageType) {
		showToast(text, messageType, Toast.LENGTH_SHORT);
	}//showMessage
	
	/**
	 * Splits the version code into its thousands, its hundreds digit and its last two digits, so
	 * 1234 gives 1, 2, 34. The fourth byte stays 0, and all four bytes stay 0 if the package
	 * lookup fails.
	 */
	protected byte[] getVersionBytes() {
		byte[] buff = new byte[4]; //[0..2]=digits, [3]=reserved
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionName = pInfo.versionName;
			int versionCode = pInfo.versionCode;
	    	buff[0] = (byte)(versionCode / 1000);
	    	buff[1] = (byte)((versionCode % 1000) / 100);
	    	buff[2] = (byte)(versionCode % 100);
	    	buff[3] = 0;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return buff;
	}//getVersionBytes
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		active.set(true);
	}//onCreate
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		active.set(false);
	}//onDestroy
	
	@Override
	protected void onPause() {
		super.onPause();
		active.set(false);
	}//onPause
	
	@Override
	protected void onRestart() {
		super.onRestart();
		active.set(true);
	}//onRestart
	
	@Override
	protected void onResume() {
		super.onResume();
		active.set(true);
	}//onResume
	
	@Override
	protected void onStart() {
		super.onStart();
		active.set(true);
	}//onStart
	
	@Override
	protected void onStop() {
		super.onStop();
		active.set(false);
	}//onStop
	
}//BaseActivity
