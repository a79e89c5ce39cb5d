/*
 * Hosts the game's activity. It builds a relative layout that holds the game view and, when ads
 * are enabled, a banner ad. It keeps player and session state in static fields, and turns
 * Bluetooth and PolarisNet callbacks from PolarisMultiplayerActivity into screen changes, dialogs
 * and login traffic. Other code reaches it through the static instance and posts numbered messages
 * to messageHandler, so view and dialog work runs on the thread that built the handler. A stored
 * hash marker or an installed signed key package sets adState to 42, which turns showAds and
 * hideAdsMessage into no-ops. Once the point balance reaches five, that marker is written and a
 * restart is requested.
 */
package com.obdelio.StrikeFour;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Profiler;
import com.obdelio.engine.polaris2d.SimpleStringTools;
import com.obdelio.engine.polarismultiplayer.GenericMessage;
import com.obdelio.engine.polarismultiplayer.MatchmakerMessage;
import com.obdelio.engine.polarismultiplayer.PolarisMultiplayerActivity;
import com.obdelio.engine.polarismultiplayer.ProtocolMessage;
import com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth;
import com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static fields act as shared state for the other screens, and instance must be set in onCreate
 * before any static helper or posted message runs.
 */
public class Run extends PolarisMultiplayerActivity
{
	// General Activity
	private ProgressDialog startupDialog;
    private Main mainView;
    private ProgressDialog loadingDialog;
    public static Run instance;
	public static Context appContext;
	/**
	 * The value 42 means ads are off: onCreate then creates no AdView, and showAds and
	 * hideAdsMessage return without posting.
	 */
	public static int adState = 3475;
	public static int germanLocale = 0;
	/**
	 * Starts true, is cleared in onResume and set again in onPause.
	 */
	public static boolean paused = true;
	public static boolean connecting = false;
	public static boolean adShown = false;
	public static String loginAccount = "";
	public static String playerHash = "";
	/**
	 * Starts true so that the first login result after a click only clears it. A later result of 1
	 * seen while it is false takes the teardown path in onPolarisNetEvent.
	 */
	private static boolean disconnectHandled = true;
	
	// Advertisements
	public static AdView adView;
	
	// Relative Layout
	public static View rootLayout;
	
	// GUI elements
	public Dialog loginDialog;
	/**
	 * These three controls are set only by createLoginDialog, which is why resetLoginControls
	 * checks each one for null.
	 */
	private static EditText loginText;
	private static Button loginButton;
	private static ProgressBar loginProgress;
	
	// Device properties
	public static boolean hasEnoughMemory = false;
	
	// Player Attributes
	public static int gamesPlayed = 0;
	public static int gamesWon = 0;
	public static double elo = 1500;
	/**
	 * -1 means no balance is known yet or the last point query failed. The upgrade dialog then
	 * shows the check-connection text instead of a count.
	 */
	private static int coinBalance = -1;
	/**
	 * Set only when dialog 8 is built. Until then the point callbacks hit null here, which their
	 * try blocks absorb.
	 */
	private static TextView upgradeStatusView = null;
	
	// Services
	public static StrikeFourService strikeFourService;
	/**
	 * Set true as soon as bindService is called, before onServiceConnected fills
	 * strikeFourService. This is why calls on the service are wrapped in try blocks.
	 */
	public static boolean serviceBound;
	private static StrikeFourConnection serviceConnection;

	public Run()
	{
		super();
	}
	
	/**
	 * Pins the banner to the bottom centre of rootLayout with its natural size. A new params
	 * object is built for each add.
	 */
	private RelativeLayout.LayoutParams getAdLayoutParams()
	{
		RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		return adViewLayoutParams;
	}
	
