/*
 * Static wrapper that hands a stored Android context to calls on j and keeps partial achievement
 * progress in the default shared preferences. The constructor must run first, because every method
 * reads the static context it sets.
 */
package com.obdelio.StrikeFour;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.heyzap.sdk.j;

public class HeyzapHelper 
{
	private static Context context = null;
	public static HeyzapHelper instance;
	
	HeyzapHelper(Context context)
	{
		instance = this;
		this.context = context;
	}
	
	public static void unlockAchievement(String id)
	{
		j.c(context, id);
	}
	
	public static void incrementAchievement(String achievementID, float percent)
	{
		// Adds percent to a float stored under the id with a fixed prefix, commits it, and calls
		// j.c once the total reaches 100. Five calls of 20 reach it, and every later call calls
		// j.c again.
		float currentPercent = PreferenceManager.getDefaultSharedPreferences(context).getFloat("achievement_heyzap_"+achievementID, 0);
		
		currentPercent += percent;
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putFloat("achievement_heyzap_"+achievementID, currentPercent);
		editor.commit();
		
		if(currentPercent >= 100)
		{				
			j.c(context, achievementID);
		}
	}
	
	public static void submitScore(String id, int score)
	{
		j.a(context, score+"", score+" points", id);
	}
	
	public static void showLeaderboards()
	{
		j.a(context);
	}
	
	public static void showAchievements()
	{
		j.d(context);
	}
	
	public static void showDashboard()
	{
		j.e(context);
	}
	
	public static void showBanner()
	{
		j.b(context);
	}
}
