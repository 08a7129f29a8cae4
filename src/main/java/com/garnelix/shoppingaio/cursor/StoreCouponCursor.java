/*
 * Lists the coupons of one store, taken from the current search page through the cache found for
 * this cursor's filter.
 */
package com.garnelix.shoppingaio.cursor;

import android.net.Uri;

public class StoreCouponCursor extends FilterCursor {

    public StoreCouponCursor( Uri uri, String[] columnNames ) {
        super( uri, columnNames );
    }

    @Override
    protected void loadData( int oldPosition, int newPosition ) {

        // Uses the non-creating cache lookup, so a missing cache or result gives no coupons.
        SearchCache cache = SearchData.INSTANCE.getCache( getFilter() );
        SearchResult result = cache != null ? cache.move( newPosition, this ) : null;

        data = result != null ? result.getCupons().get( getStoreId() ) : null;

        setCount( data != null ? data.length() : 0 );
    }

    /**
     * Reads the third path segment of the URI; a URI with fewer segments makes get throw.
     */
    protected String getStoreId() {
        return getUri().getPathSegments().get( 2 );
    }
}
