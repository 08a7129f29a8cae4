/*
 * Pairs a store item with the callout view shown for it on the map. Both are fixed at
 * construction.
 */
package com.garnelix.shoppingaio.views.map;

import android.view.View;

public class SelectedStoreItem {

	private final StoreItem storeItem;
	private final View view;

	public SelectedStoreItem(StoreItem storeItem, View view) {
		this.storeItem = storeItem;
		this.view = view;
	}

	public StoreItem getStoreItem() {
		return storeItem;
	}

	public View getView() {
		return view;
	}
}
