/*
 * Robolectric tests of importing a connector code into the manual list by each route the main
 * screen offers. The routes are a scanner app's result, a QR picture chosen from files and text
 * pasted into ImportTextActivity. The tests also cover a code encrypted to the key
 * PublicKeyActivity shows, and input that must fail. Every successful route ends in
 * ImportConnectorActivity: confirmImport checks the name shown there, saves, and passes the result
 * back to the screen that asked. assertManualList then checks both the stored connectors and the
 * list view. Each test starts its own RelayStandIn, which makes the codes.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaldarel.client.android.storage.PrefsStore;
import com.zaldarel.codec.Encoding;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.stubs.AndroidHost;
import com.zaldarel.stubs.RelayStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The three import routes (scan, image, text), an encrypted code, and bad input. */
@RunWith(RobolectricTestRunner.class)
public class ImportConnectorTest {

    private RelayStandIn relay;
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        relay = RelayStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // The manual list loads in an AsyncTask; run it on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AndroidHost.bindVpnService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup, so each test starts from a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        relay.close();
    }

    @Test
    public void importsScannedCode() throws Exception {
        // The scanner app is another program: make it known and answer its intent.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        // The app's scan intent resolves only when a matching activity is registered with the
        // package manager.
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        // Camera permission is granted first, so no permission request comes before the scan
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan_qr_code));
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The scan intent targets the scanner package explicitly.
        assertEquals("com.google.zxing.client.android", scan.intent.getPackage());
        // plainCode gives the unencrypted code text, which is returned the way a scanner would, in
        // the SCAN_RESULT extra.
        String code = relay.plainCode(relay.connector("Scanned", "JP", 0));
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        confirmImport(main, "Scanned");
        assertManualList("Scanned");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importsCodeFromImage() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_connector_from_image));
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // Image import goes through a chooser, so the answer carries the picked file's Uri as its
        // data.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File png = qrPng(relay.plainCode(relay.connector("Pictured", "DE", 0)));
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        confirmImport(main, "Pictured");
        assertManualList("Pictured");
    }

    @Test
    public void importsPastedText() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_connector_from_text));
        IntentForResult textRequest = shadowOf(main).getNextStartedActivityForResult();
        // The text screen is built from the intent main started, so its result can be handed back
        // to main below.
        ImportTextActivity text = Robolectric.buildActivity(ImportTextActivity.class, textRequest.intent).setup().get();
        pasteAndImport(text, relay.plainCode(relay.connector("Pasted", "US", 0)));
        confirmImport(text, "Pasted");
        // A successful import finishes the text screen.
        assertTrue(text.isFinishing());
        // Robolectric does not carry results between activities by itself, so the text screen's
        // result is fed to main by hand.
        shadowOf(main).receiveResult(textRequest.intent, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
        assertManualList("Pasted");
    }

    @Test
    public void importsCodeEncryptedToShownKey() throws Exception {
        PublicKeyActivity keyScreen = Robolectric.buildActivity(PublicKeyActivity.class).setup().get();
        assertNotNull(((ImageView) keyScreen.findViewById(R.id.public_key_qr)).getDrawable());
        String shownKey = ((TextView) keyScreen.findViewById(R.id.public_key_text)).getText().toString();
        // The shown text is Base64 (format version 2) of an X.509-encoded RSA public key. It is
        // rebuilt into a key here so a code can be encrypted to it.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Encoding.decode(shownKey, 2)));

        ImportTextActivity text = Robolectric.buildActivity(ImportTextActivity.class).setup().get();
        // Only the holder of the matching private key can read this code, so a successful import
        // shows the app decrypts with its own key.
        pasteAndImport(text, relay.encryptedCode(relay.connector("Sealed", "SG", 0), key));
        confirmImport(text, "Sealed");
        // No result is passed back to main here, so the check reads storage directly rather than
        // the list view.
        assertEquals("Sealed", storedConnectors().get(0).getServerName());
    }

    @Test
    public void badInputShowsFailureAndImportsNothing() throws Exception {
        ImportTextActivity text = Robolectric.buildActivity(ImportTextActivity.class).setup().get();
        // The toast count is taken first, so the blank paste can be shown to add none.
        int toasts = ShadowToast.shownToastCount();
        // Whitespace only must start no import screen and show no toast.
        pasteAndImport(text, "   ");
        assertNull(shadowOf(text).getNextStartedActivityForResult());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Text that is not a code shows the scan_failed message and starts nothing.
        pasteAndImport(text, "not a connector code");
        assertNull(shadowOf(text).getNextStartedActivityForResult());
        assertEquals(text.getString(R.string.scan_failed), toastText());
        // A cancelled import saves nothing and leaves the text screen open.
        pasteAndImport(text, relay.plainCode(relay.connector("Dropped", "JP", 0)));
        IntentForResult next = shadowOf(text).getNextStartedActivityForResult();
        ImportConnectorActivity shown = Robolectric.buildActivity(ImportConnectorActivity.class, next.intent).setup().get();
        // Cancel sets a result code but gives no data intent, so null is passed back with it.
        shown.findViewById(R.id.import_connector_cancel).performClick();
        shadowOf(text).receiveResult(next.intent, shadowOf(shown).getResultCode(), null);
        assertTrue(storedConnectors().isEmpty());
        assertFalse(text.isFinishing());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_connector_from_image));
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The file has a .png name but text content, so decoding the picture fails.
        File notImage = new File(app.getCacheDir(), "not-an-image.png");
        try (FileOutputStream out = new FileOutputStream(notImage)) {
            out.write("no picture here".getBytes("UTF-8"));
        }
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
        // The image route reports import_failed, a different message from the text route's
        // scan_failed.
        assertEquals(main.getString(R.string.import_failed), toastText());
    }

    /**
     * Types the code into the text field and presses import, as a user would. What starts next
     * depends on whether the code is accepted.
     */
    private static void pasteAndImport(ImportTextActivity text, String code) {
        ((EditText) text.findViewById(R.id.import_text_code)).setText(code);
        text.findViewById(R.id.import_text_button).performClick();
    }

    /** Takes the ImportConnectorActivity request (200) started from {@code from}, saves it, and returns its result. */
    private static void confirmImport(Activity from, String name) {
        IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(200, next.requestCode);
        ImportConnectorActivity shown = Robolectric.buildActivity(ImportConnectorActivity.class, next.intent).setup().get();
        // The confirmation screen must show the connector's name and at least one protocol before
        // saving.
        assertEquals(name, ((TextView) shown.findViewById(R.id.import_connector_name)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.import_connector_protocols)).getText().length() > 0);
        shown.findViewById(R.id.import_connector_save).performClick();
        assertTrue(shown.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
        // The save's result is passed back as RESULT_OK with its data intent, which completes the
        // import in the calling screen.
        shadowOf(from).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(shown).getResultIntent());
    }

    /**
     * Checks storage first, then idles the looper so the list reload posted after the import has
     * run. Exactly one row is expected, so an import that saved twice fails.
     */
    private void assertManualList(String name) {
        List<ServerConfig> stored = storedConnectors();
        assertEquals(1, stored.size());
        assertEquals(name, stored.get(0).getServerName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) main.findViewById(R.id.vpnlist)).getAdapter().getCount());
    }

    private List<ServerConfig> storedConnectors() {
        // Reads the same preferences file the app stores connectors in; mode 0 is private.
        return PrefsStore.loadRecentConnectors(app.getSharedPreferences(PrefsStore.PREFS_NAME_STORE, 0));
    }

    private static String toastText() {
        // The app's toasts use a custom view, so the text is read from its textToShow view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow)).getText().toString();
    }

    /**
     * A PNG of the code's QR. zxing 3.3.0 misses some synthetic codes of this size at some module
     * sizes, so the first picture the app's own decoder reads back is used, as a user would retake one.
     */
    private File qrPng(String code) throws Exception {
        // A width and height of 0 give the matrix at its smallest size: one cell per module, quiet
        // zone included.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0);
        File file = new File(app.getCacheDir(), "connector.png");
        // Each scale multiplies the matrix width. A 29-cell matrix at scale 2 gives a 58-pixel
        // image.
        for (int scale : new int[] {2, 1, 3, 4}) {
            int size = matrix.getWidth() * scale;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Each pixel takes the cell it falls in. At scale 2, pixels 0 and 1 both read
                    // cell 0.
                    bitmap.setPixel(x, y, matrix.get(x / scale, y / scale) ? Color.BLACK : Color.WHITE);
                }
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try {
                // The app's own decoder is the judge, so the file returned is one the code under
                // test can read. The same file is overwritten on each try.
                if (code.equals(main.decodeQrImage(Uri.fromFile(file)).getText())) return file;
            } catch (Exception e) {
                // not readable at this module size
            }
        }
        // The test fails only when no scale gives a readable picture.
        throw new AssertionError("no readable QR picture");
    }
}
