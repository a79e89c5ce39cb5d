/*
 * Computes the computer's moves on a worker thread and keeps the service alive only while it is
 * needed. getMove asks StrikeFourAI for a cached result matching the colour and board and, on a
 * miss, starts the AI thread and returns -1, so callers must poll until a column comes back. The
 * AI thread posts a computer-turn notification, pauses 750 ms, computes the move and posts a
 * your-turn notification. A monitor thread checks once a second, first marking shutdown as pending
 * after 60 s of idleness, then stopping the service. Seven of the nine fields are static and
 * shared with callers.
 */
package com.obdelio.StrikeFour;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Service that computes AI moves in the background and shows turn notifications.
 * It shuts itself down once it has been idle for a while.
 */
public class StrikeFourService extends Service {
	
	public static StrikeFourService instance = null;
	public static NotificationManager notificationManager;
	
	/**
	 * Cleared on each create and start; set by handleFlag or by the monitor after 60 s of
	 * idleness, and acted on only by the monitor loop.
	 */
	public static boolean shutdownPending = false;
	
	public static Thread monitorThread = null;
	public static Thread aiThread = null;
	
	/**
	 * Updated by setForeground and setBackground; the monitor resets lastActivityTime to now on
	 * each check while the app is hidden or the AI thread runs.
	 */
	public static boolean appVisible = false;
	public static long lastActivityTime = 0;
	
    @Override
    public void onCreate() {
        Log.i("StrikeFourService", "onCreate()");
        
        instance = this;
        
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        shutdownPending = false;
        
        monitorThread = new Thread(new MonitorRunnable());
        monitorThread.start();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i("StrikeFourService", "android <2.0: received start id " + startId + " - " + intent);    
        
        shutdownPending = false;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("StrikeFourService", "android 2.0+: received start id " + startId + " - " + intent);

        // After stopSelf the method still clears shutdownPending and returns START_STICKY.
        if (intent == null)
        {
            // Android restarted with a null intent. This would never happen
            // if the START_ flag was NOT_STICKY.
        	stopSelf();
        }
        
        shutdownPending = false;
        
        return START_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        Log.d("StrikeFourService", "onLowMemory - we're pretty much fucked");
    }

    @Override 
    public void onDestroy()
    {
        // Uses the same id as showNotification so the posted notification is removed.
        notificationManager.cancel(R.string.app_name);
        if (monitorThread != null) monitorThread.interrupt();
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d("StrikeFourService", "onBind()");
        return binder;
    }

    public class LocalBinder extends Binder {
        StrikeFourService getService() {
            return StrikeFourService.this;
        }

    }
    
    private final IBinder binder = new LocalBinder();
    
    /**
     * Each thread reference is cleared before it is interrupted. When the monitor calls this
     * itself, it interrupts its own thread and then leaves its loop. For the AI thread an
     * interrupt only cuts the 750 ms pause short; it then goes on to computeMove.
     */
    private void shutdown() {
    	if (monitorThread != null && monitorThread.isAlive()) {
    		Thread moribund = monitorThread;
    		monitorThread = null;
    		moribund.interrupt();
    	}
    	
    	if (aiThread != null && aiThread.isAlive()) {
    		Thread moribund = aiThread;
    		aiThread = null;
    		moribund.interrupt();
    	}
    	
    	notificationManager.cancel(R.string.app_name);
    	
        stopSelf();
    }
    
    private Notification notification;
    
    /**
     * At most one AI thread runs: a request made while one is alive is dropped, and getMove keeps
     * returning -1 until the running computation stores its result.
     */
    private void startAiThread(int aiPlayerColor, int[] board, int searchDepth) {
    	if (aiThread == null || !aiThread.isAlive()) {
    		aiThread = new Thread() {
    			public void run() {
    	    		StrikeFourService.this.showNotification(R.drawable.notification_red_turn, Run.instance.getText(R.string.notificationComputerTurnLong).toString(), 
    								Run.instance.getText(R.string.notificationVsAI).toString(), Run.instance.getText(R.string.notificationComputerTurnShort).toString(), false);
    				
    				try {
						Thread.sleep(750);
					} catch (InterruptedException e) {
						// do nothing
					}
					
    				long currentTime = System.currentTimeMillis();
    			    StrikeFourAI.computeMove(aiPlayerColor, board, searchDepth);
    			    long diff = System.currentTimeMillis() - currentTime;

    	    		StrikeFourService.this.showNotification(R.drawable.notification_blue_turn, Run.instance.getText(R.string.notificationYourTurnLong).toString(), 
    								Run.instance.getText(R.string.notificationVsAI).toString(), Run.instance.getText(R.string.notificationYourTurnShort).toString(), true);
    			}
    		};
    		aiThread.start();
    	}
    }
    
