/*
 * Represents one scanned item (id, UPC, image URL, title, modification time). Equality is keyed on
 * the UPC when one is present, and an inner comparator orders scans newest first.
 */
package com.garnelix.shoppingaio.data;

import java.util.Comparator;

public class RecentScanData {
	public Long id;
	public String upc;
	public String imageUrl;
	public String title; 
	public Long modifiedTime;
	
	public RecentScanData() {
	}
	
	public RecentScanData(Long id, String upc, String imageUrl, String title, Long modifiedTime) {
		this.id = id;
		this.upc = upc;
		this.title = title;
		this.imageUrl = imageUrl;
		this.modifiedTime = modifiedTime;		
	}

	@Override
	public String toString() {
		return "id: " + this.id + 
				" upc: " + this.upc +
				" title: " + this.title + 
				" modifiedTime: " + this.modifiedTime;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if(this == o) {
			equals = true;
		} else if(o instanceof RecentScanData) {
			RecentScanData item = (RecentScanData)o;
			
			// If either side has a UPC, only the UPCs decide, so two scans with the same UPC but
			// different ids are equal, and a scan with a UPC never equals one without. Ids decide
			// only when both UPCs are null.
			if(upc != null || item.upc != null) {
				equals = upc != null && this.upc.equals(item.upc);
			} else {
				equals = (this.id == null ? item.id == null : this.id.equals(item.id));
			}
		}
		
		return equals;
	}

	@Override
	public int hashCode() {
		// Mirrors equals: the hash comes from the UPC when set, otherwise from the id, so equal
		// objects hash alike.
		if(upc != null) {
			return this.upc.hashCode();
		} else if(id != null) {
			return this.id.hashCode();
		}
		
		return 0;
	}
	
	/**
	 * This is an inner, non-static class, so creating one needs an enclosing RecentScanData
	 * instance.
	 */
	public class TimeComparator implements Comparator<RecentScanData> {

		@Override
		public int compare(RecentScanData scan1, RecentScanData scan2) {
			// Sorts in descending order of modifiedTime: comparing 200 with 100 gives -1, so the
			// newer scan comes first.
			return scan1.modifiedTime > scan2.modifiedTime ? -1 : scan1.modifiedTime.longValue() == scan2.modifiedTime.longValue() ? 0 : 1;
		}
	} 
}
