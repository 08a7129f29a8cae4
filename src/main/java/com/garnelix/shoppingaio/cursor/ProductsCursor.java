/*
 * Each load moves the filter's search cache to the requested position and shows that page's
 * products.
 */
package com.garnelix.shoppingaio.cursor;

import android.net.Uri;

public class ProductsCursor extends SearchCursor {

    public ProductsCursor( Uri uri, String[] columnNames ) {
        super( uri, columnNames );
    }

    @Override
    protected void loadData( int oldPosition, int newPosition ) {

        SearchCache cache = SearchData.INSTANCE.getCache( this );
        SearchResult result = cache.move( newPosition, this );

        if ( result != null && data != result.getProducts() ) {
            data = result.getProducts();

            // The count is set from the first page loaded, and only while it is still unknown.
            if ( this.count < 0 ) {
                setCount( data.length() );
            }
        }

    }
}
