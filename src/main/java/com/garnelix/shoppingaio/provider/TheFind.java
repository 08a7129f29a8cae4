package com.garnelix.shoppingaio.provider;

import android.net.Uri;

/**
 * Contract class for the provider. It holds the authority, the column names and the content URIs
 * and MIME types that TheFindProvider matches against.
 */
public final class TheFind {
	
	/**
	 * Must equal the authority the provider is registered under, since every CONTENT_URI below and
	 * every UriMatcher entry is built from it.
	 */
	public static final String AUTHORITY = "com.garnelix.shoppingaio.provider";
	private static final String BASE_URI_STRING = "content://" + AUTHORITY + "/";

	/**
	 * Cursor column names shared across result types.
	 */
	public static class BaseColumns {
		public static final String _TYPE = "_type";
		public static final String _ID = "_id";
	}
	
	/**
	 * Store result columns. ID and SITE_ID are separate keys, so code that joins to products or
	 * coupons has to use the matching one.
	 */
	public interface StoreColumns {
		
		/**Store id */
		public static final String ID = "merchant_uniqsiteid";
		/**Store siteid */
		public static final String SITE_ID = "merchant_siteid";
		/**Store name*/
		public static final String NAME = "store_bizname";
		/**Store City*/
		public static final String ADDRESS_CITY = "store_city";
		/**Store State*/
		public static final String ADDRESS_STATE = "store_state";
		/**Store zip*/
		public static final String ADDRESS_ZIP = "store_zip";
		/**Store address street*/
		public static final String ADDRESS_STREET = "store_streetaddr";
		/**Store phone*/
		public static final String PHONE = "store_phone";
		/**Store site name */
		public static final String SITE_NAME = "merchant_sitename";
		/**Store location longitude*/
		public static final String LOCATION_LON = "store_lon";
		/**Store location latitude*/
		public static final String LOCATION_LAT = "store_lat";
		/**Distance from location */
		public static final String DISTANCE = "result_distance";
	}
	
	/**
	 * Coupons point to their store by the same column name as StoreColumns.ID, so a store row's id
	 * can be used directly to filter its coupons.
	 */
	public interface CouponColumns {
		public static final String STORE_ID = StoreColumns.ID;
		public static final String ANCHOR = "anchor";
		public static final String CODE = "couponcode";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String SOURCE = "source";
		public static final String URL = "titleurl";
	}
	
	/**
	 * STORE_ID, STORE_SITE_ID and STORE_DISTANCE reuse the store column names, so product and
	 * store cursors can be read with the same keys.
	 */
	public interface ProductColumns {
		public static final String KEY = "product_ddkey";
		public static final String UPC = "product_ean";
		public static final String TITLE = "product_title";
		public static final String PRICE = "product_price";
		public static final String STORE_NAME = "merchant_name";
		public static final String IMAGE_URL = "product_image";
		public static final String DESCRIPTION = "product_description";
		public static final String STORE_ID = "merchant_uniqsiteid";
		public static final String STORE_SITE_ID = "merchant_siteid";
		public static final String STORE_DISTANCE = "result_distance";
		public static final String COUPONS = "coupons";
		public static final String URL = "merchant_buyurl";
		public static final String FREESHIPPING = "product_freeshipping";
	    public static final String IS_SALE = "product_issale";
	    public static final String SHIPPING = "product_shipping";
		/**
		 * Column flag that marks a row as a header rather than a product.
		 */
		public static final String IS_HEADER = "AF_isHeader";
		/**
		 * Holds one of the Scan.TYPE_* values, which says how a scan result was found.
		 */
		public static final String RESULT_TYPE = "result_type";
		public final static String MODIFIED_TIME = "modified_time";
	}
	
	/**
	 * Columns shared by every personal list. Renaming one changes it for all four list interfaces
	 * that extend this one.
	 */
	public interface MyFindsColumns {
		public final static String MODIFIED_TIME = "modified_time";
		public final static String DELETED = "deleted";
		
		public final static String ITEM_KEY = "itemKEY";
		public final static String ITEM_ID = "itemid";
	}
	
	/**
	 * ID reuses the store id column, and the provider reads a store insert's key from that column.
	 */
	public interface MyStoreColumns  extends MyFindsColumns {
		
	    public final static String ID = TheFind.StoreColumns.ID;
        public final static String STORE_NAME = "store";
        public final static String STORE_ID = "siteid";
         
	}
	
	
	/**
	 * Saved products carry every product column plus the shared list columns.
	 */
	public interface MyProductColumns  extends TheFind.ProductColumns, MyFindsColumns {
		
	}
	
