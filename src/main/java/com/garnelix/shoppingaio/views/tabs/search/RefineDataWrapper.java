/*
 * Holds three values fixed in the constructor: the source view id RefineViewHolder sends its
 * search under, the filter being refined, and whether nearby options apply.
 */
package com.garnelix.shoppingaio.views.tabs.search;

import com.garnelix.shoppingaio.provider.Filter;

public class RefineDataWrapper {

	private int sourceView;
	private Filter filter;
	private boolean nearby;
	
	public RefineDataWrapper(int sourceView, Filter filter, boolean nearby) {
		this.sourceView = sourceView;
		this.filter = filter;
		this.nearby = nearby;
	}

	public int getSourceView() {
		return sourceView;
	}
	public Filter getFilter() {
		return filter;
	}
	public boolean isNearby() {
		return nearby;
	}
	
}// RefineDataWrapper
