/*
 * Gives search cursors a Filter parsed once from their URI; SearchCache.move later shifts this
 * same object's start position while paging.
 */
package com.garnelix.shoppingaio.cursor;

import android.net.Uri;

import com.garnelix.shoppingaio.provider.Filter;

public abstract class FilterCursor extends JSONCursor {

    private Filter filter;

    public FilterCursor( Uri uri, String[] columnNames ) {
        super( uri, columnNames );
        filter = Filter.create( uri );
    }

    public Filter getFilter() {
        return filter;
    }
}
