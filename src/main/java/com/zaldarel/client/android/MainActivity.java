/*
 * Runs the VPN client's main screen. It has two pager tabs: one picks a random relay from a cached
 * list using country and server spinners, the other uses a connector the user picked from a list.
 * A floating button toggles the tunnel on and off. A bound DmVpnService does the tunnelling, and
 * its status listener turns each state report into a Message for a main-thread Handler, whose
 * handleMessage redraws the status text, button, world map and countdown. Starting, disconnecting,
 * relay-list refresh and the version check run in AsyncTasks that report back through that handler
 * or onPostExecute, coordinated by shared volatile and atomic flags.
 */
package com.zaldarel.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.zaldarel.client.Protocol;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.service.StatusListener;
import com.zaldarel.client.android.service.download.HttpTunnel;
import com.zaldarel.client.android.service.VpnTunnel;
import com.zaldarel.client.android.ui.AutomaticRelayFragment;
import com.zaldarel.client.android.ui.BaseFragment;
import com.zaldarel.client.android.ui.ConnectorListFragment;
import com.zaldarel.client.android.ui.RelayCache;
import com.zaldarel.client.android.ui.WorldMapImageView;
import com.zaldarel.client.android.storage.MessageType;
import com.zaldarel.client.android.storage.PrefsStore;
import com.zaldarel.client.android.storage.TimeFormatter;
import com.zaldarel.net.HttpFetcher;
import com.zaldarel.core.model.DeviceInfo;
import com.zaldarel.core.model.Credentials;
import com.zaldarel.core.model.ConnectionRecord;
import com.zaldarel.core.model.Response;
import com.zaldarel.util.time.SessionTicket;
import com.zaldarel.crypto.ClientFactory;
import com.zaldarel.common.util.CodecFactory;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.config.ServerLocation;
import com.zaldarel.remote.RemoteCaller;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.Security;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class MainActivity extends BaseActivity implements Handler.Callback, BaseFragment.OnFragmentInteractionListener {

    /**
     * Shown in the title and compared, after trimming, with the text fetched by VersionCheckTask.
     */
    private static final String VERSION = "0.8.35";
    /**
     * Name of the private preferences file holding the key pair, client UUID, cached relay list,
     * last connector and saved account.
     */
    private static final String PREF_NAME = "ADAMAS_CONNECTORS_2";

    // Connection states reported through the status listener
    private static final int STATE_STOPPED = 0;
    /**
     * States 2 and 3 are also reported but have no named constant; handleMessage treats them as
     * intermediate connecting steps.
     */
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_STARTED = 4;
    private static final int STATE_DISCONNECTING = 5;
    private static final int STATE_STOPPING = 6;

    /**
     * Created in onCreate on the main thread, so every message posted through it is handled there
     * by handleMessage, whatever thread posted it.
     */
    private Handler uiHandler;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Index of the selected pager page: 0 is the automatic relay tab, 1 the manual connector tab;
     * updated by the page-change listener.
     */
    private int currentTab = 0;
    private ServerConfig manualConnector;
    private ServerConfig automaticConnector;
    private ConnectorListFragment manualFragment = null;
    private AutomaticRelayFragment automaticFragment = null;
    /**
     * Null until onServiceConnected runs, which happens some time after bindService returns; code
     * that reads it during start-up must allow for that.
     */
    private DmVpnService vpnService;
    /**
     * Last relay list loaded from preferences or fetched by RelayListTask; it supplies the
     * creation time, the minute limit and the free/premium flag.
     */
    private SessionTicket relayList = null;

   /**
    * Written only by the status listener: true after a started report, false after any other
    * report except stopping.
    */
   private   volatile boolean vpnConnected =false;
   volatile boolean serviceBound = false;
    /**
     * Set by StartVpnTask and cleared when the next started or stopped report is handled, so
     * post-connect actions run once per start attempt.
     */
    private volatile boolean waitingForResult = false;
    /**
     * Set by DisconnectTask and cleared on the next settled report that did not belong to a start
     * attempt.
     */
    private volatile boolean disconnectInProgress = false;
    private AtomicBoolean reconnectAllowed = new AtomicBoolean(false);
    /**
     * Stays false until the service sends its first status report; the start-up thread in onCreate
     * polls it to know vpnConnected is meaningful.
     */
    private AtomicBoolean statusReceived = new AtomicBoolean(false);

    /**
     * Marks that a countdown loop (disconnect time or time-is-up) is running. Clearing it ends the
     * loop at its next one-second tick.
     */
    private volatile boolean timeoutRunning = false;

    private GestureDetector gestureDetector =null;
    /**
     * Static, so the guard is shared by every activity instance: compareAndSet in StartVpnTask
     * lets only one start run until started or stopped is reported.
     */
    private static final AtomicBoolean connectingFlag = new AtomicBoolean(false);
    /**
     * Static guard letting only one revoke run; the stopped report clears it again.
     */
    private static final AtomicBoolean disconnectingFlag = new AtomicBoolean(false);

    static {
        // Puts the BouncyCastle provider at position 1 so it is preferred over the platform
        // providers, then sets keystore-related system properties before any instance code runs.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        System.setProperty("keystore.type", "BKS");
        System.setProperty("keystore.provider", "SC");
        System.setProperty("truststore.variable.name", "BKS");
    }

    /**
     * Called by the service and also directly from StartVpnTask and DisconnectTask on background
     * threads, so it only updates flags and posts a message; UI work happens in handleMessage.
     */
    final StatusListener vpnStateListener = new StatusListener() {
        @Override
        public void onStatus(int state) {
            // States below 10 get a label from the string array, indexed by state; higher states
            // carry a null text, which handleMessage only shows for named states.
            Message msg = Message.obtain(uiHandler, WHAT_UPDATE_STATUS, state < 10 ? getResources().getStringArray(R.array.vpn_state_array)[state] : null);
            msg.arg1 = state;
            // Flags are updated here, before the message is queued, so background code sees the
            // new vpnConnected value without waiting for the handler.
            if (state == STATE_STARTED) {
                connectingFlag.set(false);
                vpnConnected = true;
                // Any report other than stopping sets statusReceived, which also releases the
                // start-up wait loop in onCreate.
                statusReceived.set(true);
            } else if (state != STATE_STOPPING) {
                // Stopping leaves vpnConnected unchanged, so a tunnel that is still running keeps
                // counting as connected until the next report.
                vpnConnected = false;
                statusReceived.set(true);
                if (state == STATE_STOPPED) {
                    connectingFlag.set(false);
                    disconnectingFlag.set(false);
                    // A full stop also resets the service, and clearing both static guards lets
                    // the next start or disconnect go ahead.
                    vpnService.clear();
                }
            }
            msg.sendToTarget();
        }

        // Handles numbered progress events from the service; codes outside the three cases fall
        // out of the switch and are ignored.
        @Override
        public void onProgress(int what, int arg) {
            switch (what) {
                // The ping value in arg is stored in the service, so updateWorldMap can show it
                // later, and is sent to the map immediately with the number in arg1.
                case CODE_PING_RESULT:
                    vpnService.setLastPing(arg);
                    final String ping = getString(R.string.ping) + ": " + arg + getString(R.string.ms);
                    postMessage(ping, WHAT_UPDATE_MAP_INFO, arg);
                    break;
                case WHAT_ZALDAREL_CONNECTION_IS_ESTABLISHED:
                    postMessage(getString(R.string.toast_zaldarel_connection_is_established), WHAT_CONNECTION_NOTICE, WHAT_SHOW_MESSAGE_NORMAL);
                    break;
                case WHAT_ZALDAREL_CONNECTION_CODE_RECEIVED:
                    // A non-zero code that indexes into the reply-code array shows that entry in a
                    // dialog. For example, with a five-entry array, codes 1 to 4 get a dialog,
                    // while 0 or 7 fall back to the not-established notice.
                    if (arg != 0 && arg < getResources().getStringArray(R.array.server_hello_reply_code_array).length) {
                        String resultCodeMessage = getResources().getStringArray(R.array.server_hello_reply_code_array)[arg];
                        postMessage(resultCodeMessage, WHAT_SHOW_DIALOG, WHAT_SHOW_MESSAGE_ERROR);
                    } else {
                        postMessage(getString(R.string.toast_zaldarel_connection_is_not_established), WHAT_CONNECTION_NOTICE, WHAT_SHOW_MESSAGE_ERROR);
                    }
            }
        }
    };

    /**
     * Binding is the only way vpnService gets set; registering the listener here is what routes
     * all later status and progress reports into this activity.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DmVpnService.LocalBinder binder = (DmVpnService.LocalBinder) service;
            vpnService = binder.getService();
            serviceBound = true;
            vpnService.setListener(vpnStateListener);
        }

        // Runs when the service process goes away unexpectedly; vpnService becomes null, so later
        // calls through it need a fresh binding.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            vpnService = null;
        }
    };

    /**
     * Generates and stores a key pair only when none is saved, so the key stays the same across
     * launches; getClientKey depends on this having run.
     */
    private void ensureDefaultKey(SharedPreferences setPref) {
        if (PrefsStore.loadKeyPair(setPref) == null) {
            PrefsStore.saveKeyPair(setPref, ClientFactory.createKeyPair());
        }
    }

    /**
     * This device's public key (X.509 bytes), sent with the relay-list request.
     */
    public byte[] getClientKey() {
        // Reads the key pair from the private preferences on each call; onCreate runs
        // ensureDefaultKey first, so a pair exists by the time a refresh asks for it.
        return PrefsStore.loadKeyPair(getSharedPreferences(PREF_NAME, MODE_PRIVATE)).getPublic().getEncoded();
    }

    /**
     * Shows a modal alert whose single button only dismisses it.
     */
    private void showMessageDialog(String title,String msg) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    boolean firstLaunch = true;

    /**
     * True when a refresh was started in order to connect; on success RelayListTask's
     * onPostExecute then requests a toggle, and on failure it just redraws the button.
     */
    private AtomicBoolean refreshOnStart = new AtomicBoolean(false);

    /**
     * Checks the tab's requirements and hands the connector to StartVpnTask. It is reached from
     * onActivityResult after VPN consent, with the connector the current tab selected.
     */
    private void startConnection(ServerConfig config) {
        if (vpnConnected) return; // If vpn is already running, ignore
        // The two tunnel settings are static fields read from the default preferences on every
        // attempt, so a settings change applies at the next connect. secureMode is the inverse of
        // keep-connection-on-network-change, which defaults to true, so secureMode defaults to
        // false.
        reconnectAllowed.set(false);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        VpnTunnel.secureMode = !defaultSharedPreferences.getBoolean("security_keep_connection_when_network_changes",true);
        HttpTunnel.sslAllowed = defaultSharedPreferences.getBoolean("security_double_encryption",false);
        if(currentTab == 0) {
            // The automatic tab needs a relay list that is at most 24 hours old. For example, a
            // list created 25 hours ago has createdTime + 86,400,000 ms < now, so the warning is
            // shown, the spinning button stops, and the button is redrawn instead of connecting.
            if(this.relayList == null) {
                if(this.findViewById(R.id.floating_action_button) != null) {
                    this.findViewById(R.id.floating_action_button).clearAnimation();
                }
                String message = getString(R.string.entry_relay_list_out_of_date_please_refresh_it);
                showMessageDialog(getString(R.string.warning), message);
                this.updateConnectButton();
                return;
            }
            else if(this.relayList.getCreatedTime()+24*60*60*1000 < System.currentTimeMillis()) {
                if(this.findViewById(R.id.floating_action_button) != null) {
                    this.findViewById(R.id.floating_action_button).clearAnimation();
                }
                String message = getString(R.string.entry_relay_list_out_of_date_please_refresh_it);
                showMessageDialog(getString(R.string.warning),message);
                this.updateConnectButton();
                return;
            }
            // The connector is handed to a background task because starting the service's tunnel
            // must not block the main thread.
            new StartVpnTask().execute(config);
        } else if(currentTab == 1) {
            // The manual tab skips the relay-list age check; any other tab index starts nothing.
            new StartVpnTask().execute(config);
        }
    }

    /**
     * Redraws the floating button and the two link indicators from vpnConnected. The button is
     * enabled again here, which is how toggleConnection's disable is undone.
     */
    private void updateConnectButton(){
        ((FloatingActionButton) findViewById(R.id.floating_action_button)).setEnabled(true);
        ((FloatingActionButton) findViewById(R.id.floating_action_button)).setBackgroundTintMode(PorterDuff.Mode.DARKEN);
        // Taken from the service profile when bound, otherwise from the last connector saved in
        // preferences.
        ServerConfig connector = getSelectedConnector();
        if (vpnConnected) {
            ((ImageView) findViewById(R.id.floating_action_button)).setImageResource(R.drawable.aastop);

            // The solid indicators are shown only when connected through an auto-select connector.
            // A manual connection or a disconnected state shows the dashed ones; the automatic
            // table may be absent, hence the null checks.
            if (connector != null && connector.isAutoSelect()) {
                if (findViewById(R.id.tableforautomaticfragment) != null) {
                    ((ImageView) findViewById(R.id.greendown2)).setImageResource(R.drawable.aadowngreensolid);
                    ((ImageView) findViewById(R.id.greenup2)).setImageResource(R.drawable.aadowngreensolid);
                }
            } else
            if (findViewById(R.id.tableforautomaticfragment) != null) {
                ((ImageView) findViewById(R.id.greendown2)).setImageResource(R.drawable.aadownreddash);
                ((ImageView) findViewById(R.id.greenup2)).setImageResource(R.drawable.aadownreddash);
            }
        } else {
            ((ImageView) findViewById(R.id.floating_action_button)).setImageResource(R.drawable.aastart);
            if (findViewById(R.id.tableforautomaticfragment) != null) {
                ((ImageView) findViewById(R.id.greendown2)).setImageResource(R.drawable.aadownreddash);
                ((ImageView) findViewById(R.id.greenup2)).setImageResource(R.drawable.aadownreddash);
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. serviceBound is set as soon as
     * the request is made, so onDestroy will unbind even if onServiceConnected never fired.
     */
    private void bindVpnService() {
        serviceBound = false;
        Intent intent = new Intent(this, DmVpnService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Entry point of the floating button and of WHAT_TOGGLE_CONNECTION messages: disconnects when
     * connected, otherwise builds the connector for the current tab and requests VPN consent.
     */
    private void toggleConnection() {
        if (currentTab == 0) {
            this.automaticFragment.refreshIntroduction();
        }

        // Disabling the button blocks repeated taps while a task runs; updateConnectButton, called
        // on every settled status and on failures, enables it again.
        findViewById(R.id.floating_action_button).setEnabled(false);

        if (vpnConnected) {
            new DisconnectTask().execute();
        } else {
            SharedPreferences setPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if (currentTab == 0) {
                // Reloaded from preferences on each attempt, so a list saved by a refresh that
                // just finished is the one that startConnection checks.
                this.relayList = PrefsStore.loadConfig(setPref);

                // With no cached countries, the attempt turns into a refresh. refreshOnStart makes
                // a successful refresh post WHAT_TOGGLE_CONNECTION, which calls this
                // method again.
                if(RelayCache.getCountries() == null || RelayCache.getCountries().size()<=0) {
                    this.refreshOnStart.set(true);
                    // Rotating 0 to 3600 degrees over 5000 ms makes ten turns every five seconds,
                    // repeated until clearAnimation, around the button's centre.
                    Animation rotate = new RotateAnimation(0, 3600, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setRepeatCount(Animation.INFINITE);
                    rotate.setDuration(5000);
                    if (this.findViewById(R.id.floating_action_button) != null) {
                        this.findViewById(R.id.floating_action_button).startAnimation(rotate);
                    }
                    // compareAndSet starts a refresh only if none is running; if one already is,
                    // refreshOnStart is still set, so that refresh's success will trigger the
                    // connect.
                    if (this.refreshing.compareAndSet(false, true)) {
                        new RefreshRelayListTask().execute();
                    }
                    return;
                }

                // Spinner positions index straight into RelayCache's country and server lists, so
                // the spinners must have been filled from the same cached lists.
                View fragmentView = this.findViewById(R.id.fragmentautomatic);
                int countryPosition = ((Spinner) fragmentView.findViewById(R.id.spinner_relay)).getSelectedItemPosition();
                int serverLocationPosition = ((Spinner) fragmentView.findViewById(R.id.spinner_server)).getSelectedItemPosition();
                Protocol selectedProtocol = Protocol.UDP;
                ServerLocation selectedCountryLocation = RelayCache.getCountries().get(countryPosition);
                ServerLocation selectedServerLocation = RelayCache.getServerList().get(serverLocationPosition);
                List<ServerConfig> serverlist = RelayCache.getRelays(selectedCountryLocation.getCountryCode(), selectedCountryLocation.getRegionCode());
                // Picks one relay uniformly at random: for three relays, nextInt(3) gives index 0,
                // 1 or 2. The list must be non-empty, since Random.nextInt(0) throws.
                this.automaticConnector = serverlist.get(random.nextInt(serverlist.size()));
                // The automatic tab always uses UDP and connects through the random relay to the
                // server location chosen in the second spinner.
                this.automaticConnector.setProtocol(selectedProtocol);
                this.automaticConnector.setSelectedServer(selectedServerLocation);
                PrefsStore.saveLastConnector(setPref, automaticConnector);

                // The stored account takes the relay's country and region code from its geo info,
                // and the exit's from the selected server location.
                ConnectorConfig account = new ConnectorConfig();
                account.setProtocol(automaticConnector.getProtocol());
                account.setRelayCountryCode(automaticConnector.getGeoInfo().getCountryCode());
                account.setExitCountryCode(automaticConnector.getSelectedServer().getCountryCode());
                account.setRelayRegionCode(automaticConnector.getGeoInfo().getRegionCode());
                account.setExitRegionCode(automaticConnector.getSelectedServer().getRegionCode());
                PrefsStore.saveAccount(setPref, account);
                // A non-null intent means the user must still grant VPN permission, so the system
                // dialog is shown and its answer arrives in onActivityResult. Otherwise
                // onActivityResult is called directly with RESULT_OK, so both paths continue in
                // the same code. vpnService must already be bound here.
                Intent intent = vpnService.prepare(getApplicationContext());
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CONNECT);
                } else {
                    onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null);
                }
            } else if (currentTab == 1) {
                // The manual connector is set by the list fragment through setManualConnector.
                ServerConfig connector = manualConnector;
                if (connector == null) {
                    if (manualFragment != null) {
                        updateConnectButton();

                        // With no connectors at all the user is asked to add one; with some, to
                        // select one.
                        int msgResId= (manualFragment.getConnectorCount() == 0) ? R.string.toast_add_a_connector : R.string.toast_select_a_connector;
                        showMessage(getResources().getString(msgResId), MessageType.warning);
                    }
                    return;
                } else {
                    PrefsStore.saveLastConnector(setPref, connector);
                }
                // Same consent step as the automatic tab.
                Intent intent = vpnService.prepare(getApplicationContext());
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CONNECT);
                } else {
                    onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null);
                }
            }
        }
    }

    /**
     * If permission is already granted, the permission callback is invoked directly, so the
     * scanner starts through one code path. When a rationale should be shown, no request is made.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAM);
            }
        } else {
            onRequestPermissionsResult(REQUEST_CAM, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /**
     * The client id is created once and persisted; every later launch reuses it as the id
     * sent in DeviceInfo.
     */
    private void initClientUuid() {
        // Called from onCreate before any refresh, because RelayListTask puts GlobalState.clientId
        // into the DeviceInfo it sends.
        SharedPreferences setPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String clientId = PrefsStore.getUuid(setPref);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            PrefsStore.saveUuid(getSharedPreferences(PREF_NAME, MODE_PRIVATE), clientId);
        }
        GlobalState.clientId = clientId;
        Log.i(MainActivity.class.getName(), "UUID is " + clientId);
    }

    /**
     * Decodes a QR or other barcode from an image picked by the user, given as a content URI.
     */
    protected Result decodeQrImage(Uri uri) throws Exception {
        Bitmap bmp;
        // Try-with-resources closes the stream even if bitmap decoding fails.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in);
        }
        // BitmapFactory returns null for data it cannot decode as an image.
        if (bmp == null) throw new Exception("Bitmap is null");
        int width = bmp.getWidth(), height = bmp.getHeight();
        // One ARGB int per pixel: a 640 by 480 image needs 307,200 entries.
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels have already been copied out, so the bitmap's memory can be released before
        // decoding starts.
        bmp.recycle();

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        // HybridBinarizer converts the luminance values to black and white before
        // MultiFormatReader searches for a code.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();

        Map decodeHints = new HashMap<>();
        decodeHints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

        // Throws when no code is found; onActivityResult catches this and shows the import-failed
        // message.
        return reader.decode(binaryBitmap, decodeHints);
    }

    /**
     * Invalidates the options menu so it is rebuilt with the new selection.
     */
    public void setManualConnector(ServerConfig manualConnector) {
        this.manualConnector = manualConnector;
        refreshOptionsMenu();
    }

    /**
     * Draws the from and to locations on the map view when it exists in the current layout;
     * selected is true only once connected.
     */
    public void updateWorldMap(ServerLocation from,ServerLocation to, boolean selected){
        WorldMapImageView imageview = this.findViewById(R.id.imageViewworldmap);
        if(imageview != null) {
            // While connected, the ping last stored by the service is shown, so a redraw does not
            // wait for the next ping report.
            if(vpnConnected == true) {
                int ping = this.vpnService.getLastPing();
                String pingstring = getString(R.string.ping) + ": "+ping + getString(R.string.ms);
                imageview.setPing(pingstring,ping);
            }
            imageview.setCountries(from,to,selected);
        }
    }

    /**
     * Lets background threads send a string and an int to handleMessage; the text goes in obj and
     * arg in arg1.
     */
    public void postMessage(String message, int what,int arg) {
        Message msg = Message.obtain(uiHandler, what, message);
        msg.arg1 = arg;
        msg.sendToTarget();
    }

    public void onPageStateChanged(int pageIndex) {
    }

    public void changeMonitorImage(View v){

    }

    /**
     * Makes handleMessage call toggleConnection on the main thread; sent by
     * requestToggleConnection.
     */
    private final static int WHAT_TOGGLE_CONNECTION = 90;
    private final static int WHAT_UPDATE_STATUS = 1;
    // Messages with this code are not handled by handleMessage
    private final static int WHAT_CONNECTION_NOTICE = 2;
    /**
     * Ping update for the map, with the ping in arg1 and its text in obj.
     */
    private final static int WHAT_UPDATE_MAP_INFO = 7;
    private final static int WHAT_SHOW_MESSAGE = 3;
    private final static int WHAT_SHOW_DIALOG = 5;
    private final static int WHAT_SHOW_MESSAGE_DISAPPEAR = 4;
    /**
     * This code and the two below are progress codes passed as the what argument of onProgress,
     * not handler message codes.
     */
    private final static int WHAT_ZALDAREL_CONNECTION_CODE_RECEIVED = 999;
    private final static int WHAT_ZALDAREL_CONNECTION_IS_ESTABLISHED = 998;
    private final static int CODE_PING_RESULT = 910;
    /**
     * The three severity values travel in arg1 while the message kind is in what, so they can
     * share numbers with the message codes.
     */
    private final static int WHAT_SHOW_MESSAGE_NORMAL = 0;
    private final static int WHAT_SHOW_MESSAGE_WARNING = 1;
    private final static int WHAT_SHOW_MESSAGE_ERROR = 2;

    /**
     * Once-a-second countdown for auto-select connections; each handled message schedules the next
     * one.
     */
    private final static int WHAT_UPDATE_DISCONNECT_TIME = 10;
    /**
     * Once-a-second refresh of the manual list while a manual connection runs.
     */
    private final static int WHAT_TIME_IS_UP = 11;
    /**
     * Starts the spinning of the refresh menu item while a refresh is running.
     */
    private final static int WHAT_REFRESH_ANIMATE = 9;

    @Override
    public boolean handleMessage(Message msg) {
        // Every poster puts a String or null in obj, so the cast holds for all handled codes.
        String text = (String) msg.obj;
        if (msg.what == WHAT_UPDATE_STATUS) {
            int state = msg.arg1;
            TextView textView = this.findViewById(R.id.textviewconnectedornot);
            // Started and stopped are the settled states. Both unlock orientation on tablets,
            // reset connectionPhase, stop the button spinning and redraw it.
            if (state == STATE_STARTED || state == STATE_STOPPED) {
                if (state == STATE_STARTED) {
                    textView.setText(getString(R.string.vpn_is_connected));
                    if (this.vpnService != null) {
                        // The tunnel is restarted each time a started report is handled.
                        this.vpnService.restartTunnel();
                    }
                } else {
                    textView.setText(getString(R.string.vpn_is_not_connected));
                }
                if(isTabletLayout()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                // -1 marks the settled state; the connecting branches below set 101, 201 and 301.
                connectionPhase.set(-1);
                findViewById(R.id.floating_action_button).clearAnimation();

                updateConnectButton();

                // Only a start that this activity launched triggers the version check and opening
                // the website.
                if (waitingForResult) {
                    if (state == STATE_STARTED) {
                        new VersionCheckTask().execute();
                        SharedPreferences setPref = PreferenceManager.getDefaultSharedPreferences(this);
                        boolean open = setPref.getBoolean("general_openwebsiteafterconnected", false);
                        if (open) {
                            String url = setPref.getString("general_websitetoopenafterconnected", getString(R.string.url_home));
	                        if (!url.startsWith("http://") && !url.startsWith("HTTP://") && !url.startsWith("https://") && !url.startsWith("HTTPS://")) {
	                            url = "http://" + url;
	                        }
	                        // An unparsable URL or one that no installed app can open ends up in
	                        // the catch and is shown as an error message.
	                        try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (Exception e) {
								showMessage(getString(R.string.invalid_url) + url, MessageType.error);
							}
                        }
                    }
                    waitingForResult = false;
                } else if (disconnectInProgress) {
                    // A stopped report after a disconnect ends the disconnect phase.
                    disconnectInProgress = false;
                }
                // Redraws the manual list so it can reflect the new connection state.
                if (manualFragment != null) {
                    manualFragment.notifyAdapterChanged();
                }

                if(state == STATE_STARTED) {
                    // timeoutRunning stops a second countdown loop from starting when the started
                    // report repeats or onStart has already begun one.
                    if(!this.timeoutRunning) {
                        this.timeoutRunning = true;
                    // Auto-select connections show the countdown panel and start the
                    // disconnect-time loop; manual connections start the time-is-up loop instead.
                    if(vpnService != null && vpnService.getProfile()!= null && vpnService.getProfile().isAutoSelect()) {
                        if(findViewById(R.id.connectiontimeoutlinearlayout) != null) {
                            final View timeoutLayout = findViewById(R.id.connectiontimeoutlinearlayout);
                            timeoutLayout.setVisibility(View.VISIBLE);
                            Message.obtain(uiHandler, WHAT_UPDATE_DISCONNECT_TIME, "").sendToTarget();
                        }
                    }
                        else if(vpnService != null && vpnService.getProfile()!= null) {
                        //manual
                        Message.obtain(uiHandler, WHAT_TIME_IS_UP, "").sendToTarget();
                    }

                    // The map draws from the relay's geo location to the selected exit server,
                    // highlighted as connected.
                    if(vpnService != null && vpnService.getProfile()!= null) {
                        this.updateWorldMap(new ServerLocation(vpnService.getProfile().getGeoInfo().getCountryCode(), vpnService.getProfile().getGeoInfo().getRegionCode(), null), vpnService.getProfile().getSelectedServer(),true);
                    }
                    }
                }
                else if(state == STATE_STOPPED) {
                    // Clearing timeoutRunning ends whichever countdown loop is running at its next
                    // tick, and the panel is hidden.
                    updateWorldMap(null,null, false);
                    this.timeoutRunning = false;
                    if(findViewById(R.id.connectiontimeoutlinearlayout) != null) {
                        final View timeoutLayout = findViewById(R.id.connectiontimeoutlinearlayout);
                        timeoutLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }else if(state == STATE_CONNECTING) {
                // While connecting, tablets lock the current orientation so the screen does not
                // rotate mid-connect; the settled branch unlocks it.
                textView.setText(text);
                if(isTabletLayout()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
                // Connecting shows the relay location alone on the map.
                connectionPhase.set(101);
                if(vpnService != null && vpnService.getProfile()!= null) {
                    updateWorldMap(new ServerLocation(vpnService.getProfile().getGeoInfo().getCountryCode(), vpnService.getProfile().getGeoInfo().getRegionCode(), null), null,false);
                }
            }else if(state == 2 && !vpnConnected) {
                // States 2 and 3 only count as connecting steps while disconnected; when connected
                // they fall through to the generic branch below.
                textView.setText(text);
                this.connectionPhase.set(201);
            }else if(state == 3 && !vpnConnected) {
                textView.setText(text);
                // At this step the exit server is also known, so the map shows both ends, not yet
                // highlighted.
                connectionPhase.set(301);
                if(vpnService != null && vpnService.getProfile()!= null) {
                    updateWorldMap(new ServerLocation(vpnService.getProfile().getGeoInfo().getCountryCode(), vpnService.getProfile().getGeoInfo().getRegionCode(), null), vpnService.getProfile().getSelectedServer(),false );
                }
            } else if(state == STATE_DISCONNECTING) {
                // Only the label changes; the button and flags are left for the stopped report.
                textView.setText(text);
            }else if(state != STATE_STOPPING){
                // The phase values 101, 201 and 301 are ignored while disconnected. Any other
                // unnamed state stops the spinning button and redraws the manual list.
                if ((state == 101 || state == 201 || state == 301) && !vpnConnected) {
                    return true;
                }
                findViewById(R.id.floating_action_button).clearAnimation();
                if(manualFragment!=null){
                    manualFragment.notifyAdapterChanged();
                }
            } else {
                // Stopping is the only state whose report starts another toggle.
                textView.setText(text);
                // this state also toggles the connection
                this.toggleConnection();
            }
        } else if (msg.what == WHAT_SHOW_MESSAGE || msg.what == WHAT_SHOW_MESSAGE_DISAPPEAR) {
            // Severity in arg1 picks the message type; normal and any unknown value both give
            // info.
            MessageType messageType = MessageType.info;
            if (msg.arg1 != WHAT_SHOW_MESSAGE_NORMAL) {
                if (msg.arg1 == WHAT_SHOW_MESSAGE_WARNING)
                    messageType = MessageType.warning;
                else if (msg.arg1 == WHAT_SHOW_MESSAGE_ERROR)
                    messageType = MessageType.error;
                else {
                    messageType = MessageType.info;
                }
            }
            showMessage(text, messageType);
        }
        else if(msg.what == WHAT_SHOW_DIALOG) {
            // Dialog title follows the same severity values: warning and error get their own
            // titles, anything else is info.
            String title = getString(R.string.info);
            if(msg.arg1 == WHAT_SHOW_MESSAGE_WARNING)
                title = getString(R.string.warning);
            else if (msg.arg1 == WHAT_SHOW_MESSAGE_ERROR)
                title = getString(R.string.msg_error);
            showMessageDialog(title,text);
        }
        else if(msg.what == WHAT_REFRESH_ANIMATE){
            Animation rotate = new RotateAnimation(0, 3600, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setDuration(5000);
            // The menu item's view may not exist yet, and the spin only starts while a refresh is
            // still marked as running.
            if (this.refreshing.get() && findViewById(R.id.action_refreshrelaylist) != null) {
                this.findViewById(R.id.action_refreshrelaylist).startAnimation(rotate);
            }
        }
        else if (msg.what == WHAT_TOGGLE_CONNECTION) {
            this.toggleConnection();
        }else if(msg.what == WHAT_UPDATE_MAP_INFO) {
            // arg1 carries the ping number and obj its formatted text.
            WorldMapImageView imageview = this.findViewById(R.id.imageViewworldmap);
            if(imageview != null) {
                imageview.setPing(text,msg.arg1);
            }
        }
        else if (msg.what == WHAT_UPDATE_DISCONNECT_TIME) {
            // Each tick does its work and posts the next tick one second later. The loop ends when
            // timeoutRunning or vpnConnected is false, the relay list is missing, or the countdown
            // panel is not visible.
            if (this.timeoutRunning && this.vpnConnected) {
                if (this.relayList == null) {
                    return true;
                }
                if (this.findViewById(R.id.connectiontimeoutlinearlayout) == null || this.findViewById(R.id.connectiontimeoutlinearlayout).getVisibility() != View.VISIBLE) {
                    return true;
                }
                // remaining = start time + maxUses minutes in ms − now. For example, a 30-minute
                // limit started 10 minutes ago gives 1,200,000 ms, which is 1200 seconds.
                long remainingMilliseconds = this.vpnService.getStartTime() + relayList.getMaxUses() * 60 * 1000L - System.currentTimeMillis();
                int secondsRemaining = (int) ((remainingMilliseconds) / 1000);
                // At zero or below the display is pinned to 00:00:00 and no further tick is
                // scheduled.
                if (secondsRemaining <= 0) {
                    ((AppCompatTextView) findViewById(R.id.texttimetodisconnect)).setText("00:00:00");
                    return true;
                }
                String remainingText = TimeFormatter.formatDuration(secondsRemaining);
                this.automaticFragment.showDisconnectTime(remainingText);
                // A one-second sleep on a plain thread followed by a post keeps the next update on
                // the main thread without blocking it.
                Thread thr = new Thread() {
                    public void run () {
                        try {
                            Thread.sleep(1000);
                            Message.obtain(uiHandler, WHAT_UPDATE_DISCONNECT_TIME, "").sendToTarget();
                        } catch (Exception e) {

                        }
                    }
                };
                thr.start();
            }
            return true;
        } else if(msg.what == WHAT_TIME_IS_UP) {
            // Refreshes the manual list once a second while connected, reading the limit from the
            // selected connector's credentials.
            if(this.timeoutRunning && this.vpnConnected) {
                this.manualFragment.updateAdapter();
                long remainingMilliseconds = this.vpnService.getStartTime() +getSelectedConnector().getCredentials().getMaxUses() * 60 * 1000L - System.currentTimeMillis();
                int secondsRemaining = (int) ( (remainingMilliseconds)/1000);
                // Integer division truncates toward zero, so −1999 ms gives −1 and the loop
                // continues, while −2000 ms gives −2 and the loop stops, two seconds after the
                // limit.
                if(secondsRemaining<=-2) {
                    return true;
                }
                Thread thr = new Thread() {
                    public void run () {
                        try {
                            Thread.sleep(1000);
                            Message.obtain(uiHandler, WHAT_TIME_IS_UP, "").sendToTarget();
                        } catch (Exception e) {

                        }
                    }
                };
                thr.start();
            }
        }
        return true;
    }

    public void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    public DmVpnService getVpnService() {
        return vpnService;
    }

    public boolean isVpnConnected(){
        return this.vpnConnected;
    }

    /**
     * Before the service is bound, the last connector saved in preferences is returned;
     * afterwards, the service's current profile is returned.
     */
    public ServerConfig getSelectedConnector() {
        if(vpnService == null) {
            SharedPreferences setPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            return  PrefsStore.loadLastConnector(setPref);
        }
        return vpnService.getProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanner integration returns a result only for its own request code, so scan results
        // are handled first and all other codes fall through.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            handleScannedCode(scanResult.getContents());
        } else if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CONNECT) {
                // The connector is chosen from the tab that is current when consent returns.
                ServerConfig config = null;
                if (currentTab == 1) {
                    config = manualConnector;
                } else if (currentTab == 0) {
                    config = automaticConnector;
                }
                // The button spins until a settled status, or a failed check in startConnection,
                // clears the animation.
                Animation rotate = new RotateAnimation(0, 3600, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setDuration(5000);
                if (this.findViewById(R.id.floating_action_button) != null) {
                    this.findViewById(R.id.floating_action_button).startAnimation(rotate);
                }
                startConnection(config);
            } else if (REQUEST_CAPTURE_QR == requestCode) {
                // Picked image from the import-from-image chooser; a null code or an unreadable
                // file ends in the import-failed message.
                Uri uri = data.getData();
                try {
                    Result zxingScanResult = decodeQrImage(uri);
                    handleScannedCode(zxingScanResult.getText());
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.import_failed), MessageType.error);
                }
            }
        } else if (requestCode == REQUEST_CONNECT) {
            // A refused or cancelled VPN consent re-enables the button and ends the pending start.
            firstLaunch = false;
	        updateConnectButton();
	        waitingForResult = false;
        }
        // After any result other than a connect, including text imports and scans, the manual list
        // reloads its connectors.
        if (manualFragment != null && REQUEST_CONNECT != requestCode) {
            manualFragment.fetchRelays();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the crash handler for every thread in the process, not only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // Phones are locked to portrait; tablets follow the user's rotation.
        setRequestedOrientation(isTabletLayout() ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must be created before the service is bound, because status reports from the service
        // post to this handler.
        uiHandler = new Handler(this);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        this.pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        this.viewPager = findViewById(R.id.container);
        viewPager.setAdapter(this.pagerAdapter);
        // Keeps currentTab in step with the pager, stops the refresh spin when leaving for the
        // manual tab, and rebuilds the menu for the new tab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                if(currentTab == 1 && MainActivity.this.refreshing.get()) {
                    MainActivity.this.findViewById(R.id.action_refreshrelaylist).clearAnimation();
                }
                MainActivity.this.refreshOptionsMenu();
            }
        });
        ((FloatingActionButton) findViewById(R.id.floating_action_button)).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ff57bb8a")));
        // The tab strip takes its titles from MainPagerAdapter.getPageTitle.
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(this.viewPager);

        // Double tap and long press on the toolbar make the world map visible again when it is
        // hidden.
        gestureDetector = new GestureDetector(this,new GestureListener());
        findViewById(R.id.toolbar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        setTitle(getTitle() + " " + VERSION);
        // Order matters: the client id and key pair must exist before any relay-list refresh, and
        // the cached list is loaded before startConnection's age check can run.
        initClientUuid();
        bindVpnService();
        SharedPreferences setPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        ensureDefaultKey(setPref);
        relayList = PrefsStore.loadConfig(setPref);
        // Start-up check on a background thread. It polls statusReceived, which the status
        // listener sets on any report other than stopping, so vpnConnected can reflect an already
        // running tunnel before the auto-refresh and auto-connect decision below is made.
        new Thread() {
            public void run() {
                // Waits at most about 2.1 seconds: the loop breaks after the 21st 100 ms sleep,
                // when count reaches 21.
                int count  = 0;
                while(!statusReceived.get()) {

                    try {
                        Thread.sleep(100);
                        ++count;
                        if(count > 20) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs off the main thread, so a connect is only requested through a handler
                // message, and the refresh task is the only other work started from here.
                SharedPreferences setPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                VpnTunnel.secureMode = !setPref.getBoolean("security_keep_connection_when_network_changes",true);
                HttpTunnel.sslAllowed = setPref.getBoolean("security_double_encryption", false);
                // With start-up refresh enabled, a refresh runs only if auto-connect is on and no
                // tunnel is running, and its success then connects. If either condition fails,
                // nothing is started.
                if (setPref.getBoolean("data_sync_rras", false)) {
                    if (vpnConnected) {
                        refreshOnStart.set(false);
                    } else {
                        refreshOnStart.set(setPref.getBoolean("general_cas", false));
                    }
                    if (refreshOnStart.get()) {
                        if (refreshing.compareAndSet(false, true)) {
                            new RefreshRelayListTask().execute();
                        }
                    }
                } else if(setPref.getBoolean("general_cas", false) && (vpnConnected == false)) {
                    // Without start-up refresh, auto-connect toggles straight away using the
                    // cached relay list.
                    requestToggleConnection();
                }
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any countdown loop at its next tick; unbinding only happens if a bind was
        // requested.
        this.timeoutRunning = false;
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        if (id == R.id.action_refreshrelaylist) {
            // compareAndSet lets only one refresh run at a time; onPostExecute clears the flag in
            // its finally block.
            if (this.refreshing.compareAndSet(false, true)) {
                new RefreshRelayListTask().execute();
            }
            return true;
        }

        if (R.id.action_settings == id) {
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            return true;
        } else if(id == R.id.action_scan_qr_code) {
            // Before Android 6.0 camera permission is granted at install time, so the scanner
            // starts directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                new IntentIntegrator(this).initiateScan();
            } else {
                requestCameraPermission();
            }
        } else if (id == R.id.action_my_public_key) {
            intent = new Intent(this, PublicKeyActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_import_connector_from_text) {
            // The import result arrives in onActivityResult, which reloads the manual list.
            intent = new Intent(this, ImportTextActivity.class);
            startActivityForResult(intent, IMPORT_TEXT);
        } else if (id == R.id.action_about) {
            intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if(id == R.id.action_help) {
	        intent = new Intent(this, HelpActivity.class);
	        startActivity(intent);
        } else if (id == R.id.action_import_connector_from_image) {
            // Opens a chooser for JPEG images, with the public Downloads directory given as the
            // starting location; the picked URI comes back under REQUEST_CAPTURE_QR.
            Intent capture = new Intent(Intent.ACTION_GET_CONTENT);
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            capture.setDataAndType(Uri.parse(directory.getAbsolutePath()), "image/jpeg");
            intent = Intent.createChooser(capture, getString(R.string.open));
            startActivityForResult(intent, REQUEST_CAPTURE_QR);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu items depend on the tab: refresh only on the automatic tab, and scan and import
        // items only on the manual tab.
        MenuItem refresh = menu.findItem(R.id.action_refreshrelaylist);
        MenuItem scanQr = menu.findItem(R.id.action_scan_qr_code);
        MenuItem importImage = menu.findItem(R.id.action_import_connector_from_image);
        MenuItem importText = menu.findItem(R.id.action_import_connector_from_text);
        MenuItem myPublicKey = menu.findItem(R.id.action_my_public_key);
        MenuItem settings = menu.findItem(R.id.action_settings);

        // The null check covers the whole block, since all the items come from the same inflated
        // menu resource.
        if (refresh != null) {
            if (currentTab == 1) {
                refresh.setVisible(false);
                scanQr.setVisible(true);
                importImage.setVisible(true);
                importText.setVisible(true);
                myPublicKey.setVisible(true);
                settings.setVisible(true);
            } else if (currentTab == 0) {
                refresh.setVisible(true);
                scanQr.setVisible(false);
                importImage.setVisible(false);
                importText.setVisible(false);
                myPublicKey.setVisible(true);
                settings.setVisible(true);
            } else if (currentTab == 2) {
                refresh.setVisible(false);
                scanQr.setVisible(false);
                importImage.setVisible(false);
                importText.setVisible(false);
                myPublicKey.setVisible(true);
                settings.setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAM:
                // The camera request has one permission, so only the first grant result is
                // checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new IntentIntegrator(this).initiateScan();
                }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces the world map to redraw when the activity returns to the foreground.
        findViewById(R.id.imageViewworldmap).invalidate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop cleared timeoutRunning, so when the tunnel is still up this restarts the matching
        // countdown loop, as the started branch of handleMessage does.
        if(this.vpnConnected ){
            if(!this.timeoutRunning) {
                this.timeoutRunning = true;
            if(vpnService != null && vpnService.getProfile()!= null && vpnService.getProfile().isAutoSelect()) {
                if(findViewById(R.id.connectiontimeoutlinearlayout) != null) {
                    final View timeoutLayout = findViewById(R.id.connectiontimeoutlinearlayout);
                    timeoutLayout.setVisibility(View.VISIBLE);
                    Message.obtain(uiHandler, WHAT_UPDATE_DISCONNECT_TIME, "").sendToTarget();
                }
            }
            else if(vpnService != null && vpnService.getProfile()!= null) {
                //manual
                Message.obtain(uiHandler, WHAT_TIME_IS_UP, "").sendToTarget();
            }
            }

            // The map is redrawn with both ends highlighted only when a new countdown loop was
            // started.
            if(vpnService != null && vpnService.getProfile()!= null) {
                this.updateWorldMap(new ServerLocation(vpnService.getProfile().getGeoInfo().getCountryCode(), vpnService.getProfile().getGeoInfo().getRegionCode(), null), vpnService.getProfile().getSelectedServer(),true);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the countdown loops while the activity is not visible; onStart restarts them.
        this.timeoutRunning = false;
    }


    /**
     * Posting the toggle makes it run on the main thread, so callers on the start-up thread or in
     * onPostExecute can use it.
     */
    public void requestToggleConnection() {
        Message.obtain(uiHandler, WHAT_TOGGLE_CONNECTION, "").sendToTarget();
    }

    public void processFloatingActionButton(View v) {
        toggleConnection();
    }

    /**
     * Large and xlarge screens count as tablets. Each call also writes the result into
     * GlobalState.isTablet.
     */
    public boolean isTabletLayout() {
        // Masks out the size class; for example, a typical phone reports SIZE_NORMAL and gives
        // false.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isTablet = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        GlobalState.isTablet =  isTablet;
        return isTablet;
    }

    public void showpricingpage(View v) {
        // Opens the pricing URL from resources in whichever app handles the view intent.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_pricing))));
    }

    /**
     * Two pages: index 0 is the automatic relay fragment and index 1 the manual connector list.
     */
    public class MainPagerAdapter
            extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = AutomaticRelayFragment.newInstance(position);
                    break;
                case 1:
                    fragment = ConnectorListFragment.newInstance(position);
                    break;
            }
            return fragment;
        }

        /**
         * FragmentPagerAdapter reuses a fragment restored by the fragment manager without calling
         * getItem, so the activity's fragment fields are set here, where both new and restored
         * fragments pass.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    automaticFragment = (AutomaticRelayFragment)fragment;
                    break;
                case 1:
                    manualFragment = (ConnectorListFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.standard);
                case 1:
                    return getString(R.string.customized);
                default:
                    return null;
            }
        }


    }

    /**
     * Both gestures only ever show the hidden map; neither hides it.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returns true only when the map was actually made visible, so other double taps stay
            // unconsumed.
            if(findViewById(R.id.imageViewworldmap).getVisibility() == View.GONE) {
                findViewById(R.id.imageViewworldmap).setVisibility(View.VISIBLE);
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if(findViewById(R.id.imageViewworldmap).getVisibility() == View.GONE) {
                findViewById(R.id.imageViewworldmap).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Compares the app's version with the text fetched from a configurable URL and warns when they
     * differ.
     */
    private class VersionCheckTask extends AsyncTask<Void, Integer, Long> {

        /**
         * Marker result for a version mismatch; any other outcome returns 100.
         */
        long updateCode = 80;

        protected Long doInBackground(Void... nothing) {
            String versionUrl = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("general_versioncheckurl", "https://raw.githubusercontent.com/example-org/dispatcher/master/android-client-version.txt");
            try {
                String remoteVersion = HttpFetcher.fetch(new URL(versionUrl));
                // A null fetch counts as up to date, as does text equal to VERSION after trimming
                // surrounding whitespace.
                if(remoteVersion == null||remoteVersion.trim().equals(VERSION)) {
                    return 100L;
                }
                // Any other text, newer or older, is treated as needing an update.
                return updateCode;
            } catch(Exception e){
                e.printStackTrace();
                return 100L;
            }
        }

        protected void onPostExecute(Long result) {
            // The Long result is unboxed for the comparison, so matching 80 shows the update
            // warning.
            if(result == updateCode) {
                showMessage(getString(R.string.pleaseupdatetothelatestversion), MessageType.warning);
            }
        }

        protected void onProgressUpdate(Integer... progress) {
        }

    }

    /**
     * Starts the tunnel off the main thread for the connector passed to execute.
     */
    private class StartVpnTask extends AsyncTask<ServerConfig, Integer, Long> {
        private ServerConfig serverConfig = null;

        protected Long doInBackground(ServerConfig... params) {
            // Set before the start so the started or stopped report that follows knows this
            // activity launched it.
            waitingForResult = true;
            serverConfig = params[0];
            publishProgress(1);
            try {
                // If another start is already in progress the guard fails and this call does
                // nothing further.
                if (connectingFlag.compareAndSet(false, true)) {
                    // The connecting state is reported here, before the service starts, so the UI
                    // switches to connecting at once.
                    vpnStateListener.onStatus(STATE_CONNECTING);
                    if (relayList != null) {
                        relayList.getMaxUses();
                    }
                    // Auto-select connectors take their credentials from the current relay list.
                    if(serverConfig.isAutoSelect())
                    {
                        serverConfig.setCredentials(relayList);
                    }
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // The stored encryption choice is a numeric string, defaulting to "1". A
                    // non-numeric value makes Byte.parseByte throw, which is reported as stopped.
                    String encryptionOption = sharedPref.getString("security_enc", "1");
                    System.out.println("Encryption type is " + encryptionOption);
                    byte encryptionType = Byte.parseByte(encryptionOption);
                    vpnService.start(serverConfig,encryptionType, true);
                }
            } catch (Exception e) {
                // Any failure is reported as stopped, which clears both static guards, resets the
                // service and re-enables the button.
                vpnStateListener.onStatus(STATE_STOPPED);
                e.printStackTrace();
            }
            return 100L;
        }

        protected void onPostExecute(Long params) {
        }

        protected void onProgressUpdate(Integer... progress) {
        }
    }

    /**
     * Revokes the running tunnel off the main thread; executed with no arguments, so serverConfig
     * stays null.
     */
    private class DisconnectTask extends AsyncTask<ServerConfig, Integer, Long> {

        ServerConfig serverConfig = null;

        protected Long doInBackground(ServerConfig... params) {
            // Marks the disconnect so the settled-state branch can clear it when the stopped
            // report arrives.
            disconnectInProgress = true;
            if (params != null && params.length > 0)
                serverConfig = params[0];
            publishProgress(1);

            try {
                // Only one revoke runs until the stopped report resets the guard; a second tap in
                // between just waits out the sleep.
                if (disconnectingFlag.compareAndSet(false, true)) {
                    vpnStateListener.onStatus(STATE_DISCONNECTING);
                    vpnService.revoke();
                }
                // The one-second sleep keeps the task alive briefly after the revoke, whether or
                // not it ran.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 100L;
        }

        protected void onPostExecute(Long result) {

        }

        protected void onProgressUpdate(Integer... progress) {

        }
    }

    /**
     * Fetches the relay list from a dispatch host using the stored account, saves it, and reports
     * the outcome as 100 (success), 88 (version not supported) or 99 (failure).
     */
    private class RefreshRelayListTask extends AsyncTask<Void, Integer, Long> {

        protected Long doInBackground(Void... nothing) {
            // Progress triggers the refresh-button spin through the handler, since doInBackground
            // cannot touch views.
            publishProgress(1);
            try {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // The dispatch host is looked up from a configurable host list. A null lookup
                // falls back to the last host cached under "rdhp", while a successful one replaces
                // that cache.
                String dispatchHost = RemoteCaller.fetchHost(defaultSharedPreferences.getString("account_rd",
                        "https://raw.githubusercontent.com/example-org/dispatcher/master/rd-hosts.txt"), "0.8.0.4");
                if (dispatchHost == null) {
                    dispatchHost = PrefsStore.getString(defaultSharedPreferences, "rdhp", null);
                } else {
                    // This marker from the lookup means the client version is not supported;
                    // onPostExecute then shows the update dialog.
                    if (dispatchHost.equals(RemoteCaller.VERSION_NOT_FOUND)) {
                        return 88L;
                    }
                    PrefsStore.saveString(defaultSharedPreferences, "rdhp", dispatchHost);
                }
                // Without stored account details the default free account is used.
                String username = defaultSharedPreferences.getString("account_u", "free@vpn.example");
                String password = defaultSharedPreferences.getString("account_p", "free");
                SharedPreferences setPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                // Identifies the device with the persisted client id and the public key from
                // ensureDefaultKey.
                DeviceInfo clientInfo = new DeviceInfo(GlobalState.clientId, getClientKey());
                clientInfo.setOsName("android");
                clientInfo.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
                clientInfo.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL);
                Credentials credentials = new Credentials();
                credentials.setUsername(username);
                credentials.setPassword(password);
                ConnectionRecord request = new ConnectionRecord();
                request.setResultCode(2);
                request.setDeviceInfo(clientInfo);
                request.setCredentials(credentials);
                // The reply counts as success only with response code 0 and at least one result;
                // anything else falls to the failure message below.
                Response response = RemoteCaller.call(CodecFactory.create(), dispatchHost, request);
                if (response.getResponseCode() == 0 && response.getResults() != null && response.getResults().length > 0) {
                    // Connectors and list content are saved together, and relayList is replaced,
                    // so startConnection's age check sees the new creation time.
                    PrefsStore.saveConnectors(setPref, response.getResults());
                    PrefsStore.saveConfig(setPref, response.getContent());
                    relayList = response.getContent();
                    // The expiry is stored as a medium date string in the device locale; commit
                    // writes it synchronously before the task goes on.
                    String expiry = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(response.getExpireTime()));
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    editor.putString("account_e", expiry);
                    editor.commit();
                    String accountType;
                    if (relayList == null) {
                        accountType = "";
                    } else {
                        // The suffix names the account type from the list's fresh flag; with no
                        // list it is empty.
                        accountType = " (" + (relayList.isFresh() ? getString(R.string.free) : getString(R.string.premium)) + ")";
                    }
                    // A refresh started for connecting sends its success text under the notice
                    // code, while a manual refresh uses the disappearing message.
                    if (refreshOnStart.get()) {
                        postMessage(getString(R.string.relays_are_refreshed_successfully) + accountType, WHAT_CONNECTION_NOTICE, WHAT_SHOW_MESSAGE_NORMAL);
                    } else {
                        postMessage(getString(R.string.relays_are_refreshed_successfully) + accountType, WHAT_SHOW_MESSAGE_DISAPPEAR, WHAT_SHOW_MESSAGE_NORMAL);
                    }
                    return 100L;
                }
                String accountType = relayList == null ? ""
                        : " (" + (relayList.isFresh() ? getString(R.string.free) : getString(R.string.premium)) + ")";
                String message = getString(R.string.relays_are_refreshed_unsuccessfully) + accountType;
                // Response codes 1, 2 and 3 add a specific reason: credentials mismatch, expired
                // and not activated. Other codes get only the generic text.
                if (response.getResponseCode() == 2) {
                    message = message + ". \n" + getString(R.string.account_expired);
                } else if (response.getResponseCode() == 3) {
                    message = message + ". \n" + getString(R.string.account_notactivated);
                } else if (response.getResponseCode() == 1) {
                    message = message + ". \n" + getString(R.string.username_password_donotmatch);
                }
                postMessage(message, WHAT_SHOW_DIALOG, WHAT_SHOW_MESSAGE_ERROR);
            } catch (Exception e) {
                // Network or decoding failures give the generic failure dialog, with the account
                // suffix from whatever list is still held.
                String accountType = relayList == null ? ""
                        : " (" + (relayList.isFresh() ? getString(R.string.free) : getString(R.string.premium)) + ")";
                String message = getString(R.string.relays_are_refreshed_unsuccessfully) + accountType + ".";
                postMessage(message, WHAT_SHOW_DIALOG, WHAT_SHOW_MESSAGE_ERROR);
            }
            return 99L;
        }

        /**
         * Runs on the main thread: stops both spinners, rebuilds the spinners from the new cache,
         * and continues a pending connect or cancels it.
         */
        protected void onPostExecute(Long result) {
            try {
                if (findViewById(R.id.floating_action_button) != null) {
                    findViewById(R.id.floating_action_button).clearAnimation();
                }
                if (findViewById(R.id.action_refreshrelaylist) != null) {
                    findViewById(R.id.action_refreshrelaylist).clearAnimation();
                }
                // The spinners are rebuilt after every outcome, so failed refreshes still redraw
                // them from whatever is cached.
                if (automaticFragment != null) {
                    automaticFragment.setupSpinners(findViewById(R.id.fragmentautomatic));
                }
                if (result.longValue() == 100L) {
                    if (currentTab == 0) {
                        automaticFragment.refreshIntroduction();
                    }
                    // A refresh started for connecting toggles again only when countries are now
                    // cached; otherwise it would loop straight back into another refresh.
                    if (refreshOnStart.get()) {
                        refreshOnStart.set(false);
                        if (RelayCache.getCountries() != null && RelayCache.getCountries().size() > 0) {
                            requestToggleConnection();
                        }
                    }
                } else {
                    // On failure a pending connect is dropped and the button, disabled by
                    // toggleConnection, is enabled again.
                    if (refreshOnStart.get()) {
                        refreshOnStart.set(false);
                        updateConnectButton();
                    }
                    if (result.longValue() == 88L) {
                        showMessageDialog(getString(R.string.warning),
                                getString(R.string.yourtipasversionisnotsupportedpleaseupdatetothelatestversion));
                    }
                }
                if (automaticFragment != null) {
                    automaticFragment.updateExpirationDate(relayList);
                }
            } finally {
                // Cleared in finally so a later refresh can start even if the UI updates above
                // throw.
                refreshing.set(false);
            }
        }

        /**
         * Each progress step posts the animate message, which spins the refresh item if its view
         * exists.
         */
        protected void onProgressUpdate(Integer... progress) {
            Message.obtain(uiHandler, WHAT_REFRESH_ANIMATE, "").sendToTarget();
        }
    }

    /**
     * Request code for the VPN consent activity; the manual list is not reloaded after results
     * with this code.
     */
    private final static int REQUEST_CONNECT = 100;
    private final static int IMPORT_TEXT = 500;
    /**
     * Request code for the image chooser used to import a connector from a QR picture.
     */
    private final static int REQUEST_CAPTURE_QR = 600;
    private final static int REQUEST_CAM = 100;

    /**
     * True while a RelayListTask is running; every caller starts one only through compareAndSet
     * from false.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * Seeded with the current time; used only to pick the random relay on the automatic tab.
     */
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Connecting step marker: -1 when settled, 101, 201 or 301 as connecting states 1, 2 and 3 are
     * handled.
     */
    private AtomicInteger connectionPhase = new AtomicInteger(-1);
    private int lowValue = 15;
    private int midValue = 50;
    private int highValue = 100;
}