    /**
     * Flag 1 stops at once; any other value defers to the monitor, which stops once the AI thread
     * has finished or 10 s have passed.
     */
    public void handleFlag(int flags) {
    	// 1 - shut down immediately
        if (flags == 1) {
	    	shutdown();
        }
        // otherwise - let the monitor shut down once the AI is idle
        else {
	        shutdownPending = true;
        }
    }
    
    /**
     * computeMove sets the cached result to -1 at its start, so repeated calls for the same board
     * during a computation miss the cache and find the AI thread still alive.
     */
    public int getMove(int aiPlayerColor, int[] board, int searchDepth) {
        if (StrikeFourAI.getCachedResult(aiPlayerColor, board) < 0) {
        	// compute in background if not available yet
        	startAiThread(aiPlayerColor, board, searchDepth);
        	return -1;
        }

    	return StrikeFourAI.getCachedResult(aiPlayerColor, board);
    }
    
    class MonitorRunnable implements Runnable {
    	/**
    	 * Once idleStarted is set it is never cleared, so idleSince keeps the time of the first
    	 * pending shutdown the monitor saw.
    	 */
    	private boolean idleStarted = false;
    	private long idleSince = 0;
    	public void run() {
    		try {
				lastActivityTime = System.currentTimeMillis();
	    		while (true) {
	    			// when shutdown was requested AND ai is idle, wind down thread
	    			if (shutdownPending) {
	    				// The first check after a shutdown request only starts the idle clock;
	    				// from the next check on, shutdown happens as soon as no AI thread is
	    				// alive or more than 10 s have passed since that first check.
	    				if (!idleStarted) {
	    					idleStarted = true;
	    					idleSince = System.currentTimeMillis();
	    				}
	    				else {
	    					if (aiThread == null || !aiThread.isAlive() || System.currentTimeMillis() - idleSince > 10000) {
	    			    		shutdown();
	    			    		break;
	    					}
	    				}
	    			}
	    			// The 60 s countdown advances only while the app is visible and no AI thread
	    			// is alive; for example, 61 such seconds in a row mark shutdown as pending.
	    			if (!shutdownPending) {
	    	    		if (!appVisible || aiThread != null && aiThread.isAlive()) {
	        	    		lastActivityTime = System.currentTimeMillis();
	    	    		}
	    	    		if (System.currentTimeMillis() - lastActivityTime > 60000) {
	    	    			shutdownPending = true;
	    	    		}
	    			}
		    		try {
		        		// An interrupt, from onDestroy or shutdown, ends the monitor loop.
		        		Thread.sleep(1000);	
		        	}
		        	catch (InterruptedException ex) {
		        		break;
		        	}
	    		}	
		        	}
    		catch (Exception ex) {
    			ex.printStackTrace();
    			
    		}
    	}
    }
    
    public void setForeground() {
    	appVisible = true;
    }

    public void setBackground() {
    	appVisible = false;
    }

    public void cancelNotification() {
        notificationManager.cancel(R.string.app_name);
    }
    
    public void showNotification(int icon, String updateTitle, String header, String message, boolean vibrate) {
        notification = new Notification(icon,
        								updateTitle,
                                        System.currentTimeMillis());
        
        // Tapping the notification opens the Run activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Run.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, header,
                       message, contentIntent);
        
        // Vibration needs both the caller's request and a visible app, plus the vibration
        // preference, which defaults to on; the pattern is one 200 ms entry.
        if (vibrate && appVisible) {
        	if (PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_vibration", true)) {
        		notification.defaults |= Notification.DEFAULT_VIBRATE;
        		long[] vibration = new long[1];
        		vibration[0]=200;
        		notification.vibrate = vibration;
        	}
        }

        // Send the notification.
        // We use a layout id because it is a unique number.  We use it later to cancel.
        notificationManager.notify(R.string.app_name, notification);
    }

}
