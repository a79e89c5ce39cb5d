/*
 * Configures a list view for scrolling content: each constructor calls the private a(), which
 * gives focusable items, a scrolling cache, no vertical fading edge, no dividers, a transparent
 * selector and the inner click listener. Passing a list of items to a(List) wraps them in a new f
 * built with the view's context, stores it in field a and installs it through a(f), which also
 * turns on fast scrolling.
 */
package com.heyzap.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class FeedView extends ListView {

	protected g a;
	
	private Bundle c = null;

	private boolean b = true;

	public FeedView(Context context) {
		super(context);
		a();
	}

	public FeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		a();
	}

	public FeedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		a();
	}
	
	public void a(f adapter) {
		this.setFastScrollEnabled(true);
		
		this.setAdapter(adapter);
	}
	
	public void a(List<h> items) {
		a = new f(this.getContext(), items);
		a((f) a);
	}
	
	private void a() {
        setItemsCanFocus(true);
        this.setScrollingCacheEnabled(true);
        this.setVerticalFadingEdgeEnabled(false);
        this.setOnItemClickListener(new a());
        this.setDividerHeight(0);
        this.setSelector(android.R.color.transparent);
	}
	
	private class a implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
		
	}

}
