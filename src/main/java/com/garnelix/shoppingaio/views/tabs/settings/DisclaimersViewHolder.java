/*
 * Shows a fixed disclaimers screen with two actions. Its done button posts message 301 to the
 * shared handler, which is the same message the store detail back button sends. Its send button
 * opens an email through LauncherUtil.
 */
package com.garnelix.shoppingaio.views.tabs.settings;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.utils.LauncherUtil;
import com.garnelix.shoppingaio.views.DefaultViewHolder;

public class DisclaimersViewHolder extends DefaultViewHolder {

	private View disclaimersView;
	
	public DisclaimersViewHolder(Handler handler) {
		super(handler);
	}
	
	@Override
	public View getView() {
		return disclaimersView;
	}

	@Override
	public void initialize(final Activity ctx) {
		disclaimersView = LayoutInflater.from(ctx).inflate(R.layout.disclaimers, null);
		
		disclaimersView.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// go back
				handler.obtainMessage(301).sendToTarget();
			}
		});

		disclaimersView.findViewById(R.id.send_us).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LauncherUtil.sendEmail(ctx);
			}
		});

	}

	@Override
	public boolean isShowMyFinds() {
		return false;
	}
	
	@Override
	public int getViewId() {
		// The settings footer's disclaimer link sends this id with message 300.
		return 101;
	}

	@Override
	public void show() {
		
	}

	@Override
	public boolean is3dAnimationRequired() {
		return true;
	}
}
