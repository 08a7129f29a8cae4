/*
 * Shared constants for talking to the shopping service: query parameter names and the fixed values
 * sent with every search, defaults used when encoding a price range, and slash-separated paths
 * into the JSON response.
 */
package com.garnelix.shoppingaio.provider;

public interface ServiceConstants {
    final static String PATH_SEPARATOR = "/";

    //params
    final static String SESSION_ID_KEY = "flsid";
    final static String SEARCH_TERM_KEY = "query";
    final static String API_CHILDREN_KEY = "apirelatedchildren";
    final static String API_CHILDREN_VALUE = "offerslist,tags";
    final static String API_KEY = "filter[apikey]";
    final static String API_VALUE = "androidapp";
    final static String API_VERSION_KEY = "apiversion";
    final static String API_VERSION_VALUE = "0.1";
    final static String PERSONALIZED_KEY = "personalized";
    final static String PERSONALIZED_VALUE = "0";
    final static String APP_FILTER_VERSION_KEY = "filter[appversion]";
    final static String APP_FILTER_VERSION_VALUE = "1.1.3";

    final static String PAGE_KEY = "page";
    final static String PRICE_KEY = "price";
    /**
     * Sent with SCAN_VALUE in place of the page, page size, sort and price parameters.
     */
    final static String SCAN_KEY = "filter[scan]";
    final static String SCAN_VALUE = "1";
    final static String RESULT_COUNT_KEY = "pagesize";
    final static String SORT_BY_KEY = "sortby";
    final static String SORT_BY_PRICE = "price_asc";
    final static String SORT_BY_DISTANCE = "distance";
    final static String SORT_BY_RELEVANCE = "rel";
    /**
     * These fill in a missing bound when only one price limit is set, and the separator joins and
     * splits the min-max pair, as in "0.01-25.00".
     */
    final static String PRICE_MIN_DEFAULT = "0.01";
    final static String PRICE_MAX_DEFAULT = "10000000";
    final static String PRICE_FILTER_SERAPATOR = "-";
    /**
     * Carries either a comma-separated store list or a single main store id, told apart by the
     * main_store_id flag.
     */
    final static String STORES_FILTER_KEY = "store";
    final static String LOCATION_KEY = "location";
    final static String LIST_TYPE = "listname";
    final static String ITEM_ID = "itemid";
    final static String ITEM_TYPE = "itemtype";

    final static String METADATA_KEY = "metadata";

    //data
    final static String DATA_PATH = "/data";

    //products
    final static String PRODUCTS_PATH = "/data/searchobj/items";
    final static String PRODUCTS_KEY = "normal";
    /**
     * Paths start with a slash; getObjectByPath skips the empty leading segment.
     */
    final static String TOTAL_PATH = "/data/searchobj/total";
    final static String TOTAL_KEY = "0";
    final static String LIST_ITEMS_PATH = "/data/list/items";

    //coupons
    final static String COUPONS_PATH =
            "/data/searchobj/relatedchildren/normal/offerslist/items";
    /**
     * Differs from COUPONS_PATH only in having searchproduct where that path has normal.
     */
    final static String COUPONS_PATH_IN_SCAN_RESULTS =
            "/data/searchobj/relatedchildren/searchproduct/offerslist/items";

    final static String STORES_PATH = "/data/searchobj/location";
    final static String STORES_KEY = "sites";
    /**
     * Names the same field isSuccessful reads under data, whose value must be "1".
     */
    final static String SUCCESS_KEY = "success";
}
