/*
 * Shows one list from a barcode scan search, picked by the scan item type, for the UPC in the
 * URI's search-term parameter. loadData either starts a SearchScanTask for this UPC or, when a
 * last scan result is held and no new search is needed, builds the rows from it. While a search
 * runs, data stays null and count -1, so each getCount call checks again.
 */
package com.garnelix.shoppingaio.cursor;

import android.net.Uri;
import android.util.Log;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.cursor.task.SearchScanTask;
import com.garnelix.shoppingaio.provider.Filter;
import com.garnelix.shoppingaio.provider.ScanItemType;
import com.garnelix.shoppingaio.provider.ServiceConstants;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanSearchCursor extends JSONCursor {

    private final ScanItemType scanItemType;

    /**
     * Static, so a running scan task is shared by every instance, and its UPC tells later cursors
     * whether their search is already under way.
     */
    private static SearchScanTask task;

    private String upc;

    public ScanSearchCursor( Uri uri, String[] columnNames, ScanItemType scanItemType ) {
        super( uri, columnNames );
        this.scanItemType = scanItemType;

        upc = uri.getQueryParameter( ServiceConstants.SEARCH_TERM_KEY );
    }

    @Override
    protected synchronized void loadData( int oldPosition, int newPosition ) {
        if ( data == null ) {
            ScanSearchResult result = TheFindServiceManager.INSTANCE.getScansLastResult();

            // A new search starts when nothing is cached and nothing is running, or when the
            // cached result is for a different UPC and no search for this UPC is running.
            if ( ( result == null && task == null ) || ( result != null && !upc.equalsIgnoreCase( result.getUpc() )
                && ( task == null || !upc.equalsIgnoreCase( task.getUpc() ) ) ) ) {
                int attemptCount = 0;
                // Up to RETRY_COUNT attempts; the first execute that does not throw ends the loop,
                // and each thrown exception is ignored.
                while ( attemptCount < Constants.RETRY_COUNT ) {
                    try {
                        task = new SearchScanTask( this, upc );
                        task.execute( Filter.create( getUri() ) );
                        break;
                    }
                    catch ( Exception e ) {
                    }
                    finally {
                        attemptCount++;
                    }
                }

                // Kept unknown so getCount calls loadData again. Example: a call with no result
                // and a task running matches neither branch and changes nothing.
                data = null;
                count = -1;
            }
            else if ( data == null && result != null ) {
                initData();
                task = null;
            }
        }
    }

    public ScanItemType getScanItemType() {
        return scanItemType;
    }

    protected void initData() {
        ScanSearchResult result = TheFindServiceManager.INSTANCE.getScansLastResult();

        try {
            JSONObject json = result.getData();
            if ( json != null && json.has( scanItemType.getName() ) ) {
                data = json.getJSONArray( scanItemType.getName() );
                for ( int i = 0; ( data != null && i < data.length() ); i++ ) {
                    JSONObject item = (JSONObject) data.get( i );
                    // Adds _id as the row index and _type from the item type; these puts change
                    // the objects held by the shared last result.
                    item.put( "_id", i );
                    item.put( "_type", scanItemType.getType() );
                }
            }
        }
        catch ( JSONException e ) {
            Log.e( getClass().getName(), e.getLocalizedMessage(), e );
        }

        if ( data != null ) {
            count = data.length();
        }
        else {
            count = 0;
        }
    }

}
