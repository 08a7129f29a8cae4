/*
 * Maps the cursor's absolute position onto the page held in data by subtracting the filter's start
 * position.
 */
package com.garnelix.shoppingaio.cursor;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchCursor extends FilterCursor {

    public SearchCursor( Uri uri, String[] columnNames ) {
        super( uri, columnNames );
    }

    @Override
    protected JSONObject getCurrentDataObject() throws JSONException {
        JSONObject res = null;

        int position = getPosition();

        int relativePosition = position - getFilter().getStartPosition();

        // Example: start 40 and position 45 give index 5; indexes outside 0..itemCount-1 of the
        // page give null.
        if ( position > -1 && data != null && relativePosition > -1 && relativePosition <= getFilter().getItemCount() - 1 ) {
            res = data.getJSONObject( relativePosition );
        }

        return res;
    }
}
