/*
 * Serves the app's search results and saved lists through a content provider, routing each URI
 * with a static matcher built from the path constants in TheFind. Queries are answered by building
 * a JSONCursor subclass chosen by the matched code. Inserts and deletes on the four MyFinds lists
 * are passed to the MyFinds object obtained from TheFindServiceManager.INSTANCE. List URIs address
 * a whole list, and item URIs end in a numeric id segment. getType, query, insert and delete each
 * accept a different set of codes and throw IllegalArgumentException for unmatched URIs, and the
 * provider keeps no per-instance state.
 */
package com.garnelix.shoppingaio.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.garnelix.shoppingaio.cursor.JSONCursor;
import com.garnelix.shoppingaio.cursor.ProductCursor;
import com.garnelix.shoppingaio.cursor.ProductsCursor;
import com.garnelix.shoppingaio.cursor.ScanSearchCursor;
import com.garnelix.shoppingaio.cursor.ScanSearchItemCursor;
import com.garnelix.shoppingaio.cursor.StoreCouponCursor;
import com.garnelix.shoppingaio.cursor.StoresCursor;
import com.garnelix.shoppingaio.cursor.myfinds.MyFindsCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TheFindProvider extends ContentProvider { 

	/**
	 * Shared by every method and filled once in the static block before any call. It returns
	 * UriMatcher.NO_MATCH for unregistered URIs.
	 */
	private static final UriMatcher uriMatcher;
	
	/**
	 * Codes returned by uriMatcher. Only their distinctness matters. Most come in pairs of a list
	 * code and its single-item code, e.g. 11 for myfinds/stores and 12 for myfinds/stores/<id>.
	 */
	private static final int PRODUCTS = 1;
	private static final int PRODUCT_ID = 2;
	
	private static final int STORES = 5;
	private static final int STORE_COUPONS = 7;
	
	private static final int MYFINDS_STORE = 11;
	private static final int MYFINDS_STORE_ITEM = 12;
	
	private static final int MYFINDS_PRODUCT = 13;
	private static final int MYFINDS_PRODUCT_ITEM = 14;
	
	private static final int MYFINDS_RECENT_SEARCH = 15;
	private static final int MYFINDS_RECENT_SEARCH_ITEM = 16;
	
	private static final int MYFINDS_RECENT_SCANS = 17;
	private static final int MYFINDS_RECENT_SCANS_ITEM = 18;
	 
	// --------------Scan items
	private static final int SCAN_EXACT = 20;
	private static final int SCAN_EXACT_ITEM = 21;
	
	private static final int SCAN_RELAXED = 22;
	private static final int SCAN_RELAXED_ITEM = 23;
	
	private static final int SCAN_GOOGLEBASE = 24;
	private static final int SCAN_GOOGLEBASE_ITEM = 25;
	
	private static final int SCAN_BING = 26;
	private static final int SCAN_BING_ITEM = 27;
	
	private static final int SCAN_NEARBY = 28;
	private static final int SCAN_NEARBY_ITEM = 29;
	
	
	
	static { 
		 
		// The root node reports NO_MATCH, which delete and insert test as their first case.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Product.PATH_SEGEMENT, PRODUCTS);
		// The "#" wildcard matches a segment of digits only, so search/products/42 yields
		// PRODUCT_ID while search/products/abc yields NO_MATCH.
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Product.PATH_SEGEMENT + "/#", PRODUCT_ID);
		
		//stores
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Store.PATH_SEGMENT, STORES);
		// Coupon.PATH expands to search/stores/#/coupons. This is the shape Coupon.getCouponsUri
		// builds from a numeric store key before the filter processes it.
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Store.Coupon.PATH, STORE_COUPONS);
		
		
		//myfinds
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.MyFinds.Store.PATH_SEGMENT, MYFINDS_STORE);
		// Registers the item form of each MyFinds list; delete accepts these codes, while query
		// has no case for them.
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.MyFinds.Store.PATH_SEGMENT + "/#", MYFINDS_STORE_ITEM);
		
		
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.MyFinds.Product.PATH_SEGMENT + "/#", MYFINDS_PRODUCT_ITEM);
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.MyFinds.Product.PATH_SEGMENT, MYFINDS_PRODUCT);
	 		
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.MyFinds.RecentSearch.PATH_SEGMENT, MYFINDS_RECENT_SEARCH);
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.MyFinds.RecentSearch.PATH_SEGMENT + "/#", MYFINDS_RECENT_SEARCH_ITEM);
		
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.MyFinds.RecentScans.PATH_SEGMENT, MYFINDS_RECENT_SCANS);
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.MyFinds.RecentScans.PATH_SEGMENT + "/#", MYFINDS_RECENT_SCANS_ITEM);
	 		
		
		
		// scan items
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Scan.Exact.PATH_SEGEMENT, SCAN_EXACT);
		// Scan paths sit directly under search, e.g. search/exact and search/bing, and not under
		// Scan.PATH_SEGEMENT.
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Scan.Exact.PATH_SEGEMENT + "/#", SCAN_EXACT_ITEM);
		
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Scan.Bing.PATH_SEGEMENT, SCAN_BING);
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Scan.Bing.PATH_SEGEMENT + "/#", SCAN_BING_ITEM);
		
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Scan.Googlebase.PATH_SEGEMENT, SCAN_GOOGLEBASE);
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Scan.Googlebase.PATH_SEGEMENT + "/#", SCAN_GOOGLEBASE_ITEM);
		
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Scan.Nearby.PATH_SEGEMENT, SCAN_NEARBY);
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Scan.Nearby.PATH_SEGEMENT + "/#", SCAN_NEARBY_ITEM);
	
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Scan.Relaxed.PATH_SEGEMENT, SCAN_RELAXED);
		uriMatcher.addURI(TheFind.AUTHORITY, TheFind.Search.Scan.Relaxed.PATH_SEGEMENT + "/#", SCAN_RELAXED_ITEM);
	 
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deletedSize = 0;
		ListType type = null;
		List<String> itemIds = null;
		// The match code is read in two passes. The first pass picks the ListType and, for
		// whole-list URIs, takes the ids to remove from selectionArgs. The second pass builds the
		// id list for single-item URIs.
		int uriType = uriMatcher.match(uri);
		switch(uriType) {
		case UriMatcher.NO_MATCH:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		case MYFINDS_STORE:
			type = ListType.SAVED_STORES;
			// For whole-list URIs the selection string is not read, and selectionArgs must be
			// non-null because the array is wrapped directly.
			itemIds = Arrays.asList(selectionArgs);
			break;
		case MYFINDS_PRODUCT:
			type = ListType.SAVED_PRODUCTS;
			itemIds = Arrays.asList(selectionArgs);
			break;
		case MYFINDS_RECENT_SEARCH:
			type = ListType.RECENT_SEARCHES;
			itemIds = Arrays.asList(selectionArgs);
			break;
		case MYFINDS_RECENT_SCANS:
			type = ListType.RECENT_SCANS;
			itemIds = Arrays.asList(selectionArgs);
			break;
		case MYFINDS_STORE_ITEM:
			type = ListType.SAVED_STORES;
			break;
		case MYFINDS_PRODUCT_ITEM:
			type = ListType.SAVED_PRODUCTS;
			break;
		case MYFINDS_RECENT_SEARCH_ITEM:
			type = ListType.RECENT_SEARCHES;
			break;
		case MYFINDS_RECENT_SCANS_ITEM:
			type = ListType.RECENT_SCANS;
			break;
		// Matched codes outside MyFinds, such as PRODUCTS, leave type and itemIds null. The null
		// list then throws inside the try below, so the call logs the error and returns 0.
		default:
			break;
			
		}
		switch(uriType) {
		case MYFINDS_STORE:
			
		case MYFINDS_PRODUCT:
		
		case MYFINDS_RECENT_SEARCH:
		
		case MYFINDS_RECENT_SCANS:
			break;
		case MYFINDS_STORE_ITEM:
			
		case MYFINDS_PRODUCT_ITEM:
			
		case MYFINDS_RECENT_SEARCH_ITEM:
			
		case MYFINDS_RECENT_SCANS_ITEM:
			// A single-element list holds the URI's last segment, so myfinds/products/42 removes
			// the id "42".
			itemIds = new ArrayList<String>();
			itemIds.add(uri.getLastPathSegment());
			break;
		default:
			break;
		}
		 
		try { 
			// The loop variable doubles as the result: it counts successful removals and stops at
			// the first failure. For example, ids {"a","b","c"} with "b" failing return 1, and "c"
			// is never attempted.
			for(deletedSize = 0; deletedSize < itemIds.size(); deletedSize++) { 
				boolean success = TheFindServiceManager.INSTANCE.getMyFinds().remove(type, itemIds.get(deletedSize));
				if (!success) {
					break;
				}
			}
			// Observers of this URI are notified even when the loop stopped early.
			getContext().getContentResolver().notifyChange(uri, null);
			return deletedSize;
		} catch (Exception e) {
			// Any exception, even one raised after some removals succeeded, is reported as 0 rows
			// deleted.
			Log.e(getClass().getName(), e.getLocalizedMessage(), e);
			return 0;
		}
	}

	@Override
	public String getType(Uri uri) {
		// Each registered code maps to a MIME type. Coupon lists have only a directory type,
		// because no per-coupon item path is registered.
		switch (uriMatcher.match(uri)) {
		case PRODUCTS:
			return TheFind.Search.Product.CONTENT_TYPE;
		case PRODUCT_ID:
			return TheFind.Search.Product.CONTENT_ITEM_TYPE;
		case STORES:
			return TheFind.Search.Store.CONTENT_TYPE;
		case STORE_COUPONS:
			return TheFind.Search.Store.Coupon.CONTENT_TYPE;
		case MYFINDS_PRODUCT:
			return TheFind.MyFinds.Product.CONTENT_TYPE;
		case MYFINDS_STORE:
			return TheFind.MyFinds.Store.CONTENT_TYPE;
		case MYFINDS_RECENT_SEARCH:
			return TheFind.MyFinds.RecentSearch.CONTENT_TYPE;
		case MYFINDS_RECENT_SCANS:
			return TheFind.MyFinds.RecentScans.CONTENT_TYPE;
		case MYFINDS_PRODUCT_ITEM:
			return TheFind.MyFinds.Product.CONTENT_ITEM_TYPE;
		case MYFINDS_STORE_ITEM:
			return TheFind.MyFinds.Store.CONTENT_ITEM_TYPE;
		case MYFINDS_RECENT_SEARCH_ITEM:
			return TheFind.MyFinds.RecentSearch.CONTENT_ITEM_TYPE;
		case MYFINDS_RECENT_SCANS_ITEM:
			return TheFind.MyFinds.RecentScans.CONTENT_ITEM_TYPE;
		case SCAN_EXACT:
			return TheFind.Search.Scan.Exact.CONTENT_TYPE;
		case SCAN_EXACT_ITEM:
			return TheFind.Search.Scan.Exact.CONTENT_ITEM_TYPE;
		case SCAN_RELAXED:
			return TheFind.Search.Scan.Relaxed.CONTENT_TYPE;
		case SCAN_RELAXED_ITEM:
			return TheFind.Search.Scan.Relaxed.CONTENT_ITEM_TYPE;
		case SCAN_GOOGLEBASE:
			return TheFind.Search.Scan.Googlebase.CONTENT_TYPE;
		case SCAN_GOOGLEBASE_ITEM:
			return TheFind.Search.Scan.Googlebase.CONTENT_ITEM_TYPE;
		case SCAN_BING:
			return TheFind.Search.Scan.Bing.CONTENT_TYPE;
		case SCAN_BING_ITEM:
			return TheFind.Search.Scan.Bing.CONTENT_ITEM_TYPE;
		case SCAN_NEARBY:
			return TheFind.Search.Scan.Nearby.CONTENT_TYPE;
		case SCAN_NEARBY_ITEM:
			return TheFind.Search.Scan.Nearby.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ListType type = null;
		String itemId= null;
		// Only the four whole-list codes set type and itemId, and each list reads its id from a
		// different column. Stores use merchant_uniqsiteid, products and recent scans use the
		// product key, and recent searches use the metadata column.
		switch(uriMatcher.match(uri)) {
		case UriMatcher.NO_MATCH:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		case MYFINDS_STORE:
			type = ListType.SAVED_STORES;
			itemId = values.getAsString(TheFind.MyStoreColumns.ID);
			break;
		case MYFINDS_PRODUCT:
			type = ListType.SAVED_PRODUCTS;
			itemId = values.getAsString(TheFind.ProductColumns.KEY);
			break;
		case MYFINDS_RECENT_SEARCH:
			type = ListType.RECENT_SEARCHES;
			itemId = values.getAsString(TheFind.MyRecentColumns.TEMRS);
			break;
		case MYFINDS_RECENT_SCANS:
			type = ListType.RECENT_SCANS;
			itemId = values.getAsString(TheFind.ProductColumns.KEY);
			break;
		// Item URIs and other matched codes fall through with type and itemId still null.
		default:
			break;
		}
		
		try {
			boolean success = TheFindServiceManager.INSTANCE.getMyFinds().add(type, itemId);
			// On success the id is appended as a new last segment. For example, inserting store
			// 123 into myfinds/stores returns myfinds/stores/123, which matches MYFINDS_STORE_ITEM
			// only when the id is numeric. A refused add and an exception both return null.
			return success ? uri.buildUpon().appendPath(itemId).build() : null;
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getLocalizedMessage(), e);
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		// No setup is done here: the matcher is static, and the list service is looked up through
		// TheFindServiceManager.INSTANCE on each insert or delete.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Each case builds a fresh cursor from the full URI and the projection. Any further
		// parameters, such as a filter or store key, are left in the URI for the cursor to read.
		JSONCursor cursor = null;
		switch (uriMatcher.match(uri)) {
		case PRODUCTS:
			cursor = new ProductsCursor(uri, projection);
			break;
		case PRODUCT_ID:
			cursor = new ProductCursor(uri, projection);
			break;
		case STORES:
			cursor = new StoresCursor(uri, projection);
			break;
		case STORE_COUPONS:
			cursor = new StoreCouponCursor(uri, projection);
			break;
		// Each MyFinds list shares one cursor class, and its ListType picks the list. The same
		// ListType values are used by insert and delete.
		case MYFINDS_STORE:
			cursor = new MyFindsCursor(uri, projection, ListType.SAVED_STORES);
			break;
		case MYFINDS_PRODUCT:
			cursor = new MyFindsCursor(uri, projection, ListType.SAVED_PRODUCTS);
			break;
		case MYFINDS_RECENT_SCANS:
			cursor = new MyFindsCursor(uri, projection, ListType.RECENT_SCANS);
			break;
		case MYFINDS_RECENT_SEARCH:
			cursor = new MyFindsCursor(uri, projection, ListType.RECENT_SEARCHES);
			break;
		// Scan list codes get ScanSearchCursor and item codes get ScanSearchItemCursor, with
		// ScanItemType choosing the result source for both.
		case SCAN_EXACT:
			cursor = new ScanSearchCursor(uri, projection, ScanItemType.SCAN_ITEMS_EXACT);
			break;
		case SCAN_EXACT_ITEM:
			cursor = new ScanSearchItemCursor(uri, projection, ScanItemType.SCAN_ITEMS_EXACT);
			break;
		case SCAN_RELAXED:
			cursor = new ScanSearchCursor(uri, projection, ScanItemType.SCAN_ITEMS_RELAXED);
			break;
		case SCAN_RELAXED_ITEM:
			cursor = new ScanSearchItemCursor(uri, projection, ScanItemType.SCAN_ITEMS_RELAXED);
			break;
		case SCAN_GOOGLEBASE:
			cursor = new ScanSearchCursor(uri, projection, ScanItemType.SCAN_ITEMS_GOOGLE);
			break;
		case SCAN_GOOGLEBASE_ITEM:
			cursor = new ScanSearchItemCursor(uri, projection, ScanItemType.SCAN_ITEMS_GOOGLE);
			break;
		case SCAN_BING:
			cursor = new ScanSearchCursor(uri, projection, ScanItemType.SCAN_ITEMS_BING);
			break;
		case SCAN_BING_ITEM:
			cursor = new ScanSearchItemCursor(uri, projection, ScanItemType.SCAN_ITEMS_BING);
			break;
		case SCAN_NEARBY:
			cursor = new ScanSearchCursor(uri, projection, ScanItemType.SCAN_ITEMS_NEARBY);
			break;
		case SCAN_NEARBY_ITEM:
			cursor = new ScanSearchItemCursor(uri, projection, ScanItemType.SCAN_ITEMS_NEARBY);
			break;
		// MyFinds item URIs reach this default and throw, even though getType and delete accept
		// them.
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return cursor; 
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
