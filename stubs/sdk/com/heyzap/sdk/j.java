/*
 * Stand-in for the Heyzap SDK's static entry points (com.heyzap.sdk), which no package registry
 * serves. Leaderboards, achievements and the dashboard are Heyzap's service: each call is only
 * written to the log with its arguments. The SDK's own short names stay as the callers use them.
 */
package com.heyzap.sdk;

import android.content.Context;
import android.util.Log;

public class j
{
	private static final String TAG = "Heyzap";
	
	/** Unlocks an achievement. */
	public static void c(Context context, String achievementId)
	{
		Log.i(TAG, "unlockAchievement " + achievementId);
	}
	
	/** Submits a score to a leaderboard. */
	public static void a(Context context, String score, String displayScore, String leaderboardId)
	{
		Log.i(TAG, "submitScore " + score + " (" + displayScore + ") to " + leaderboardId);
	}
	
	/** Shows the leaderboards. */
	public static void a(Context context)
	{
		Log.i(TAG, "showLeaderboards");
	}
	
	/** Shows the achievements. */
	public static void d(Context context)
	{
		Log.i(TAG, "showAchievements");
	}
	
	/** Shows the dashboard. */
	public static void e(Context context)
	{
		Log.i(TAG, "showDashboard");
	}
	
	/** Shows the banner. */
	public static void b(Context context)
	{
		Log.i(TAG, "showBanner");
	}
}
