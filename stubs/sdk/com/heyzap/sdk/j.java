/*
 * Stand-in for the Heyzap SDK's static entry points (com.heyzap.sdk), which no package registry
 * serves. Leaderboards, achievements and the dashboard are Heyzap's service: each call is written
 * to the log with its arguments and added to a feed; the dashboard shows that feed in a dialog
 * through the SDK's list view, FeedView. The SDK's own short names stay as the callers use them.
 */
package com.heyzap.sdk;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class j
{
	private static final String TAG = "Heyzap";
	private static final List<h> feed = new ArrayList<h>();
	
	private static void log(String call)
	{
		Log.i(TAG, call);
		feed.add(new h(call));
	}
	
	/** Unlocks an achievement. */
	public static void c(Context context, String achievementId)
	{
		log("unlockAchievement " + achievementId);
	}
	
	/** Submits a score to a leaderboard. */
	public static void a(Context context, String score, String displayScore, String leaderboardId)
	{
		log("submitScore " + score + " (" + displayScore + ") to " + leaderboardId);
	}
	
	/** Shows the leaderboards. */
	public static void a(Context context)
	{
		log("showLeaderboards");
	}
	
	/** Shows the achievements. */
	public static void d(Context context)
	{
		log("showAchievements");
	}
	
	/** Shows the dashboard: the feed so far, listed by a FeedView. */
	public static void e(Context context)
	{
		log("showDashboard");
		FeedView list = new FeedView(context);
		list.a(new ArrayList<h>(feed));
		Dialog dashboard = new Dialog(context);
		dashboard.setContentView(list);
		dashboard.show();
	}
	
	/** Shows the banner. */
	public static void b(Context context)
	{
		log("showBanner");
	}
}