	/**
	 * TEMRS maps to "metadata", and the provider uses that column's value as the key when a recent
	 * search is inserted.
	 */
	public interface MyRecentColumns  extends MyFindsColumns {
		
		public final static String TEMRS = "metadata";
	}
	
	
	public interface MyRecentScansColumns extends MyFindsColumns {

	}
	
	/** Search Results */
	public static class Search {
		
		/** Search Path Segment */
		public static final String PATH_SEGMENT = "search";
		
		/**
		 * Product search results. PATH_SEGEMENT resolves to "search/products".
		 */
		public static class Product {
			
			/** Search Results for products Path Segment */
			public static final String PATH_SEGEMENT = PATH_SEGMENT + "/products";
			
			/**
			 * Registered in the provider both as a list and with "/#" for a single numeric product
			 * id.
			 */
			public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGEMENT);
			
			/** Search Results for products Content-Type */
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.search.product";
			
			/** Search Results for products Content-Item-Type */
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.thefind.search.product";
			
			/**
			 * Build a {@link Uri} that allows access to {@link Product}, with
			 * an option to run the provided filter.
			 */
			public static final Uri getSearchUri(String query) {
				// The query is applied through Filter, so the result carries whatever that filter
				// adds to the base URI.
				return new Filter(query).process(CONTENT_URI);
			}
			
			
		}
		/**
		 * Store search results, under "search/stores".
		 */
		public static class Store {
			
			/** Search Results for stores Path Segment */
			public static final String PATH_SEGMENT = Search.PATH_SEGMENT + "/stores";
			
			/** Search Results for stores Content-Type */
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"  + "vnd.thefind.search.store";
			
			/**
			 * Only the list form is registered for stores. A single store is reached only through
			 * its coupons path.
			 */
			public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGMENT);
			
			/**
			 * Build a {@link Uri} that allows access to {@link Store}, with
			 * an option to run the provided filter.
			 * 
			 */
			public static final Uri getSearchUri(String query) {
				// Same pattern as the product search: a Filter built from the query is applied to
				// this base URI.
				return new Filter(query).process(CONTENT_URI);
			}
			
			/**
			 * Coupons of a single store, nested under the store path.
			 */
			public static class Coupon {
				
				/**Search result coupon Path Segment*/
				private static final String PATH_SEGMENT = "/coupons"; 
				/**Search result coupon Path*/
				public static final String PATH = Store.PATH_SEGMENT + "/#" + PATH_SEGMENT ;
				
				/**Search result coupon Content-Type */
				public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.search.store.coupon";
				
