/*
 * Stand-in for the Heyzap SDK's feed adapter (com.heyzap.sdk) that FeedView installs over its items.
 */
package com.heyzap.sdk;

import android.content.Context;

import java.util.List;

public class f extends g
{
	public f(Context context, List<h> items)
	{
		super(context, items);
	}
}
