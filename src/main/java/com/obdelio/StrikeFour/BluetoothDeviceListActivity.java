package com.obdelio.StrikeFour;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth;

import java.util.ArrayList;

/**
 * This activity presents the devices found by polaris bluetooth to the
 * user to choose the one to connect to.
 */
public class BluetoothDeviceListActivity extends Activity {
	/**
	 * Static handle that lets the static callbacks below reach the live screen. It is set in
	 * onCreate and cleared in onDestroy.
	 */
	private static BluetoothDeviceListActivity instance;
	
	private ArrayAdapter<String> deviceAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        
        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.bluetooth_device_list);
        Button scanButton = (Button) findViewById(R.id.ButtonScan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               deviceAdapter.clear();
               startScan();
               
               // disable controls during scan
               Button btn = (Button)findViewById(R.id.ButtonAbort);
               btn.setEnabled(false);
               ListView lv = (ListView)findViewById(R.id.DevicesList);
               lv.setEnabled(false);
               v.setEnabled(false);  
            }
        });

        Button abortButton = (Button) findViewById(R.id.ButtonAbort);
        abortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Disconnects before finishing, so the caller gets a cancel result with the link
            	// already closed.
            	PolarisBluetooth.disconnect();
            	
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        });
        
        // register click listener for device list
        deviceAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name_style);
        // Controls start disabled because onStart begins a scan at once. They come back only
        // through addDevices or enableControls.
        deviceAdapter.clear();
        ListView lv = (ListView) findViewById(R.id.DevicesList);
        lv.setAdapter(deviceAdapter);
        lv.setOnItemClickListener(deviceClickListener);  
        
        // disable controls until the scan has finished
        scanButton.setEnabled(false);
        abortButton.setEnabled(false);
        ListView devList = (ListView) findViewById(R.id.DevicesList);
        devList.setEnabled(false);
    }
    
    @Override
    public void onBackPressed() {
    	PolarisBluetooth.disconnect();
    	super.onBackPressed();
    }
  
	@Override
    protected void onStart() {
		super.onStart();
		
		// Runs on every start, including a return from the background, so each visit triggers a
		// new scan.
		deviceAdapter.clear();
		startScan();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    private void startScan() {
		setProgressBarIndeterminateVisibility(true);
		setTitle(Run.instance.getText(R.string.bluetoothJoinTitleScanning));
		
	    PolarisBluetooth.scanForDevices();
	}
    
    /**
     * Adds list of found devices to devices-list.
     * 
     * @param devices Devices to add.
     */
    public static void addDevices(ArrayList<BluetoothDevice> devices) {
    	// Results that arrive when no screen was ever created are dropped.
    	if (instance == null) return;
    	
    	for (int t = 0; t < devices.size(); ++t) {
        	String deviceName = devices.get(t).getName();
        	if (deviceName == null) deviceName = "unnamed";
        	// Names over 12 characters keep their first 10 and gain "...". For example, a
        	// 16-character name becomes 13 characters.
        	if (deviceName.length() > 12) deviceName = deviceName.substring(0, 10) + "...";
        	// Row text is "name [address]". The click listener relies on the address being the 17
        	// characters just before the closing bracket.
        	instance.deviceAdapter.add(deviceName + 
        			             " [" + devices.get(t).getAddress()  +"]");
    	}
		instance.setProgressBarIndeterminateVisibility(false);
		// The placeholder row keeps the list from looking empty after a scan that found nothing.
		if (instance.deviceAdapter.getCount() == 0) {
		  instance.deviceAdapter.add(Run.instance.getText(R.string.bluetoothJoinNoDevices).toString());
		} 
		// reenable controls
		Button btn = (Button)instance.findViewById(R.id.ButtonScan);
		btn.setEnabled(true);
		btn = (Button)instance.findViewById(R.id.ButtonAbort);
		btn.setEnabled(true);
		ListView lv = (ListView)instance.findViewById(R.id.DevicesList);
		lv.setEnabled(true);
		
		instance.setTitle(Run.instance.getText(R.string.bluetoothJoinTitleChoose));
		btn = (Button)instance.findViewById(R.id.ButtonScan);
		btn.setText("Rescan");
    }
    
    /**
     * Enables all controls and hides the progress spinner.
     */
    public static void enableControls() {
    	if (instance == null) return;
    	// reenable controls
		Button btn = (Button)instance.findViewById(R.id.ButtonScan);
		btn.setEnabled(true);
		btn = (Button)instance.findViewById(R.id.ButtonAbort);
		btn.setEnabled(true);
		ListView lv = (ListView)instance.findViewById(R.id.DevicesList);
		lv.setEnabled(true);
		instance.setProgressBarIndeterminateVisibility(false);
		instance.setTitle(Run.instance.getText(R.string.bluetoothJoinTitleChoose));
    }
    
    /**
     * Finishes the activity with successful result.
     */
    public static void finishWithSuccess() {
    	// Static so the Bluetooth layer can end the screen. The call is ignored when no instance
    	// exists.
    	if (instance != null) {
	        instance.setResult(Activity.RESULT_OK, null);
	        instance.finish();
    	}
    }
    
    /**
     * Finishes the activity with a cancel result.
     */
    public static void finishWithCancel() {
    	if (instance != null) {
	        instance.setResult(Activity.RESULT_CANCELED, null);
	        instance.finish();
    	}
    }
    
    // OnItemClickListener for list of found bluetooth devices
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
        	// extract device address
            String info = ((TextView) v).getText().toString();
            // The "no devices" placeholder row holds no address.
            if (info.length() < 18) return;
            // Example: "Phone [00:11:22:33:44:55]". The address runs from length-18 to length-1,
            // which leaves out the closing bracket.
            String address = info.substring(info.length() - 18, info.length()-1);
            String name = info.substring(0, info.length() - 18);
            if (name.indexOf("...") > 0) {
            	name = name.substring(0, name.indexOf("...")-1);
            }
            connectToDevice(address);
        }
    };
    
    /**
     * Connects to a device with a given address.
     * 
     * @param address Address of device to contact in colon-separated hex notation.
     */
    private void connectToDevice(String address) {
    	// Anything that is not a well-formed address starts no connection and leaves the controls
    	// as they are.
    	if (!BluetoothAdapter.checkBluetoothAddress(address)) return;
    
        // show connecting notification and disable controls while contacting device
        setProgressBarIndeterminateVisibility(true);
        setTitle(Run.instance.getText(R.string.bluetoothJoinTitleConnecting));
        Button btn = (Button)findViewById(R.id.ButtonScan);
        btn.setEnabled(false);
        btn = (Button)findViewById(R.id.ButtonAbort);
        btn.setEnabled(false);
        ListView lv = (ListView)findViewById(R.id.DevicesList);
        lv.setEnabled(false);
        
    	PolarisBluetooth.connectAsClient(address);
    }

}
