/*
 * Keeps one SearchCache per kind of search: web, nearby, by stores and main store.
 * getCache(FilterCursor) picks the kind from the cursor's filter, creates that cache on first use,
 * and drops every cache when the filter differs from the last one seen. getCache(Filter) makes the
 * same choice but only reads the existing caches.
 */
package com.garnelix.shoppingaio.cursor;

import com.garnelix.shoppingaio.provider.Filter;

import java.util.Set;

public class SearchData {

    public static final SearchData INSTANCE = new SearchData();

    private SearchCache webCache;

    private SearchCache byStoresCache;

    private SearchCache mainStoreCache;

    private SearchCache nearbyCache;

    private Filter filter;

    private void checkFilter( Filter filter ) {
        // Any change of filter starts every kind of search afresh.
        if ( !filter.equals( this.filter ) ) {
            this.webCache = null;
            this.nearbyCache = null;
            this.byStoresCache = null;
            this.mainStoreCache = null;
            this.filter = filter;
        }
    }

    /**
     * The field is set to null after reset, so the next getCache creates a fresh cache.
     */
    public void resetMainStoreCache() {
        if ( mainStoreCache != null ) {
            mainStoreCache.reset();
            mainStoreCache = null;
        }
    }

    /**
     * Clearing the nearby results also clears the main store cache.
     */
    public void resetNearbyCache() {
        if ( nearbyCache != null ) {
            nearbyCache.reset();
            nearbyCache = null;
        }

        resetMainStoreCache();
    }

    public void resetFromMyStoresCache() {
        if ( byStoresCache != null ) {
            byStoresCache.reset();
        }
        byStoresCache = null;
    }

    public SearchCache getCache( FilterCursor cursor ) {

        Filter filter = cursor.getFilter();

        checkFilter( filter );

        // order is important
        Set<String> stores = filter.getStores();

        // The filter must supply a non-null store set.
        int storeSize = stores.size();

        SearchCache res = null;

        // Order: a location with no stores selects nearby, then a main store id, then any stores,
        // then the web. Example: a location with two stores and no main store gives the by-stores
        // cache.
        if ( filter.getLocation() != null && storeSize == 0 ) {
            res = getNearbyCache( cursor );
        }
        else if ( filter.getMainStoreId() != null ) {
            res = getMainStoreCache( cursor );
        }
        else if ( storeSize > 0 ) {
            res = getByStoresCache( cursor );
        }
        else {
            res = getWebCache( cursor );
        }

        return res;
    }

    /**
     * This lookup never creates a cache and may return null; it picks the cache that
     * getCache(FilterCursor) picks for the same filter.
     */
    public SearchCache getCache( Filter filter ) {

        // No filter check is done here, so the caches are left as they are even for a new filter.
        SearchCache res = null;

        // order is important
        Set<String> stores = filter.getStores();

        int storeSize = stores.size();

        // A location selects nearby only without stores, and a main store comes before stores.
        if ( filter.getLocation() != null && storeSize == 0 ) {
            res = nearbyCache;
        }
        else if ( storeSize > 0 && filter.getMainStoreId() == null ) {
            res = byStoresCache;
        }
        else if ( filter.getMainStoreId() != null ) {
            res = mainStoreCache;
        }
        else {
            res = webCache;
        }

        return res;
    }

    private SearchCache getWebCache( FilterCursor cursor ) {

        // Created lazily; the cursor argument is passed on to the SearchCache constructor.
        if ( webCache == null ) {
            webCache = new SearchCache( cursor );
        }
        return webCache;
    }

    private SearchCache getNearbyCache( FilterCursor cursor ) {

        if ( nearbyCache == null ) {
            nearbyCache = new SearchCache( cursor );
        }
        return nearbyCache;
    }

    private SearchCache getByStoresCache( FilterCursor cursor ) {

        if ( byStoresCache == null ) {
            byStoresCache = new SearchCache( cursor );
        }
        return byStoresCache;
    }

    private SearchCache getMainStoreCache( FilterCursor cursor ) {

        if ( mainStoreCache == null ) {
            mainStoreCache = new SearchCache( cursor );
        }
        return mainStoreCache;
    }
}
