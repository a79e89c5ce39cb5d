/*
 * Stand-in for Tapjoy's billing connection (com.tapjoy), which no package registry serves. It
 * answers unpaid: the balance is 0 points, and only a test's own call to setTapPoints changes it.
 * Offers are only logged.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect
{
	private static TapjoyConnect instance;
	private static int tapPoints = 0;
	
	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		Log.i("TapjoyConnect", "requestTapjoyConnect " + appId);
		instance = new TapjoyConnect();
	}
	
	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}
	
	/** For tests only: the balance that the next getTapPoints reports. */
	public static void setTapPoints(int points)
	{
		tapPoints = points;
	}
	
	public void getTapPoints(TapjoyNotifier notifier)
	{
		Log.i("TapjoyConnect", "getTapPoints: " + tapPoints);
		notifier.getUpdatePoints("Coins", tapPoints);
	}
	
	public void showOffers()
	{
		Log.i("TapjoyConnect", "showOffers");
	}
}
