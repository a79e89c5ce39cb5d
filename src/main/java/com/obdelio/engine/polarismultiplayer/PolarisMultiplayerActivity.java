package com.obdelio.engine.polarismultiplayer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth;
import com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet;

import java.util.UUID;

/**
 * The PolarisMultiplayerActivity class binds the PolarisNet and PolarisBluetooth services
 * and dispatches their messages and events to overridable hooks.
 */
public class PolarisMultiplayerActivity extends Activity implements PolarisMultiplayerCallback {
    /**
     * Constants associated with PolarisMultiplayerActivity
     */
    public static final int PROTOCOL_VERSION = 4;
    /**
     * REQUEST_ENABLE_BLUETOOTH is the request code for the Bluetooth enable request
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 100000;
    /**
     * REQUEST_ENABLE_BLUETOOTH_DISCOVERABLE is the request code for the Bluetooth discoverable request
     */
    public static final int REQUEST_ENABLE_BLUETOOTH_DISCOVERABLE = 100001;

    /**
     * Used only in onPause to test whether the screen is on.
     */
    private PowerManager pm;

    /**
     * The current activity instance
     */
    static PolarisMultiplayerActivity self;

    /**
     * Bound service instances
     */
    public static PolarisNet polarisNetService   = null;
    public static PolarisBluetooth polarisBluetoothService = null;

    public static boolean isPolarisNetServiceBound = false;
    public static boolean isPolarisBluetoothServiceBound = false;

    private static polarisNetServiceConnection polarisNetServiceConnection;
    private static polarisBluetoothServiceConnection polarisBluetoothServiceConnection;

    /**
     * The PolarisMultiplayerActivity onCreate method reads the Bluetooth settings from the manifest meta-data
     * and registers this activity as the event listener.
     * <p> Do not override without invoking super.onCreate(savedInstanceState).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static methods below dereference self, so they need onCreate to have run; each
        // onCreate replaces it.
        self = this;

        pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        new PolarisNet();
        new PolarisBluetooth();

        try
        {
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo( this.getComponentName().getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            // Only NameNotFoundException is caught; the meta-data must hold both keys, with
            // POLARIS_BLUETOOTH_UUID in UUID string form, or onCreate throws.
            PolarisBluetooth.BLUETOOTH_APPLICATION_NAME = (String) b.get("POLARIS_BLUETOOTH_NAME");
            PolarisBluetooth.BLUETOOTH_APPLICATION_UUID = UUID.fromString((String) b.get("POLARIS_BLUETOOTH_UUID"));
        }
        catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        try {
            // Compared with the int a peer sends under opcode 257 in handlerBluetooth.
            PolarisBluetooth.setClientVersion(getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PolarisNet.setOnEventListener(this);
        PolarisBluetooth.setOnEventListener(this);
    }

    /**
     * getPolarisNetProtocolVersion returns the version of the NetService protocol.
     * @return the protocol version to verify
     */
    public int getPolarisNetProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    /**
     * getPolarisNetServiceToken returns the authentication token used to grant network access to the service,
     * read from the POLARIS_NET_SERVICE_TOKEN manifest meta-data.
     * @return the service authentication token
     */
    public String getPolarisNetServiceToken() {
        // Stays "" only when the package lookup fails; a missing key returns null.
        String pnServiceToken = "";

        try
        {
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo( this.getComponentName().getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            pnServiceToken = (String) b.get("POLARIS_NET_SERVICE_TOKEN");
        }
        catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        return pnServiceToken;
    }

    // Hook for subclasses to parse PolarisNet messages

    public boolean onPolarisNetMessage(GenericMessage message) {
        // Hooks return false by default; this class ignores the return value.
        return false;
    }

    // Hook for subclasses to handle PolarisNet events

    public boolean onPolarisNetEvent(int eventCode, Object data, Object data2) {
        return false;
    }

    // Hook for subclasses to parse PolarisBluetooth messages

    public boolean onPolarisBluetoothMessage(GenericMessage message) {
        return false;
    }

    // Hook for subclasses to handle PolarisBluetooth events

    public boolean onPolarisBluetoothEvent(int eventCode, Object data, Object data2) {
        return false;
    }

    // Internal Bluetooth code to request pop-up for device enable
    public void internalBluetoothEnablePopup() {
        // Request that the user enable bluetooth
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
    }

    // Internal Bluetooth code to request pop-up for device discovery
    public void internalBluetoothMakeDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks for 300 seconds of visibility.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivityForResult(discoverableIntent, REQUEST_ENABLE_BLUETOOTH_DISCOVERABLE);
    }