				/**
				 * Build a {@link Uri} that allows access to {@link Store},
				 * given the storeKey and then query the coupons, with
				 * an option to run the provided filter.
				 * 
				 */
				public static final Uri getCouponsUri(Filter filter, long storeKey) {
					// Builds the concrete form of PATH. For storeKey 42 it yields
					// ".../search/stores/42/coupons" before the filter is applied. The literal
					// "search/stores/" must be kept in step with Store.PATH_SEGMENT.
					return filter.process(Uri.parse(BASE_URI_STRING + "search/stores/" + storeKey + PATH_SEGMENT) );
				}
				
			}
			
			
		}
		/**
		 * Inside Scan, PATH_SEGMENT refers to Search.PATH_SEGMENT, so this value is
		 * "search/scans".
		 */
		public static class Scan {
			public static final String PATH_SEGEMENT = PATH_SEGMENT + "/scans";
			/** Scan search result by Relaxed search*/
			public static final int TYPE_SCAN_ITEM = 2;
			/**
			 * These TYPE_* values are the ones stored under ProductColumns.RESULT_TYPE. Changing a
			 * number changes how existing rows are classified.
			 */
			public static final int TYPE_GOOGLE = 3;
			public static final int TYPE_BING = 4;
			
			public static final int TYPE_NEARBY = 5;
			/** Scan search result by exact search */			
			public static final int TYPE_EXACT_ITEM = 6;
			public static final int TYPE_SIMILAR = 7;
			public static final int TYPE_AD = 8;
			
			/**
			 * The Scan sub-paths sit directly under "search", for example "search/bing", not under
			 * "search/scans".
			 */
			public static class Bing {
				public static final String PATH_SEGEMENT = Search.PATH_SEGMENT + "/bing";
				
				/** Scan search result:Bing Content Uri*/
				public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGEMENT);
				
				/** Scan search result:Bing Content-Type */
				public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.search.scan.bing";
				
				/** Scan search result:Bing Content-Item-Type */
				public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.thefind.search.scan.bing";
			}
			
			/**
			 * Exact-match scan results. The provider registers both the list path and "/#" for
			 * this path.
			 */
			public static class Exact {
				public static final String PATH_SEGEMENT = Search.PATH_SEGMENT + "/exact";
				
				/** Scan search result: exact search item Content Uri */
				public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGEMENT);
				/** Scan search result: exact search item Content-Type */
				public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.search.scan.exact";
				/** Scan search result: exact search item Content-Item-Type */
				public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.thefind.search.scan.exact";
				
			}
			
			/**
			 * Has no MIME type, and the provider registers no matcher entry for this path.
			 */
			public static class FromMyStores {
				public static final String PATH_SEGEMENT = Search.PATH_SEGMENT + "/fromMyStores";
				
				/** Scan search result: from my stores Content Uri */
				public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGEMENT);
			}
			
			/**
			 * Registered with the provider as both a list URI and an item URI.
			 */
			public static class Googlebase {
				public static final String PATH_SEGEMENT = Search.PATH_SEGMENT + "/googlebase";
				
				/** Scan search result:Googlebase Content Uri*/
				public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGEMENT);
				
				/** Scan search result:Googlebase Content-Type */
				public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.search.scan.googlebase";
				
				/** Scan search result:Googlebase Content-Item-Type */
				public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.thefind.search.scan.googlebase";
			}
			
			/**
			 * Relaxed search item
			 */
			public static class Relaxed {
				/**
				 * Relaxed-match scan results, under "search/relaxed".
				 */
				public static final String PATH_SEGEMENT = Search.PATH_SEGMENT + "/relaxed";
				
				/** Scan search result: relaxed search item Content Uri */
				public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGEMENT);
				/** Scan search result: relaxed search item Content-Type */
				public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.search.scan.relaxed";
				/** Scan search result: relaxed search item Content-Item-Type */
				public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.thefind.search.scan.relaxed";
				
			}
			/**
			 * Nearby search item
			 */
			public static class Nearby {
				/**
				 * Nearby scan results, under "search/nearby".
				 */
				public static final String PATH_SEGEMENT = Search.PATH_SEGMENT + "/nearby";
				
				/** Scan search result: nearby search Content Uri */
				public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGEMENT);
				/** Scan search result: nearby search Content-Type */
				public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.search.scan.nearby";
				/** Scan search result: nearby search Content-Item-Type */
				public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.thefind.search.scan.nearby";
				
			}
		}
		
		
	}
	
	/**
	 * My Finds Personal List
	 * */
	public static class MyFinds {
		
		 /** MyFinds List Path Segment */
		public static final String PATH_SEGMENT = "myfinds";
		
		/**
		 * Saved stores. Insert, delete and query all act on the personal list for saved stores.
		 */
		public static class Store {
			/** My Stores List Path Segment */
			public static final String PATH_SEGMENT = MyFinds.PATH_SEGMENT + "/stores";
		 
			/**
			 * Deleting through this URI takes the ids to remove from selectionArgs. Deleting
			 * through this URI plus "/#" removes the single id in the last segment.
			 */
			public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGMENT);
		 
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.myfinds.store";
			
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.thefind.myfinds.store";
		}
		
		/**
		 * Saved products. Inserts read their key from ProductColumns.KEY.
		 */
		public static class Product {
			
			/** My Products List Path Segment */
			public static final String PATH_SEGMENT = MyFinds.PATH_SEGMENT + "/products";
			
			/**
			 * Both "myfinds/products" and "myfinds/products/#" are registered with the provider.
			 */
			public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGMENT);
			
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.myfinds.product";
			
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.thefind.myfinds.product";
		}
		/**
		 * The path has two levels, "myfinds/recent/scans", and "/#" adds an item level below it.
		 */
		public static class RecentScans {

			/** My Recent scans List Path Segment */
			public static final String PATH_SEGMENT = MyFinds.PATH_SEGMENT + "/recent/scans";
			public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGMENT);
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.myfinds.recent.scans";
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.thefind.myfinds.recent.scans";
		}
		/**
		 * Recent searches are keyed by the metadata column when inserted.
		 */
		public static class RecentSearch {

			public static final String PATH_SEGMENT = MyFinds.PATH_SEGMENT + "/recent/search";
			
			public static final Uri CONTENT_URI = Uri.parse(TheFind.BASE_URI_STRING + PATH_SEGMENT);
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.thefind.myfinds.recent.search";
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.thefind.myfinds.recent.search";
		}
		
	}
	
	
	
	
	

}
