/*
 * Stand-in for the Heyzap SDK's feed adapter base (com.heyzap.sdk): a plain list adapter over the
 * feed items, one text row each.
 */
package com.heyzap.sdk;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class g extends ArrayAdapter<h>
{
	public g(Context context, List<h> items)
	{
		super(context, android.R.layout.simple_list_item_1, items);
	}
}