    // Internal OS activity code to process the results of the pop-up
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode)
        {
            case REQUEST_ENABLE_BLUETOOTH:
                // In Bluetooth mode 1 enabling continues with the discoverable request; other
                // modes report event 108 at once.
                if(resultCode == RESULT_OK) {
                    // Bluetooth was enabled
                    if(PolarisBluetooth.bluetoothMode == PolarisBluetooth.BLUETOOTH_SERVER)
                    {
                        internalBluetoothMakeDiscoverable();
                    }
                    else
                    {
                        onPolarisBluetoothEvent(EVENT_BLUETOOTH_SEARCH_FOR_OPPONENT_STATE, null, null);
                    }
                } else {
                    Log.d("PolarisMultiplayerActivity", "BT not enabled");
                    PolarisBluetooth.disconnect();
                    onPolarisBluetoothEvent(EVENT_BLUETOOTH_ABORTED, null, null);
                    Toast.makeText(this, "Bluetooth not enabled, aborting", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_ENABLE_BLUETOOTH_DISCOVERABLE:
                // Android returns the granted discoverable duration as resultCode and 0 on
                // refusal, so this tests > 0 rather than RESULT_OK.
                if(resultCode > 0) {
                    // Bluetooth is now discoverable - start waiting for a device
                    PolarisBluetooth.internalWaitForDevice();
                    onPolarisBluetoothEvent(EVENT_BLUETOOTH_WAIT_FOR_OPPONENT_STATE, null, null);
                } else {
                    onPolarisBluetoothEvent(EVENT_BLUETOOTH_ABORTED, null, null);
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    // PolarisNet message handler to properly receive messages from the service
    public final Handler handlerNet = new Handler() {
        // Created during field initialisation, so it runs on the looper of the thread constructing
        // the activity.
        public void handleMessage(android.os.Message msg) {
            // what 0 carries a GenericMessage in obj; any other what is an event with its code in
            // arg1 and its data in obj.
            if(msg.what == PolarisNet.NETWORK_MESSAGE) {
                switch(((GenericMessage)msg.obj).getOpcode()) {
                    case MatchmakerMessage.Sv_PlayerInfo:
                        int actorID = ((GenericMessage)msg.obj).getInt();
                        // Positive actor IDs pass untouched; otherwise one string is skipped and
                        // the rest read as key/value pairs for PolarisNet. Both paths rewind so
                        // onPolarisNetMessage reads from the start.
                        if(actorID > 0) {
                            ((GenericMessage)msg.obj).rewind();
                        } else {
                            String key;
                            String value;

                            ((GenericMessage)msg.obj).getString();
                            while(((GenericMessage)msg.obj).hasRemaining()) {
                                key = ((GenericMessage)msg.obj).getString();
                                value = ((GenericMessage)msg.obj).getString();
                                PolarisNet.storeAttribute(key, value);
                            }
                            ((GenericMessage)msg.obj).rewind();
                        }
                        // break, not return: player info still reaches onPolarisNetMessage.
                        break;
                    case ProtocolMessage.Sv_LoginResult:
                        // Arguments evaluate left to right, so the int is read before the string.
                        // These opcodes are consumed here and never reach onPolarisNetMessage.
                        onPolarisNetEvent(EVENT_NET_LOGINRESULT, ((GenericMessage)msg.obj).getInt(),
                                ((GenericMessage)msg.obj).getString());
                        return;
                    case ProtocolMessage.Sv_Pong:
                        onPolarisNetEvent(EVENT_NET_PONG, ((GenericMessage)msg.obj).getLong(), null);
                        return;
                }

                onPolarisNetMessage((GenericMessage) msg.obj);
            } else {
                onPolarisNetEvent(msg.arg1, msg.obj, null);
            }
        }
    };

    // PolarisBluetooth message handler to properly receive messages from the BluetoothService
    public final Handler handlerBluetooth = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if(msg.what == PolarisBluetooth.NETWORK_MESSAGE) {
                switch(((GenericMessage)msg.obj).getOpcode()) {
                    case ProtocolMessage.Cl_Ping:
                        // Echoes the received long back to the peer in a TimeMessage with opcode
                        // 339.
                        PolarisBluetooth.sendPacket(new TimeMessage(ProtocolMessage.Sv_Pong, ((GenericMessage)msg.obj).getLong()));
                        return;
                    case ProtocolMessage.Cl_LoginQuery:
                        // Event 107 carries -1 when the peer's version differs from ours and 0
                        // when it matches.
                        if(PolarisBluetooth.getClientVersion() != ((GenericMessage)msg.obj).getInt()) {
                            onPolarisBluetoothEvent(EVENT_BLUETOOTH_LOGINRESULT, -1, null);
                        } else {
                            onPolarisBluetoothEvent(EVENT_BLUETOOTH_LOGINRESULT, 0, null);
                        }
                        return;
                    case ProtocolMessage.Sv_Pong:
                        onPolarisBluetoothEvent(EVENT_BLUETOOTH_PONG,
                                ((GenericMessage) msg.obj).getLong(), null);
                        return;
                }
            }

            // Reached only for events and for opcodes not consumed above.
            if(msg.what == PolarisBluetooth.NETWORK_MESSAGE) {
                onPolarisBluetoothMessage((GenericMessage) msg.obj);
            } else {
                onPolarisBluetoothEvent(msg.arg1, msg.obj, null);
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        // Only already bound services are told of the resume; binding then happens only if they
        // are not bound yet.
        if(isPolarisNetServiceBound) {
            try {
                PolarisNet.systemActivityResumed();
                PolarisBluetooth.systemActivityResumed();
            } catch (Exception e) { ; } // do nothing
        }

        connectPolarisMultiplayerService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A pause with the screen still on sends no stop notice; onStop covers that case.
        if(!pm.isScreenOn() && isPolarisNetServiceBound) {
            try {
                PolarisNet.systemActivityStopped();
                PolarisBluetooth.systemActivityStopped();
            } catch (Exception e) { ; } // do nothing
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(isPolarisNetServiceBound) {
            try {
                PolarisNet.systemActivityStopped();
                PolarisBluetooth.systemActivityStopped();
            } catch (Exception e) { ; } // do nothing
        }
    }

    /**
     * PolarisMultiplayerActivity doBindService starts and binds the PolarisNet and PolarisBluetooth services.
     */
    static void doBindService() {
        if(isPolarisNetServiceBound) return; // bound by an earlier resume; a second binding would leak
        polarisNetService   = null;
        polarisNetServiceConnection = self.new polarisNetServiceConnection();
        Intent i = new Intent("com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet");
        i.setClassName(self, "com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet");
        self.startService(i);
        self.bindService(i, polarisNetServiceConnection, Context.BIND_AUTO_CREATE); // <- service name needs to be Fully qualified
        // Set as soon as binding is requested; polarisNetService stays null until
        // onServiceConnected runs.
        isPolarisNetServiceBound = true;

        polarisBluetoothService = null;
        polarisBluetoothServiceConnection = self.new polarisBluetoothServiceConnection();
        Intent i2 = new Intent("com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth");
        i2.setClassName(self, "com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth");
        self.startService(i2);
        self.bindService(i2, polarisBluetoothServiceConnection, Context.BIND_AUTO_CREATE); // <- service name needs to be Fully qualified
        isPolarisBluetoothServiceBound = true;
    }

    /**
     * PolarisMultiplayerActivity doUnbindService unbinds the PolarisMultiplayerActivity object from the services.
     */
    static void doUnbindService() {
        if(isPolarisNetServiceBound) {
            // Both connections are unbound under the PolarisNet flag alone; doBindService sets the
            // two flags together.
            self.unbindService(polarisNetServiceConnection);
            isPolarisNetServiceBound = false;
            self.unbindService(polarisBluetoothServiceConnection);
            isPolarisBluetoothServiceBound = false;
        }
    }

    /**
     * PolarisMultiplayerActivity disconnectPolarisMultiplayerService disconnects the PolarisNet and
     * PolarisBluetooth connections and unbinds the PolarisMultiplayerActivity object from the services.
     */
    public static void disconnectPolarisMultiplayerService() {
        if(isPolarisNetServiceBound) {
            // Each step is wrapped separately so one failure does not skip the rest.
            try {
                PolarisNet.disconnect();
            } catch (Exception e) { ; } // do nothing
        }
        if(isPolarisBluetoothServiceBound) {
            try {
                PolarisBluetooth.disconnect();
            } catch (Exception e) { ; } // do nothing
        }

        try {
            doUnbindService();
        } catch (Exception e) { ; } // do nothing
    }

    /**
     * PolarisMultiplayerActivity connectPolarisMultiplayerService binds the PolarisMultiplayerActivity object to the
     * PolarisNet and PolarisBluetooth services.
     */
    public static void connectPolarisMultiplayerService() {
        try {
            doBindService();
        } catch (Exception e) { ; } // do nothing
    }

    /**
     * PolarisMultiplayerActivity checkPolarisMultiplayerServiceConnectionReady
     * @return whether the PolarisMultiplayerActivity object is currently bound to the services
     */
    public static boolean checkPolarisMultiplayerServiceConnectionReady() {
        // True once binding was requested, even before the services are connected.
        return  isPolarisNetServiceBound && isPolarisBluetoothServiceBound;
    }

    /**
     * The PolarisMultiplayerActivity onDestroy method stops the PolarisNet and PolarisBluetooth services.
     * <p> Do not override without invoking super.onDestroy().
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unbinding comes first: Android keeps a started service alive while anything is bound to
        // it.
        disconnectPolarisMultiplayerService();

        Intent i = new Intent("com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet");
        i.setClassName(self, "com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet");
        self.stopService(i);
        Intent i2 = new Intent("com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth");
        i2.setClassName(self, "com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth");
        self.stopService(i2);
    }

    /**
     * polarisNetServiceConnection is a nested class implementation of a ServiceConnection for the PolarisNet Service.
     */
    class polarisNetServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service's onBind to return a PolarisNet.LocalBinder.
            polarisNetService = ((PolarisNet.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is cleared; isPolarisNetServiceBound stays true.
            polarisNetService = null;
        }

        public boolean sIsServiceConnected () {
            return false;
        }
    }

    /**
     * polarisBluetoothServiceConnection is a nested class implementation of a ServiceConnection for the Bluetooth Service.
     */
    class polarisBluetoothServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            polarisBluetoothService = ((PolarisBluetooth.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            polarisBluetoothService = null;
        }

        public boolean sIsServiceConnected () {
            return false;
        }
    }
}
