/*
 * Adds lazy, position-driven loading to the JSON cursor. Moving to a new row calls the subclass's
 * loadData(old, new), and a count of -1 marks the row count as unknown until a subclass sets it.
 */
package com.garnelix.shoppingaio.cursor;

import android.net.Uri;

public abstract class JSONCursor extends SimpleJSONCursor {

    private Uri uri;

    /**
     * -1 means unknown, and getCount keeps calling loadData() while it stays -1.
     */
    protected int count = -1;

    public JSONCursor( Uri uri, String[] columnNames ) {
        super( columnNames, null );
        this.uri = uri;
    }

    protected void loadData() {
        loadData( -1, 0 );
    }

    @Override
    public boolean onMove( int oldPosition, int newPosition ) {
        boolean res = false;
        // Equal positions, a position past a known count, or a load that throws all give false.
        if ( newPosition != oldPosition ) {
            if ( count > -1 && newPosition > (count - 1) ) {
                res = false;
            }
            else {
                try {
                    loadData( oldPosition, newPosition );
                    res = true;
                }
                catch ( Exception e ) {
                }
            }
        }

        return res;
    }

    public Uri getUri() {
        return uri;
    }

    public synchronized void setCount( int count ) {
        this.count = count;
        if ( this.count > -1 ) {
            requery();
        }
    }

    public int getCount() {
        if ( count == -1 ) {
            loadData();
        }
        return count;
    }

    protected abstract void loadData( int oldPosition, int newPosition );
}
