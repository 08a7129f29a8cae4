/*
 * Shows the stores array of the search page that the filter's cache returns for the requested
 * position.
 */
package com.garnelix.shoppingaio.cursor;

import android.net.Uri;

public class StoresCursor extends SearchCursor {

    public StoresCursor( Uri uri, String[] columnNames ) {
        super( uri, columnNames );
    }

    @Override
    protected void loadData( int oldPosition, int newPosition ) {

        // Loads only while data is null, so later moves keep the first stores array.
        if ( data == null ) {
            SearchCache cache = SearchData.INSTANCE.getCache( this );
            SearchResult result = cache.move( newPosition, this );

            if ( result != null && data != result.getStores() ) {
                data = result.getStores();
                setCount( data.length() );
            }
        }
    }
}
