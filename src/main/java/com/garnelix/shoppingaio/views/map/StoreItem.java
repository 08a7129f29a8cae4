/*
 * Map pin for one store, carrying the store's raw JSON record and its id.
 */
package com.garnelix.shoppingaio.views.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import org.json.JSONObject;

public class StoreItem extends OverlayItem {

	private String storeId;
	private final JSONObject storeData;

	public StoreItem(GeoPoint point, JSONObject storeData, String storeID) {
		super(point, "", "");
		this.storeData = storeData;
		storeId = storeID;
	}

	public JSONObject getStoreData() {
		return storeData;
	}

	/**
	 * Equality and hash use only the store id, so items with the same id match whatever their
	 * point or data.
	 */
	@Override
	public boolean equals(Object o) {
		return this.storeId.equals(((StoreItem) o).storeId);
	}

	@Override
	public int hashCode() {
		return storeId.hashCode();
	}
}
