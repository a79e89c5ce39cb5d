/*
 * Stand-in for AdMob's banner view (com.google.ads), which no package registry serves. It is an
 * empty view that shows no ad and logs each request it is given and its coming into and leaving the
 * layout.
 */
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
	public AdView(Activity activity, AdSize adSize, String publisherId)
	{
		super(activity);
		Log.i("AdView", "created " + adSize + " for " + publisherId);
	}
	
	public void loadAd(AdRequest request)
	{
		Log.i("AdView", "loadAd " + request);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Log.i("AdView", "added to the layout");
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		Log.i("AdView", "removed from the layout");
	}
}
