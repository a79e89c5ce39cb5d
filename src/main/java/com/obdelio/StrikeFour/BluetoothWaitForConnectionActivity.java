package com.obdelio.StrikeFour;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth;

/**
 * This activity waits for a device to connect and presents a button to abort waiting. 
 */
public class BluetoothWaitForConnectionActivity extends Activity {
	private static BluetoothWaitForConnectionActivity instance;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.bluetooth_wait_for_connection);
        // Cancel is the default, so back, abort or any other exit reports cancel unless
        // finishWithSuccess replaces it.
        setResult(RESULT_CANCELED);
        
        Button b = (Button)findViewById(R.id.ButtonAbortWait);
        b.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The link is closed before finishing, so the pending result stays cancel.
				PolarisBluetooth.disconnect();
				
				finish();
			}
		});
    }
    
    /**
     * Lets the device stop waiting with a successful result code.
     */
    public static void finishWithSuccess() {
		// Ignored when no screen is waiting: none created yet, or the last one destroyed.
		if (instance == null) return;
		instance.setResult(Activity.RESULT_OK, null);
		instance.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }
    
    @Override
    public void onBackPressed() {
    	PolarisBluetooth.disconnect();
    	super.onBackPressed();
    }
}
