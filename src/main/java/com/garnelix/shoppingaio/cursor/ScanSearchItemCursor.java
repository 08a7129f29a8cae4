/*
 * Narrows the scan search rows to the single item whose product_ddkey equals the numeric id at the
 * end of the URI, replacing initData so loading reuses the parent's search logic.
 */
package com.garnelix.shoppingaio.cursor;

import android.content.ContentUris;
import android.net.Uri;
import android.util.Log;

import com.garnelix.shoppingaio.provider.ScanItemType;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanSearchItemCursor extends ScanSearchCursor {

    public ScanSearchItemCursor( Uri uri, String[] columnNames, ScanItemType scanItemType ) {
        super( uri, columnNames, scanItemType );
    }

    @Override
    protected void initData() {
        long ddkey = ContentUris.parseId( getUri() );

        // A negative id leaves data and count untouched.
        if ( ddkey >= 0 ) {
            ScanSearchResult result = TheFindServiceManager.INSTANCE.getScansLastResult();

            data = new JSONArray();

            try {
                JSONObject json = result.getData();
                // A failed search leaves the result without data, and so without items.
                JSONArray jsonItems = json != null ? json.getJSONArray( getScanItemType().getName() ) : new JSONArray();

                // Stops at the first match, so there is at most one row; these rows do not get the
                // _id and _type keys the parent adds.
                for ( int i = 0; i < jsonItems.length(); i++ ) {
                    JSONObject jsonItem = jsonItems.getJSONObject( i );
                    if ( jsonItem.has( "product_ddkey" )
                        && jsonItem.getLong( "product_ddkey" ) == ddkey ) {
                        data.put( jsonItem );
                        break;
                    }
                }

            }
            catch ( JSONException e ) {
                Log.e( getClass().getName(), e.getLocalizedMessage(), e );
            }

            // Zero when nothing matched or the JSON failed to parse.
            count = data.length();
        }
    }
}
