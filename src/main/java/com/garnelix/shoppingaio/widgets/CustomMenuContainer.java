/*
 * Forwards clicks on the home, search, scan and settings tab views to a Handler set by the owner.
 * Each click becomes a message whose obj is the clicked view's id.
 */
package com.garnelix.shoppingaio.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garnelix.shoppingaio.R;

public class CustomMenuContainer 
	extends FrameLayout 
		implements View.OnClickListener{

	private Handler handler;
	
	public CustomMenuContainer(Context context) {
		this(context, null);
	}
	
	public CustomMenuContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CustomMenuContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The target for tab messages. It may be set or replaced at any time, and null turns
	 * forwarding off.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child tab views exist only once inflation has finished, so the listeners are
		// attached here.
		findViewById(R.id.home_tab).setOnClickListener(this);
		findViewById(R.id.search_tab).setOnClickListener(this);
		findViewById(R.id.scan_tab).setOnClickListener(this);
		findViewById(R.id.settings_tab).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks that happen while no handler is set are dropped.
		if (handler != null) {
			// message code asking to switch to the clicked tab
			handler.obtainMessage(
					309,
					v.getId()).sendToTarget();
		}
	}

	

}
