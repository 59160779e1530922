/*
 * Loads the stored key pair, encodes the public half's bytes as text with Encoding version 2,
 * shows that text, and renders it as a 512 by 512 QR bitmap. When no key pair is stored the layout
 * stays empty. A QR encoding failure leaves only the text visible.
 */
package com.zaldarel.client.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaldarel.client.android.storage.PrefsStore;
import com.zaldarel.codec.Encoding;

import java.security.KeyPair;

/**
 * Shows this device's public key, the RSA key encrypted connectors are made for, as text
 * (Encoding version 2) and as a QR code of that text.
 */
public class PublicKeyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_key);
		// MainActivity creates the key pair at start.
		KeyPair keyPair = PrefsStore.loadKeyPair(getSharedPreferences(PrefsStore.PREFS_NAME_STORE, MODE_PRIVATE));
		if (keyPair == null) return;
		String text = Encoding.encode(keyPair.getPublic().getEncoded(), 2);
		((TextView) findViewById(R.id.public_key_text)).setText(text);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512);
			int width = matrix.getWidth(), height = matrix.getHeight();
			int[] pixels = new int[width * height];
			// Pixels are filled row by row: pixel (x, y) goes to index y * width + x, so x 10, y 2
			// on a 512-wide matrix is index 1034. Set modules are black and all others white.
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			((ImageView) findViewById(R.id.public_key_qr)).setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}//onCreate

}//PublicKeyActivity
