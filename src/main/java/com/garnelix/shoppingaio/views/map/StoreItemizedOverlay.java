/*
 * Draws one pin per store in the given list and opens a callout when a pin is tapped. onTap fills
 * an inflated layout from the store's JSON, wires a call button and a details button, anchors the
 * view at the store's point, and hands it to CustomMapView. CustomMapView then handles showing and
 * removing the callout. The details button sends the store record and the filter to the activity
 * handler as messages.
 */
package com.garnelix.shoppingaio.views.map;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.provider.Filter;
import com.garnelix.shoppingaio.utils.DataMap;

import java.util.List;

import org.json.JSONObject;

public class StoreItemizedOverlay extends ItemizedOverlay<StoreItem> {

	private final MainActivity ctx;
	private final CustomMapView mapView;
	private List<StoreItem> items;
	private final Handler handler;
	private final Filter filter;
	private int width;
	private int height;

	public StoreItemizedOverlay(MainActivity ctx, CustomMapView mapView, List<StoreItem> items, Handler handler, Filter filter) {
		super(boundCenterBottom(mapView.getResources().getDrawable(R.drawable.pin_active_sm)));
		this.ctx = ctx;
		this.mapView = mapView;
		this.items = items;
		this.handler = handler;
		this.filter = filter;

		// Callout size in pixels, read once from dimension resources.
		width = ctx.getResources().getDimensionPixelSize(R.dimen.callout_width);
		height = ctx.getResources().getDimensionPixelSize(R.dimen.callout_height);
		// Reads size and createItem now. The list is held by reference, so later changes to it
		// show only after another populate.
		populate();
	}

	@Override
	protected boolean onTap(int index) {

		// Drops any open callout first, so at most one is shown.
		mapView.clearSelectedStoreItem();
		final StoreItem storeItem = items.get(index);
		final JSONObject storeData = storeItem.getStoreData();
		View itemView = View.inflate(mapView.getContext(), R.layout.store_callout, null);

		((TextView) itemView.findViewById(R.id.store_name)).setText(storeData.optString("store_bizname", ""));
		((TextView) itemView.findViewById(R.id.store_dress)).setText(storeData.optString("store_streetaddr", ""));
		((TextView) itemView.findViewById(R.id.store_city_name)).setText(storeData.optString("store_city", "") + ",");
		((TextView) itemView.findViewById(R.id.store_state)).setText(storeData.optString("store_state", ""));
		((TextView) itemView.findViewById(R.id.store_zip)).setText(storeData.optString("store_zip", ""));
		// Missing JSON keys become empty strings. An absent phone gives an empty text and a call
		// button that does nothing.
		final String phone = storeData.optString("store_phone", "");
		((TextView) itemView.findViewById(R.id.store_phone)).setText(phone);

		View makeCall = itemView.findViewById(R.id.make_a_call);

		makeCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (!phone.equals("")) {
						mapView.clearSelectedStoreItem();
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + phone));
						// A negative request code makes this behave like startActivity, so no
						// result comes back.
						ctx.startActivityForResult(callIntent, -1);
					}
				} catch (ActivityNotFoundException e) {
				}
			}
		});

		ImageButton showMore = (ImageButton) itemView.findViewById(R.id.show_details);

		showMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the store data and filter in a 302 message, then a 300 message with object
				// 10. Both go through the same handler, so they arrive in that order.
				DataMap dataMap = new DataMap();
				dataMap.put(DataMap.FILTER, filter);
				dataMap.put(DataMap.DATA, storeData);
				Message dataMsg = handler.obtainMessage(302, ctx.new DataWrapper(10, dataMap));
				handler.sendMessage(dataMsg);
				Message msg = handler.obtainMessage(300, 10);
				handler.sendMessage(msg);
			}
		});

		MapView.LayoutParams params = new MapView.LayoutParams(width, height,
				new GeoPoint(storeItem.getPoint().getLatitudeE6(), storeItem.getPoint().getLongitudeE6()), MapView.LayoutParams.BOTTOM_CENTER);
		// Shifts the callout 25 px up and 4 px left from its bottom-center anchor at the store's
		// point.
		params.y -= 25;
		params.x -= 4;
		itemView.setLayoutParams(params);
		mapView.setSelectedStoreItem(new SelectedStoreItem(storeItem, itemView));

		// Reports the tap as handled.
		return true;
	}

	@Override
	protected StoreItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
}
