/*
 * Extends the Google Maps view with one selected-store callout and delayed map-moved
 * notifications. setSelectedStoreItem adds the callout view as a child and animates the map to its
 * store, and any touch removes it again. When a gesture ends, a runnable is posted to run one
 * second later and tell each registered listener that the center may have changed. Each new touch
 * cancels the pending post, so a run of drags yields a single notification.
 */
package com.garnelix.shoppingaio.views.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

import java.util.ArrayList;

public class CustomMapView extends MapView {

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	/**
	 * Callback run on the UI thread about a second after the user stops touching the map.
	 */
	public static interface IMapPositionListener {
		public void onMapCenterChanged();
	}

	private SelectedStoreItem selectedStoreItem;
	private ArrayList<IMapPositionListener> listeners = new ArrayList<IMapPositionListener>();
	private Runnable delayedNotifier = new Runnable() {
		@Override
		public void run() {
			notifyListeners();
		}
	};

	/**
	 * Replaces any current callout. A selection whose view is null leaves nothing selected. The
	 * argument itself must not be null.
	 */
	public void setSelectedStoreItem(SelectedStoreItem selectedStoreItem) {
		clearSelectedStoreItem();

		if (selectedStoreItem.getView() != null) {
			addView(selectedStoreItem.getView());
			this.selectedStoreItem = selectedStoreItem;
			getController().animateTo(selectedStoreItem.getStoreItem().getPoint());
		}
	}

	public void clearSelectedStoreItem() {
		if (selectedStoreItem != null) {
			removeView(selectedStoreItem.getView());
			selectedStoreItem = null;
		}
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Cancels a notification still pending from the previous gesture, so only the last release
		// counts.
		removeCallbacks(delayedNotifier);
		clearSelectedStoreItem();
		boolean result = super.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			if (selectedStoreItem == null) {
				postDelayed(delayedNotifier, 1000);
			}
			break;
		}

		return result;
	}

	private void notifyListeners() {
		// Listeners fire in registration order, and the size is read once before the loop.
		for (int i = 0, end = listeners.size(); i < end; i++) {
			listeners.get(i).onMapCenterChanged();
		}
	}

	public void addListener(IMapPositionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IMapPositionListener listener) {
		listeners.remove(listener);
	}

	public StoreItem getSelectedStoreItem() {
		return selectedStoreItem != null ? selectedStoreItem.getStoreItem() : null;
	}
}
