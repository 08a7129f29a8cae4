/*
 * Exposes a single product row, looked up by the numeric id at the end of the URI in the current
 * page of the search cache chosen for this cursor's filter.
 */
package com.garnelix.shoppingaio.cursor;

import android.content.ContentUris;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCursor extends SearchCursor {

    public ProductCursor( Uri uri, String[] columnNames ) {
        super( uri, columnNames );
    }

    @Override
    protected void loadData( int oldPosition, int newPosition ) {

        // Loads only while data is null, so a found product is never looked up again.
        if ( data == null ) {
            SearchCache cache = SearchData.INSTANCE.getCache( this );
            // ContentUris.parseId reads the last path segment as a number; a URI with no last
            // segment gives -1.
            long ddkey = ContentUris.parseId( getUri() );

            // Only the current page is searched, so products on cached neighbour pages are not
            // found.
            SearchResult result = cache.getCurrent();

            if ( ddkey < 0 ) {
                data = null;
            }
            else {
                JSONObject item;
                try {
                    item = result != null ? result.findProduct( ddkey ) : null;

                    if ( item != null ) {
                        data = new JSONArray();
                        data.put( item );
                        // Exactly one row is exposed when the product is found.
                        setCount( 1 );
                    }
                }
                catch ( JSONException e ) {
                    Log.e( getClass().getName(), e.getLocalizedMessage(), e );
                }
            }

            // A negative key, a missing product or one that fails to parse gives no rows.
            if ( data == null ) {
                setCount( 0 );
            }
        }
    }
}