    // Message handler
    public final Handler messageHandler = new Handler()
    {
		// Dispatches on msg.what. Cases 2, 3, 4, 5 and 8 open managed dialogs 2, 3, 6, 7 and 9
		// through showDialog. Cases 6 and 7 remove and add the banner. Case 19 builds a
		// three-button dialog, and case 20 opens the store page.
		public void handleMessage(Message msg)
		{
            switch (msg.what)
            {
                // With no adapter, the menu state is reset to 0 after the toast so the menu does
                // not stay waiting on a Bluetooth choice.
                case 0:
					if (!PolarisBluetooth.hasBluetoothAdapter())
					{
						Toast.makeText(instance.getApplicationContext(), instance.getText(R.string.noBluetoothAdapter), Toast.LENGTH_LONG).show();
						MainMenuScreen.menuState = 0;
					}
					else
					{
						Run.showBluetoothDialog();
					}
                    break;
				// A result above zero closes the login dialog; any other result leaves it open
				// with its controls re-enabled for another try. The menu state is reset only when
				// the dialog is no longer showing.
				case 1:
					int loginResult = msg.getData().getInt("result");
					if (loginResult > 0)
						loginDialog.dismiss();
					loginButton.setEnabled(true);
					loginText.setEnabled(true);
					loginProgress.setVisibility(ViewGroup.INVISIBLE);
					if (!loginDialog.isShowing())
					{
						MainMenuScreen.menuState = 0;
					}
					break;
				case 2:
					instance.showDialog(2);
					break;
				case 3:
					instance.showDialog(3);
					break;
				case 4:
					instance.showDialog(6);
					break;
				case 5:
					instance.showDialog(7);
					break;
				// The adShown guard keeps removeView and addView paired. Without it, adding the
				// same AdView a second time would throw, because a view can have only one parent.
				case 6:
					// Unload AdView
	                if (adShown)
					{
						((RelativeLayout)rootLayout).removeView(adView);
						adShown = false;
					}
					break;
				// The view is attached before the request is loaded, and it is made visible
				// because onCreate created it as GONE.
				case 7:
					// Prepare and load ad				
					if (!adShown)
					{
						((RelativeLayout)rootLayout).addView(adView, getAdLayoutParams());
						adView.setVisibility(View.VISIBLE);
						AdRequest adRequest = new AdRequest();
						adRequest.addKeyword("android");
						adRequest.addKeyword("game");
						adRequest.addKeyword("fun");
						adRequest.addKeyword("entertainment");
						adRequest.addKeyword("puzzle");
						adRequest.addKeyword("brain");
						adRequest.addKeyword("logic");
						adRequest.addKeyword("multiplayer");
						adView.loadAd(adRequest);
						adShown = true;
					}
					break;
				// Posted by the point callbacks once the balance reaches five. Dialog 9 asks for a
				// restart so that onCreate runs again and sets adState to 42.
				case 8:
					// Notify user that ads are disabled
					 showDialog(9);
					break;
				// Builds a fresh dialog on each message rather than a managed one. Each button
				// calls its HeyzapHelper method and then closes the dialog.
				case 19:
					final Dialog dialog;
		            Context mContext = Run.instance;
					// The DeviceDefault dialog theme exists only from API 14 (ICE_CREAM_SANDWICH),
					// so older devices fall back to Theme_Dialog.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						dialog = new Dialog(mContext, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
					}
					else
					{
						dialog = new Dialog(mContext, android.R.style.Theme_Dialog);
					}
					LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		            View layout = inflater.inflate(R.layout.heyzap_dialog, null);
					((Button)layout.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener()
			        {
						public void onClick(View v)
			            {
							HeyzapHelper.showAchievements();
			                dialog.dismiss();
			            }
			        });
					((Button)layout.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener()
			        {
						public void onClick(View v)
			            {
							HeyzapHelper.showDashboard();
			                dialog.dismiss();
			            }
			        });
					((Button)layout.findViewById(R.id.button3)).setOnClickListener(new View.OnClickListener()
			        {
						public void onClick(View v)
			            {
							HeyzapHelper.showBanner();
			                dialog.dismiss();
			            }
			        });
					// requestWindowFeature must come before setContentView, or the platform
					// throws.
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		            dialog.setCancelable(true);
		            dialog.setCanceledOnTouchOutside(true);
		            dialog.setContentView(layout);
		            dialog.show();
					break;
				case 20:
					try
					{
						// Any failure here, such as no activity able to handle the market URI, is
						// swallowed, and the message does nothing.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obdelio.StrikeFour"));
						startActivity(intent);
					}
					catch (Exception x) { }
					break;
				default:
					break;
            }
        }
    };
    
    // Method to determine whether full version is installed
	protected boolean isFullVersion(Context context)
	{
	    // Returns true at once when preferences_chk equals the MD5 of the stored playerHash
	    // followed by "fullversion". Otherwise it scans the installed packages for the key package
	    // and requires its signature to match this app's.
	    boolean result = true;

	    // If playerHash was never stored, a fresh random value is hashed, so the comparison cannot
	    // match and the package scan decides.
	    if (!PreferenceManager.getDefaultSharedPreferences(Run.appContext).getString("preferences_chk", "").equals(SimpleStringTools.md5Hash(PreferenceManager.getDefaultSharedPreferences(Run.appContext).getString("playerHash", UUID.randomUUID().toString().replace("-", "")) + "fullversion")))
	    {
	        String pro_PackageName = "com.obdelio.StrikeFourKey";
	        PackageManager pm = context.getPackageManager();
	        List<PackageInfo> packages = pm.getInstalledPackages(512);

	        Iterator<PackageInfo> it = packages.iterator ();
	        result = false;

	        // The loop stops at the first matching package whose signature check passes.
	        while(it.hasNext()  &&  result == false)
	    	{
	            PackageInfo p = it.next ();
	            if(p.packageName.equals(pro_PackageName))
		        {
	                // A result of 0 from checkSignatures means both packages are signed with the
	                // same certificates.
	                if (pm.checkSignatures(context.getPackageName(), p.packageName) == 0)
	                    result = true;
	            }
	        }
	    }

	    return result;
	}   
	
	// Called when the activity is first created
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps below run in order. Context and instance come first because isFullVersion, the
        // point callbacks and the static helpers read them. The ad decision comes before the
        // AdView is created, and the layout is built before setContentView.
        super.onCreate(savedInstanceState);
		
		// Display a simple progress dialog during initialization
		startupDialog = ProgressDialog.show(this, getText(R.string.progressTitle), getText(R.string.progressText), true);
		
		// Check if phone runs in Germany
		if (Locale.getDefault().getCountry().equalsIgnoreCase("de"))
			germanLocale = 1;

		// Save application context
	    instance = this;
	    // The base context is kept for preference access from static code and callbacks.
	    appContext = this.getBaseContext();
	
		// Generate a UUID to identify the player
		if (!PreferenceManager.getDefaultSharedPreferences(appContext).contains("playerHash"))
		{
			// A new hash is written only on first run. When the preference already exists, this
			// static field stays empty until the login button loads it.
			playerHash = UUID.randomUUID().toString().replace("-", "");
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
			editor.putString("playerHash", playerHash);
			editor.commit();
		}
		
		// Initiate Tapjoy
		if (!isFullVersion(appContext))
		{
			// Point tracking is set up only for the free version. The callback below is the same
			// one that onResume registers later.
			TapjoyConnect.requestTapjoyConnect(appContext, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
			
			// Add callback for currency requests -> this will trigger the notification dialog if the player has got 5 Tapjoy points
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier()
			{
				public void getUpdatePoints(String currencyName, int pointTotal)
				{				 
					// Five points is the threshold. For example, a total of 3 shows "3 / 5 Coins",
					// while 5 or more writes the full-version marker and posts message 8.
					coinBalance = pointTotal;
					if (coinBalance >= 5)
					{
						// Disable ads
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
						editor.putString("preferences_chk", SimpleStringTools.md5Hash(PreferenceManager.getDefaultSharedPreferences(appContext).getString("playerHash", UUID.randomUUID().toString().replace("-", "")) + "fullversion"));
						editor.commit();
						Log.i("StrikeFour", "ads removed - restart!");
						Message msg = instance.messageHandler.obtainMessage(8);
						instance.messageHandler.sendMessage(msg);
					}
					else
					{
						try
						{
							upgradeStatusView.setText(Html.fromHtml("<b>" + coinBalance + "</b> / <b>5</b> Coins"), TextView.BufferType.SPANNABLE);
						}
						catch (Exception x) { }
					}
	            }
				// A failed query resets the balance to unknown, so a later upgrade dialog shows
				// the check-connection text.
				public void getUpdatePointsFailed(String error)
				{
					coinBalance = -1;
					try
					{
						upgradeStatusView.setText(R.string.upgradeCheckConnection);
					}
					catch (Exception x) { }
				}
			});
		}
		
		// Disable ads
		if (isFullVersion(appContext))
			adState = 42;
		
		// Determine memory of the device in MB
		ArrayList<String[]> memoryInfo = readMemInfo(appContext);
		// readMemInfo returns MemTotal in bytes, and two divisions by 1024 give MB. For example,
		// "MemTotal: 524288 kB" becomes 536870912 bytes, which is 512 MB and passes the 175 MB
		// threshold.
		Log.i("StrikeFour", "device total memory: " + (Long.parseLong(memoryInfo.get(0)[1]) / 1024 / 1024));
		if (Long.parseLong(memoryInfo.get(0)[1]) / 1024 / 1024 >= 175)
			hasEnoughMemory = true;

		// Initialize Heyzap helper
		new HeyzapHelper(this);
		
		// Initialize the profiler
	    new Profiler();

	    // Initialize StrikeFourAI
	    new StrikeFourAI();
	    	    
		// Initialize all textures
	    new Textures();
	    
		// Initialize the main view
		mainView = new Main(this, startupDialog);

		// Initialize relative layout and add the main view
		rootLayout = new RelativeLayout(this);
		((RelativeLayout)rootLayout).addView(mainView);

		// Initialize ad view
		if (adState != 42)
		{
			// The AdView exists only when adState is not 42, so all later ad handling goes through
			// the 42 checks in showAds and hideAdsMessage. It starts as GONE until message 7
			// attaches it.
			adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			adView.setVisibility(View.GONE);
		}
		
		// Show the UI / Set the view
		setContentView(rootLayout);
		
		// Initialize the audio controller
        new Audio(this);

        // Enable or disable sound
        if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("preferences_sfx", true))
        	Audio.enableSound();
        else
        	Audio.disableSound();
    }
	
	/**
	 * Point re-checks run only after Main.initialized is set, so the first resume after onCreate
	 * does not repeat the query made there.
	 */
	protected void onResume()
	{
    	// Check for new Tapjoy points if the activity has been resumed and after initialization
    	if (Main.initialized && !isFullVersion(appContext))
		{
    		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier()
    		{
	    		public void getUpdatePoints(final String currencyName, final int pointTotal)
	    		{
	    			Log.i("Run", currencyName + ": " + pointTotal);
	    			coinBalance = pointTotal;
	    			if (coinBalance >= 5)
					{
						// Disable ads
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
						editor.putString("preferences_chk", SimpleStringTools.md5Hash(PreferenceManager.getDefaultSharedPreferences(appContext).getString("playerHash", UUID.randomUUID().toString().replace("-", "")) + "fullversion"));
						editor.commit();
						Log.i("StrikeFour", "ads removed - restart!");
						Message msg = instance.messageHandler.obtainMessage(8);
						instance.messageHandler.sendMessage(msg);
					}
					else
					{
						try
						{
							upgradeStatusView.setText(Html.fromHtml("<b>" + coinBalance + "</b> / <b>5</b> Coins"), TextView.BufferType.SPANNABLE);
						}
						catch (Exception x) { }
					}
	            }
				public void getUpdatePointsFailed(String error)
				{
					coinBalance = -1;
					try
					{
						upgradeStatusView.setText(R.string.upgradeCheckConnection);
					}
					catch (Exception x) { }
				}
    		});
		}
    	
		// Cleared before super.onResume, so code reacting to the resume already sees the unpaused
		// state.
		paused = false;
		
		// Disable ads
		if (!Main.initialized && isFullVersion(appContext))
			adState = 42;
		
		// If the marker appeared during this session (initialized, full version, yet adState is
		// still not 42), the restart dialog is shown instead of resuming. Otherwise the service is
		// told the app is visible, the game view resumes, and the service is rebound.
		super.onResume();
		
		// Show restart dialog
		if (Main.initialized && isFullVersion(appContext) && adState != 42)
			showDialog(9);
		else
		{
			if (Run.serviceBound)
			{
				// Tells the service that the app is visible
				try { Run.strikeFourService.setForeground(); } catch (Exception x) { }
			}
			mainView.onResume();
			// Each resume unbinds any previous connection and binds again through
			// bindStrikeFourService.
			connectService();
		}
	}
	
	/**
	 * The game view is paused after the activity's own pause and before the static flag is set.
	 */
	protected void onPause()
	{
		super.onPause();
		mainView.onPause();
		paused = true;
	}
	
	/**
	 * Pairs with setForeground in onResume and tells a bound service that the app is no longer
	 * visible.
	 */
	protected void onStop()
	{
		super.onStop();
		// Application is now in background mode
		if (Run.serviceBound)
		{
			try { Run.strikeFourService.setBackground(); } catch (Exception x) { }
		}
	}
	
	// Called if a Polaris Bluetooth generic message is available
	public boolean onPolarisBluetoothMessage(GenericMessage message)
	{
		// Returning false passes the message on and does not mark it as consumed.
		GameScreen.onBluetoothMessage(message);
		return false;
	}

	// Called on Polaris Bluetooth event
	public boolean onPolarisBluetoothEvent(int eventCode, Object data, Object data2)
	{
		// Every event returns true. Connected events start a game whose mode depends on whether
		// this device joined as a client or hosted.
		switch (eventCode)
		{
			case EVENT_BLUETOOTH_CONNECTED:
				if (PolarisBluetooth.isClientMode())
				{
					BluetoothDeviceListActivity.finishWithSuccess();
					GameScreen.startGame(7);
					MenuManager.enterMenu(MenuManager.SLIDING_PANELS);
					MainMenuScreen.menuState = 0;
				}
				else
				{
					BluetoothWaitForConnectionActivity.finishWithSuccess();
					GameScreen.startGame(6);
					MenuManager.enterMenu(MenuManager.SLIDING_PANELS);
					MainMenuScreen.menuState = 0;
				}
				break;
			case EVENT_BLUETOOTH_DISCONNECTED:
				// A disconnect outside a game only re-enables the login controls; during a game or
				// on the sliding-panels menu, a rematch is requested instead.
				if (!Main.isGameActive() && MenuManager.currentMenu != MenuManager.SLIDING_PANELS)
					resetLoginControls();
				else
					GameScreen.requestRematch();
				break;
			case EVENT_BLUETOOTH_ABORTED:
				MainMenuScreen.menuState = 0;
				BluetoothDeviceListActivity.finishWithCancel();
				break;
			case EVENT_BLUETOOTH_CONNECTION_FAILED:
				Toast.makeText(instance, instance.getText(R.string.bluetoothConnectionFailed), Toast.LENGTH_LONG).show();
				if (PolarisBluetooth.isClientMode())
					BluetoothDeviceListActivity.enableControls();
				break;
			case EVENT_BLUETOOTH_WAIT_FOR_OPPONENT_STATE:
				Intent serverIntent = new Intent(instance, BluetoothWaitForConnectionActivity.class);
				instance.startActivity(serverIntent);
				break;
			case EVENT_BLUETOOTH_SCAN_RESULT:
				BluetoothDeviceListActivity.addDevices((ArrayList)data);
				break;
			case EVENT_BLUETOOTH_LOGINRESULT:
				// A login result of -1 shows the outdated-Bluetooth dialog and drops the link.
				if ((Integer)data == -1)
				{
					instance.showDialog(10);
					PolarisBluetooth.disconnect();
				}
				break;
			case EVENT_BLUETOOTH_SEARCH_FOR_OPPONENT_STATE:
				Intent searchIntent = new Intent(instance, BluetoothDeviceListActivity.class);
				instance.startActivity(searchIntent);
				break;
			default:
				break;
		}
		return true;
	}

	// Called if a PolarisNet message is available
	public boolean onPolarisNetMessage(GenericMessage message)
	{
		// Matchmaker opcodes are handled here. Any other opcode is forwarded to GameScreen only
		// while a game is active or the sliding-panels menu is open, and is dropped otherwise.
		switch (message.getOpcode())
		{
			case MatchmakerMessage.Sv_QueueStatus:
				// The waiting time is in seconds and is turned into whole minutes, so 150 becomes
				// 2 and 59 becomes 0.
				int waitingTime = message.getInt();
				MatchmakingScreen.setEstimatedMinutes((int)Math.floor(waitingTime / 60));
				break;
			case MatchmakerMessage.Sv_GameFound:
				// The actor ID from the server becomes the local player ID before the found dialog
				// opens.
				int actorID = message.getInt();
				// Set player IDs
				GameScreen.setLocalPlayerId(actorID);
				// Show dialog
				MatchmakingScreen.showFoundDialog();
				// When the service is bound, it also posts a notification, so the player learns of
				// the match while the app is in the background.
				Audio.play(R.raw.gameover);
				// Notification if service is connected
	            if (Run.serviceBound)
	            {
	            	try { Run.strikeFourService.showNotification(R.drawable.notification_network_found, instance.getText(R.string.notificationOpponentFound).toString(), instance.getText(R.string.notificationStrikeFour).toString(), instance.getText(R.string.notificationOpponentFoundDetails).toString(), true); }
	            	catch (Exception x) { x.printStackTrace(); }
	            }
				break;
			// The search screen is reset only after the game and the sliding panels are entered.
			case MatchmakerMessage.Sv_GameStarted:
				GameScreen.startGame(5);
				MenuManager.enterMenu(MenuManager.SLIDING_PANELS);
				MatchmakingScreen.resetSearch();
				break;
			case MatchmakerMessage.Sv_GameAborted:
				// An abort outside a game resets the search. Inside a game, the message is passed
				// on to GameScreen.
				PolarisNet.enableExtendedActiveTimeout(false);
				if (!Main.isGameActive() && MenuManager.currentMenu != MenuManager.SLIDING_PANELS)
				{
					MatchmakingScreen.resetSearch();
					Toast.makeText(instance, instance.getText(R.string.matchAborted), Toast.LENGTH_LONG).show();
				}
				else
				{
					GameScreen.onNetworkMessage(message);
					Toast.makeText(instance, instance.getText(R.string.opponentLeftOrDisconnected), Toast.LENGTH_LONG).show();
				}
				break;
			case MatchmakerMessage.Sv_PlayerInfo:
				// The payload is a profile ID and a name, followed by name/value string pairs
				// until the message is empty.
				int profileId = message.getInt();
				String profileName = message.getString();
				MatchmakingScreen.statusText.setText(profileName);
				// With an ID of 0, the pairs are still read two at a time so the message is fully
				// consumed.
				if (profileId == 0)
				{
					// No profile data included -> discard parameters
					while (message.hasRemaining())
					{
						message.getString();
						message.getString();
					}
					break;
				}
				// Profile data included
				HashMap<String, String> attributes = new HashMap<String, String>();
				// A repeated attribute name keeps the last value read.
				while (message.hasRemaining())
				{
					String attrName = message.getString();
					String attrValue = message.getString();
					attributes.put(attrName, attrValue);
				}
				// Load player profile in game view
				GameScreen.loadPlayerProfile(profileId, profileName, attributes);
				break;
			default:
				if (!Main.isGameActive() && MenuManager.currentMenu != MenuManager.SLIDING_PANELS)
					break;
				GameScreen.onNetworkMessage(message);
				break;
		}
		return true;
	}
	
	// Called on PolarisNet event
	public boolean onPolarisNetEvent(int eventCode, Object data, Object data2)
	{
		// Tracks the connection flag and last-activity time in GameScreen, resends the login on
		// reconnect, handles login results, and copies stat attributes into the static fields.
		switch (eventCode)
		{
			case EVENT_NET_CONNECTED:
				GameScreen.netConnected = true;
				// The timestamp is refreshed on connect and on reconnect.
				GameScreen.lastRemoteActivity = System.currentTimeMillis();
				break;
			case EVENT_NET_CONNECTION_LOST:
				GameScreen.netConnected = false;
				break;
			case EVENT_NET_CONNECTION_FAILED:
				GameScreen.netConnected = false;
				Toast.makeText(instance, instance.getText(R.string.networkConnectionFailed), Toast.LENGTH_LONG).show();
				break;
			// On disconnect the login controls and menu state are always reset. Outside a game,
			// the app returns to the main menu and removes the banner; inside a game, a network
			// rematch is requested. Any service notification is cancelled.
			case EVENT_NET_DISCONNECTED:
				GameScreen.netConnected = false;
				PolarisNet.enableExtendedActiveTimeout(false);
				resetLoginControls();
				MainMenuScreen.menuState = 0;
				if (!Main.isGameActive() && MenuManager.currentMenu != MenuManager.SLIDING_PANELS)
				{
					Main.setGameState(0);
					MenuManager.enterMenu(MenuManager.MAIN_MENU);
					hideAdsMessage();
				}
				else
				{
					GameScreen.requestNetRematch();
				}
				if (Run.serviceBound)
		        {
		        	try { Run.strikeFourService.cancelNotification(); }
		        	catch (Exception x) { x.printStackTrace(); }
		        }
				break;
			// Reconnect sends a new login with the stored playerHash and account. Its boolean
			// argument is false here, whereas the login button sends true.
			case EVENT_NET_RECONNECTED:
				GameScreen.netConnected = true;
				GameScreen.lastRemoteActivity = System.currentTimeMillis();
				// Login message
				OutgoingMessage loginMessage = new OutgoingMessage(ProtocolMessage.Cl_LoginQuery);
				try {					
					ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
					int type = activeNetwork.getType();
					int subType = activeNetwork.getSubtype();
					
					// Only NameNotFoundException from the package lookup is caught here.
					loginMessage.writeLogin(getPolarisNetProtocolVersion(), getPolarisNetServiceToken(), getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, playerHash, loginAccount, false, type, subType);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				PolarisNet.doLogin(loginMessage);
				break;
			case EVENT_NET_LOGINRESULT:
				// A result of 1 while disconnectHandled is false tears the session down: login
				// controls reset, the login dialog is removed, the app leaves any game for the
				// main menu, and the connection is dropped.
				if ((Integer)data == 1 && !disconnectHandled)
				{
					resetLoginControls();
					instance.removeDialog(0);
					MainMenuScreen.menuState = 0;
					if (Main.isGameActive() || MenuManager.currentMenu == MenuManager.SLIDING_PANELS)
					{
						Main.setGameState(0);
						MenuManager.enterMenu(MenuManager.MAIN_MENU);
						hideAdsMessage();
					}
					PolarisNet.disconnect();
					break;
				}
				else
				{
					// The first result after a login click takes this branch and clears the flag.
					// For example, click, then result 1, then the flag becomes false and the inner
					// switch opens matchmaking. A later result of 1 from a reconnect then takes
					// the teardown branch above.
					disconnectHandled = false;
				}
				// The four error codes each show their own toast, disconnect and re-enable the
				// login controls. Codes 1 and 2 enter matchmaking, and code 3 only enables the
				// extended timeout.
				switch ((Integer)data)
				{
					case ProtocolMessage.LOGIN_ERR_VERSION_MISMATCH:
						Toast.makeText(instance, instance.getText(R.string.networkDisconnectedOutdated), Toast.LENGTH_LONG).show();
						PolarisNet.disconnect();
						resetLoginControls();
						break;
					case ProtocolMessage.LOGIN_ERR_BANNED:
						Toast.makeText(instance, instance.getText(R.string.networkDisconnectedBanned), Toast.LENGTH_LONG).show();
						PolarisNet.disconnect();
						resetLoginControls();
						break;
					case ProtocolMessage.LOGIN_ERR_MAINTENANCE:
						Toast.makeText(instance, instance.getText(R.string.networkDisconnectedMaintenance), Toast.LENGTH_LONG).show();
						PolarisNet.disconnect();
						resetLoginControls();
						break;
					case ProtocolMessage.LOGIN_ERR_INTERNAL:
						Toast.makeText(instance, instance.getText(R.string.networkDisconnectedInternal), Toast.LENGTH_LONG).show();
						PolarisNet.disconnect();
						resetLoginControls();
						break;
					case 1:
					case 2:
						PolarisNet.enableExtendedActiveTimeout(false);
						instance.removeDialog(0);
						MainMenuScreen.menuState = 0;
						// The three requests come back as EVENT_NET_ATTRIBUTE_UPDATE events, which
						// fill gamesPlayed, gamesWon and elo.
						PolarisNet.requestAttribute("numGames");
						PolarisNet.requestAttribute("numWins");
						PolarisNet.requestAttribute("ELO");
						MenuManager.enterMenu(MenuManager.MATCHMAKING_MENU);
						break;
					case 3:
						PolarisNet.enableExtendedActiveTimeout(true);
						break;
				}
				break;
			case EVENT_NET_ATTRIBUTE_UPDATE:
				// Names are compared ignoring case. Defaults of 0, 0 and 1500 apply when a value
				// cannot be read, and the stats view is refreshed on every update.
				if (((String)data).equalsIgnoreCase("numGames"))
					gamesPlayed = PolarisNet.getAttributeValueInteger((String)data, 0);
				if (((String)data).equalsIgnoreCase("numWins"))
					gamesWon = PolarisNet.getAttributeValueInteger((String)data, 0);
				if (((String)data).equalsIgnoreCase("ELO"))
					elo = PolarisNet.getAttributeValueDouble((String)data, 1500);
				MatchmakingScreen.refreshStats();
				break;
			default:
				break;
		}
		return true;
	}
	
	// Services
	
	static void bindStrikeFourService()
	{
		// Unbinds first, so at most one connection is held, and clears the old service reference
		// until onServiceConnected supplies a new one.
		unbindStrikeFourService();
		strikeFourService = null;
		serviceConnection = instance.new StrikeFourConnection();
		Intent i = new Intent("com.obdelio.StrikeFour.StrikeFourService");
		i.setClassName("com.obdelio.StrikeFour", "com.obdelio.StrikeFour.StrikeFourService");
		// Starting the service before binding keeps it running after unbind, until stopService is
		// called in onDestroy or in the restart dialog.
		instance.startService(i);
		instance.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;
	}

	static void unbindStrikeFourService()
	{
		// Does nothing unless a bind is recorded, so repeated calls are harmless.
		if (serviceBound)
		{
			instance.unbindService(serviceConnection);
			serviceBound = false;
		}
	}
	
	/**
	 * Fills and clears the static strikeFourService reference as the binding comes and goes.
	 * serviceBound is not touched here.
	 */
	class StrikeFourConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to the service's LocalBinder, so the service is expected to run
			// in this process.
			strikeFourService = ((StrikeFourService.LocalBinder)service).getService();
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			strikeFourService = null;
		}
	}
	
	/**
	 * Removes the banner and, when bound, sends flag 1 to the service and unbinds. Failures are
	 * swallowed because the service reference may still be null.
	 */
	public static void hideAds()
	{
		hideAdsMessage();
        if (serviceBound)
		{
			try { Run.strikeFourService.handleFlag(1); } catch (Exception x) { }
			// Unbind service
			try { unbindStrikeFourService(); } catch (Exception x) { }
		}
	}
	
	/**
	 * Any failure while binding is swallowed, leaving serviceBound unchanged if the call threw
	 * before setting it.
	 */
	public static void connectService()
	{
		// Bind service
		try { bindStrikeFourService(); } catch (Exception x) { }
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Unbinds before stopping, so stopService can end the service.
		hideAds();
		
    	Intent i = new Intent("com.obdelio.StrikeFour.StrikeFourService");
    	i.setClassName("com.obdelio.StrikeFour", "com.obdelio.StrikeFour.StrikeFourService");
    	instance.stopService(i);
	}
	
	/**
	 * Builds the managed dialogs for showDialog. Android caches each dialog by ID, so
	 * removeDialog(0) is needed before a fresh login dialog can be built. Unknown IDs return null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Rebuilding also replaces the static login controls used by resetLoginControls and
			// message 1.
			case 0:
				loginDialog = createLoginDialog();
				dialog = loginDialog;
				break;
			case 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.create();
				break;
			// Closing passes a back key to GameScreen and then dismisses the dialog. The dialog
			// cannot be cancelled, so this button is the only way out.
			case 3:
				AlertDialog.Builder connectionLostBuilder = new AlertDialog.Builder(instance);
				connectionLostBuilder.setMessage(instance.getText(R.string.bluetoothConnectionLostDialog))
				.setCancelable(false)
				.setPositiveButton(instance.getText(R.string.closeButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						GameScreen.handleKeyEvent(KeyEvent.KEYCODE_BACK, null);
						dialog.dismiss();
					}
				});
			    dialog = connectionLostBuilder.create();
				break;
			case 4:
				// Get Context
			    Context mContext = instance;
			    // Get LayoutInflater
			    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			    // Inflate the Layout
			    View layout = inflater.inflate(R.layout.about_dialog, (ViewGroup) findViewById(R.id.layout_root));
			    TextView t = (TextView)layout.findViewById(R.id.text7);
			    t.setMovementMethod(LinkMovementMethod.getInstance());
			    t.setText(R.string.about_text);
			    // Initialize the AlertDialog
			    AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(mContext);
			    // The version shown in the title is the float literal appended to the about title
			    // text.
			    aboutBuilder.setTitle(instance.getText(R.string.about_title).toString() + " " + 2.9F);
			    aboutBuilder.setView(layout);
			    dialog = aboutBuilder.create();
				break;
			case 5:
				// Use loading dialog
				loadingDialog = new ProgressDialog(instance);
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.setMessage("Loading...");
				dialog = loadingDialog;
				break;
			// Unlike dialog 3, closing this one also resets the menu and game state and returns to
			// the main menu.
			case 6:
				AlertDialog.Builder noConnAlertBuilder = new AlertDialog.Builder(instance);
				noConnAlertBuilder.setMessage(instance.getText(R.string.networkConnectionLostDialog))
				.setCancelable(false)
				.setPositiveButton(instance.getText(R.string.closeButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						GameScreen.handleKeyEvent(KeyEvent.KEYCODE_BACK, null);
						MainMenuScreen.menuState = 0;
						Main.setGameState(0);
						MenuManager.enterMenu(MenuManager.MAIN_MENU);
						dialog.dismiss();
					}
				});
				dialog = noConnAlertBuilder.create();
				break;
			case 7:
				AlertDialog.Builder softwareRendererAlertBuilder = new AlertDialog.Builder(this);
				softwareRendererAlertBuilder.setMessage(instance.getString(R.string.softwareRendererText))
				.setCancelable(false)
				.setPositiveButton(instance.getString(R.string.softwareRendererButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				dialog = softwareRendererAlertBuilder.create();
				break;
			case 8:
				// Get Context
			    Context uContext = instance;
			    // Get LayoutInflater
			    LayoutInflater uInflater = (LayoutInflater) uContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			    // Inflate the Layout
			    View uLayout = uInflater.inflate(R.layout.upgrade_dialog, (ViewGroup) findViewById(R.id.upgraderoot));
			    TextView tf = (TextView)uLayout.findViewById(R.id.upgrade_content);
			    tf.setMovementMethod(LinkMovementMethod.getInstance());
			    tf.setText(R.string.upgrade_text);
			    // This field is what the point callbacks later update while the dialog is open.
			    upgradeStatusView = (TextView)uLayout.findViewById(R.id.upgrade_status);
			    // Shows the last known balance, or the check-connection text when the balance is
			    // -1.
			    if (coinBalance != -1)
			    	upgradeStatusView.setText(Html.fromHtml("<b>" + coinBalance + "</b> / <b>5</b> Coins"), TextView.BufferType.SPANNABLE);
			    else
			    	upgradeStatusView.setText(R.string.upgradeCheckConnection);
			    ((Button)uLayout.findViewById(R.id.upgradeButton)).setOnClickListener(new View.OnClickListener()
			    {
					// Opens the offer wall, where the points counted by the callbacks are earned.
					public void onClick(View arg0)
					{
						Audio.play(R.raw.click);
						try
						{
							TapjoyConnect.getTapjoyConnectInstance().showOffers();
						}
						catch (Exception x) { }
					}
				});
			    // Initialize the AlertDialog
			    AlertDialog.Builder upgradeBuilder = new AlertDialog.Builder(uContext);
			    upgradeBuilder.setView(uLayout);
			    dialog = upgradeBuilder.create();
				break;
			case 9:
				// The dialog cannot be cancelled; its only button stops the service and kills the
				// process, so the next launch runs onCreate with the marker set and adState
				// becomes 42.
				AlertDialog.Builder restartBuilder = new AlertDialog.Builder(this);
				restartBuilder.setMessage(instance.getString(R.string.restartApplicationText))
				.setCancelable(false)
				.setPositiveButton(instance.getString(R.string.restartApplicationButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// First of all, stop the service
						Run.hideAds();
				    	Intent i = new Intent("com.obdelio.StrikeFour.StrikeFourService");
				    	i.setClassName("com.obdelio.StrikeFour", "com.obdelio.StrikeFour.StrikeFourService");
				    	instance.stopService(i);
						// Finish and kill the process
						finish();
						// finish alone would leave the static fields in place, including adState;
						// killing the process clears them.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				dialog = restartBuilder.create();
				break;
			case 10:
				AlertDialog.Builder oldBtBuilder = new AlertDialog.Builder(instance);
				oldBtBuilder.setMessage(instance.getText(R.string.bluetoothOutdatedDialog))
				.setCancelable(false)
				.setPositiveButton(instance.getText(R.string.closeButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						GameScreen.handleKeyEvent(KeyEvent.KEYCODE_BACK, null);
						dialog.dismiss();
					}
				});
			    dialog = oldBtBuilder.create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Posts message 6 so the banner is removed on the handler's thread. Nothing is posted when ads
	 * are off, since no AdView exists then.
	 */
	public static void hideAdsMessage()
	{
		if (adState != 42)
		{
			Message msg = instance.messageHandler.obtainMessage(6);
			instance.messageHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts message 7 and is skipped when ads are off.
	 */
	public static void showAds()
	{
		if (adState != 42)
		{
			Message msg = instance.messageHandler.obtainMessage(7);
			instance.messageHandler.sendMessage(msg);
		}
	}

	/**
	 * Builds a new dialog on each call. Joining starts a client and cancels the dialog, which
	 * fires the cancel listener and resets the menu state. Hosting starts a server and lets the
	 * button dismiss the dialog, which does not fire the cancel listener.
	 */
	public static void showBluetoothDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setMessage(instance.getString(R.string.bluetoothDialogText))
			.setCancelable(true)
			.setNegativeButton(instance.getString(R.string.bluetoothDialogJoin), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					try {
						PolarisBluetooth.startClient();
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.cancel();
				}
			})
			.setPositiveButton(instance.getString(R.string.bluetoothDialogHost), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					try {
						PolarisBluetooth.startServer();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		// Runs on cancel from the join button, the back key or a touch outside, and resets the
		// menu state.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface arg0)
			{
				MainMenuScreen.menuState = 0;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
			default:
				return;
        }
    }
	
	/**
	 * Returns the login form to its idle state: controls enabled and the spinner hidden. It is
	 * called from event handlers that may run before the login dialog has ever been built.
	 */
	public void resetLoginControls()
	{
		if (loginButton != null)
			loginButton.setEnabled(true);
		if (loginText != null)
			loginText.setEnabled(true);
		if (loginProgress != null)
			loginProgress.setVisibility(ViewGroup.INVISIBLE);
	}

	public Dialog createLoginDialog()
	{
		// Pressing back while connecting also disconnects and resets the menu state before the
		// dialog closes.
		loginDialog = new Dialog(instance)
		{
			@Override
			public void onBackPressed()
			{
				PolarisNet.disconnect();
				MainMenuScreen.menuState = 0;
				Log.i("Run", "onBackPressed");
	            super.onBackPressed();
			}
		};
		loginDialog.setContentView(R.layout.login_dialog);
		loginDialog.setTitle(instance.getString(R.string.onlineDialogTitle));

		// Input field
		loginText = (EditText)loginDialog.findViewById(R.id.TextLogin);
		// Pre-filled with the account saved by the last login click.
		loginText.setText(PreferenceManager.getDefaultSharedPreferences(appContext).getString("preferences_account", ""));
		loginText.setMaxLines(1);
		loginText.setSingleLine();
		// Input is capped at 16 characters, while a valid name must have 3 to 10 characters.
		// Longer input is accepted but flagged.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(16);
		loginText.setFilters(FilterArray);
		// Set on change event
		loginText.addTextChangedListener(new TextWatcher()
		{
		    // After every edit, the icon is cleared, the warning icon is set when the length is
		    // outside 3 to 10, and the invalid icon replaces it when the name rule fails. A name
		    // is valid only if both checks pass. For example, "ab" gets the warning icon and is
		    // not valid.
		    public void afterTextChanged(Editable s)
		    {
		    	// Validate each string modification
		    	MainMenuScreen.loginNameValid = SimpleStringTools.validate(s.toString(), SimpleStringTools.RULE_PLAYER_NAME);
		    	loginText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		    	if (loginText.getText().length() < 3 || loginText.getText().length() > 10)
		    		loginText.setCompoundDrawablesWithIntrinsicBounds(null, null, instance.getResources().getDrawable(R.drawable.warning), null);
		    	if (!MainMenuScreen.loginNameValid)
		    		loginText.setCompoundDrawablesWithIntrinsicBounds(null, null, instance.getResources().getDrawable(R.drawable.invalid), null);
		    	if (loginText.getText().length() < 3 || loginText.getText().length() > 10)
		    		MainMenuScreen.loginNameValid = false;
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after)
		    {
		    	// Do nothing
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count)
		    {				
		    	// Do nothing
		    }
		});
		// The same checks run once on the pre-filled text, here using the validate overload that
		// also takes the 3 to 10 bounds.
		MainMenuScreen.loginNameValid = SimpleStringTools.validate(loginText.getText().toString(), SimpleStringTools.RULE_PLAYER_NAME, 3, 10);
		if (loginText.getText().toString().length() < 3 || loginText.getText().toString().length() > 10)
    		loginText.setCompoundDrawablesWithIntrinsicBounds(null, null, instance.getResources().getDrawable(R.drawable.warning), null);
		if (!MainMenuScreen.loginNameValid)
			loginText.setCompoundDrawablesWithIntrinsicBounds(null, null, instance.getResources().getDrawable(R.drawable.invalid), null);
		
		loginProgress = (ProgressBar)loginDialog.findViewById(android.R.attr.label);
		
		loginButton = (Button)loginDialog.findViewById(R.id.LoginButton);
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// An invalid name makes the click do nothing.
				if (MainMenuScreen.loginNameValid)
				{
					// Controls stay disabled until a login result arrives, through message 1,
					// resetLoginControls or a disconnect event.
					loginButton.setEnabled(false);
					loginText.setEnabled(false);
					loginProgress.setVisibility(ViewGroup.VISIBLE);
					loginAccount = loginText.getText().toString();
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
					editor.putString("preferences_account", loginAccount);
					editor.commit();
					try
					{
						// Connect
						PolarisNet.connect();
						// Login message
						OutgoingMessage loginMessage = new OutgoingMessage(ProtocolMessage.Cl_LoginQuery);
						// The stored hash is loaded, or a random one is created, and written back,
						// so later logins reuse the same ID.
						playerHash = PreferenceManager.getDefaultSharedPreferences(appContext).getString("playerHash", UUID.randomUUID().toString().replace("-", ""));
						editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
						editor.putString("playerHash", playerHash);
						editor.commit();
						// Set before the login is sent, so the first result for this attempt is
						// treated as a fresh login and not as a teardown.
						disconnectHandled = true;
						ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
						int type = activeNetwork.getType();
						int subType = activeNetwork.getSubtype();
						loginMessage.writeLogin(getPolarisNetProtocolVersion(), getPolarisNetServiceToken(), getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, playerHash, loginAccount, true, type, subType);
						PolarisNet.doLogin(loginMessage);
						// This is only enabled after a successful login!!
						PolarisNet.enableExtendedActiveTimeout(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		return loginDialog;
	}
	
	/**
	 * Reads /proc/meminfo and returns a single entry, MemTotal in bytes. If reading or parsing
	 * throws, the list is returned empty.
	 */
	private static ArrayList<String[]> readMemInfo(Context ctx)
	{
		
	    ArrayList<String[]> data = new ArrayList<String[]>();
	    BufferedReader r = null;

	    try
	    {
	    	r = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/meminfo"))), 1024);

	        String memTotalString = null;
	        String memFreeString = null;
	        String buffersString = null;
	        String cachedString = null;
	        String swapTotalString = null;
	        String swapFreeString = null;
	
	        String line = null;
	        // Only the first line for each key is kept. Reading stops once all six keys are found
	        // or the file ends.
	        while ((line = r.readLine()) != null)
	        {
	            if (memTotalString == null && line.startsWith("MemTotal")) memTotalString = line;
	
	            else if (memFreeString == null && line.startsWith("MemFree")) memFreeString = line;
	
	            else if (buffersString == null && line.startsWith("Buffers")) buffersString = line;

	            else if (cachedString == null && line.startsWith("Cached")) cachedString = line;
	
	            else if (swapTotalString == null && line.startsWith("SwapTotal")) swapTotalString = line;

	            else if (swapFreeString == null && line.startsWith("SwapFree")) swapFreeString = line;
	
	            if (memTotalString != null && memFreeString != null && buffersString != null && cachedString != null && swapTotalString !=null && swapFreeString != null) break;
	        }
	
	        // Only MemTotal is used. The other five values are parsed but their results are
	        // discarded.
	        long memTotal = parseMemInfoValue(memTotalString);
	        parseMemInfoValue(memFreeString);
	        parseMemInfoValue(buffersString);
	        parseMemInfoValue(cachedString);
	        parseMemInfoValue(swapTotalString);
	        parseMemInfoValue(swapFreeString);
	
	        data.add(new String[] { "MemTotal", memTotal + "" });
	    } catch (Exception e) {
	    	// Return what has been collected so far
	    } finally {
	        if (r != null) {
	            try { r.close(); } catch (IOException e) { }
	        }
	    }
	    return data;
	}
	
	/**
	 * Parses a line such as "MemTotal:   1024 kB". The text after the colon is split at its last
	 * space into number and unit, and the result is returned in bytes, so that example gives
	 * 1048576.
	 */
	static long parseMemInfoValue(String line)
	{
	    if (line != null)
	    {
	        int x = line.indexOf(':');
	        if (x != -1)
	        {
	            line = line.substring(x + 1).trim();
	            x = line.lastIndexOf(' ');
	            if (x != -1)
	            {
	                String suffix = line.substring(x + 1);
	                try
	                {
	                    // The number is scaled by the unit. A kb, mb or gb unit is matched
	                    // ignoring case, and any other unit returns the number unscaled.
	                    long v = Long.parseLong(line.substring(0, x).trim());
	                    if ("kb".equalsIgnoreCase(suffix)) return v * 1024;
	                    else if ("mb".equalsIgnoreCase(suffix)) return v * 1024 * 1024;
	                    else if ("gb".equalsIgnoreCase(suffix)) return v * 1024 * 1024 * 1024;
	                    return v;
	                }
	                catch (Exception e) { }
	            }
	        }
	    }
	    // Returned for null input, a missing colon, a value with no space, or a number that cannot
	    // be parsed.
	    return -1;
	}
}
