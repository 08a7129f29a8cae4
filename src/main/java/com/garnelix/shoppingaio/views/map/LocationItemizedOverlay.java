/*
 * Shows a single pin for the user's location and tells registered listeners when it moves.
 * calculateLocation picks the source: with no typed location in Settings it creates a GPS overlay
 * on first use, whose first fix or timeout feeds setGeopoint; otherwise it uses the geopoint that
 * Settings derived from the typed text. setGeopoint is the one place the pin changes. It calls
 * populate so the base overlay re-reads size and createItem, then notifies listeners. Geocoding
 * results from Settings arrive through onChanged and are moved to the UI thread first.
 */
package com.garnelix.shoppingaio.views.map;

import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.utils.GeoCodingHelper;

import java.util.HashSet;
import java.util.Set;

public class LocationItemizedOverlay extends ItemizedOverlay<OverlayItem> implements Settings.IGeoPointLocationChanged {

	private final MainActivity ctx;
	private OverlayItem myLocation;
	private final MapView mapView;
	private TheFindMyLocationOverlay gpsLocationOverlay;
	/**
	 * A set, so adding the same listener twice registers it once, and notification order is not
	 * defined.
	 */
	private Set<MyLocationListener> changeListeners = new HashSet<LocationItemizedOverlay.MyLocationListener>();
	private boolean enabled;

	public interface MyLocationListener {
		void locationChanged(GeoPoint newPoint);
	}

	public LocationItemizedOverlay(MainActivity ctx, MapView mapView) {
		super(boundCenterBottom(ctx.getResources().getDrawable(R.drawable.pin_inactive_up)));
		this.ctx = ctx;
		this.mapView = mapView;
		// Subscribes to geocoding results for the typed location, which arrive through onChanged
		// or onFailed.
		Settings.getInstance().addGeoLocationSubscriber(3, this);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Reaches the GPS overlay only after calculateLocation has created it. Before that, the flag
	 * is only stored for setGeopoint.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;

		if (gpsLocationOverlay != null) {
			if (enabled)
				gpsLocationOverlay.enableMyLocation();
			else
				gpsLocationOverlay.disableMyLocation();
		}
	}

	public void calculateLocation() {
		// Does nothing while a pin exists. setGeopoint clears the pin before calling this again.
		if (myLocation == null) {
			String location = Settings.getInstance().getLocation();

			// without a typed location use GPS, otherwise use the
			// geopoint calculated from the typed location.
			if (TextUtils.isEmpty(location)) {

				if (gpsLocationOverlay == null) {
					gpsLocationOverlay = new TheFindMyLocationOverlay(ctx, mapView);
					gpsLocationOverlay.runOnFirstFix(new Runnable() {

						@Override
						public void run() {
							GeoPoint gpsPoint = gpsLocationOverlay.getMyLocation();
							if (gpsPoint != null)
								setGeopoint(gpsPoint);
						}
					});

					gpsLocationOverlay.onTimeout(new Runnable() {

						@Override
						public void run() {
							setGeopoint(null);
						}
					});
				}

				// The first call enables GPS, which starts its timeout and reports later through
				// the callbacks above. A later call reads the current fix at once, and a null fix
				// makes listeners receive null.
				if (!gpsLocationOverlay.isMyLocationEnabled())
					gpsLocationOverlay.enableMyLocation();
				else {
					GeoPoint gpsPoint = gpsLocationOverlay.getMyLocation();
					setGeopoint(gpsPoint);
				}
			} else {
				GeoPoint geopoint = Settings.getInstance().getGeopoint();

				// Settings has no point for the typed text. The user gets a toast, the activity
				// handler gets a message, and the pin stays empty.
				if (geopoint == null) {
					ctx.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast toast = Toast.makeText(ctx, R.string.location_not_found, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							Message msg = ctx.getHandler().obtainMessage(300, 12);
							ctx.getHandler().sendMessage(msg);
						}
					});

				} else
					setGeopoint(geopoint);
			}
		}
	}

	private void setGeopoint(GeoPoint point) {
		// Example: with a pin at P, setGeopoint(P) only repopulates and sends nothing.
		// setGeopoint(Q) replaces the pin and sends Q. setGeopoint(null) with no pin sends null.
		boolean needNotification = true;
		// A null point removes the pin. When the overlay is enabled, the location is recalculated
		// at once, and its result, if any, becomes the new point.
		if (point == null && myLocation != null) {
			myLocation = null;
			
			if (isEnabled()) {
				calculateLocation();
				// Takes the pin that calculateLocation set, or else the GPS fix, which can still be
				// null while a fix is pending; a typed location has no GPS overlay.
				if (myLocation != null)
					point = myLocation.getPoint();
				else if (gpsLocationOverlay != null)
					point = gpsLocationOverlay.getMyLocation();
			}
		}

		if (point != null) {
			GeoPoint oldPoint = null;
			if (myLocation != null)
				oldPoint = myLocation.getPoint();

			if (point.equals(oldPoint))
				needNotification = false;
			else
				myLocation = new OverlayItem(point, "", "");
		}

		populate();

		if (needNotification)
			firePositionChanged(point);

	}

	/**
	 * Size is at most one, so only index 0 is requested.
	 */
	@Override
	protected OverlayItem createItem(int i) {
		return myLocation;
	}

	@Override
	public int size() {
		return myLocation != null ? 1 : 0;
	}

	public void addMyLocationListener(MyLocationListener listener) {
		changeListeners.add(listener);
	}

	public void removeMyLocationListener(MyLocationListener listener) {
		changeListeners.remove(listener);
	}

	private void firePositionChanged(GeoPoint newPoint) {
		for (MyLocationListener listener : changeListeners) {
			listener.locationChanged(newPoint);
		}
	}

	@Override
	public void onFailed() {
		setGeopoint(null);
	}

	public TheFindMyLocationOverlay getGPSLocationOverlay() {
		return gpsLocationOverlay;
	}

	@Override
	public void onChanged(final GeoCodingHelper.GeoPointData data, String request) {
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setGeopoint(data.geopoint);
			}
		});

	}
}
