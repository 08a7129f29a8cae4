/*
 * Adds a 30-second limit to the platform's my-location overlay. Enabling location starts the
 * timer. The first fix clears the timer and runs the caller's first-fix runnable. Expiry disables
 * location, runs the caller's timeout runnable and shows an error dialog. A non-null
 * timeOutHandler is the pending flag that isPending, the wrapper and the timer all read.
 */
package com.garnelix.shoppingaio.views.map;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;

public class TheFindMyLocationOverlay extends MyLocationOverlay {

	private final static int GPS_TIMEOUT = 1000 * 30;

	private Handler timeOutHandler;
	private Runnable runnable;
	private Runnable timeoutRunnable;
	/**
	 * Registered with the base class for every first-fix request, so a fix ends the pending state
	 * before the caller's runnable runs.
	 */
	private Runnable runnableWrapper = new Runnable() {
		public void run() {
			timeOutHandler = null;
			if (runnable != null)
				runnable.run();
		};
	};
	private final Context context;

	public TheFindMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		this.context = context;
		super.runOnFirstFix(runnableWrapper);
	}

	public boolean isSuccess() {
		return !isPending() && getMyLocation() != null;
	}

	public boolean isPending() {
		return timeOutHandler != null;
	}

	@Override
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		this.runnable = runnable;
		return super.runOnFirstFix(runnableWrapper);
	}

	public synchronized void onTimeout(Runnable runnable) {
		timeoutRunnable = runnable;
	}

	@Override
	public synchronized boolean enableMyLocation() {
		boolean enabled = super.enableMyLocation();

		if (enabled)
			startTimeout();

		return enabled;
	}

	@Override
	public synchronized void disableMyLocation() {
		super.disableMyLocation();
		timeOutHandler = null;
	}

	private void startTimeout() {
		if (timeOutHandler == null) {
			// Created on the calling thread, which needs a looper. A second enable while a timer
			// is pending starts no new timer.
			timeOutHandler = new Handler();

			timeOutHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Does nothing if a fix or disableMyLocation has cleared the pending flag in
					// the meantime.
					if (timeOutHandler != null) {
						timeOutHandler = null;
						disableMyLocation();

						if (timeoutRunnable != null)
							timeoutRunnable.run();

						((MainActivity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AlertDialog.Builder dialog = new AlertDialog.Builder(context);
								dialog.setMessage(R.string.gps_error);
								dialog.setTitle("Set Location");
								dialog.setPositiveButton("Ok", null);
								dialog.show();
							}
						});
					}
				}
			}, GPS_TIMEOUT);
		}

	}
}
