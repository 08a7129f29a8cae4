/*
 * Serves a JSONArray as an Android cursor: each row is a JSONObject, and each column is read from
 * the key named by the column's name. Every typed getter fetches the current row through
 * getCurrentDataObject, which subclasses override to map positions onto paged data. A missing row
 * or a JSON error becomes a default value instead of an exception.
 */
package com.garnelix.shoppingaio.cursor;

import android.database.AbstractWindowedCursor;
import android.text.Html;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJSONCursor extends AbstractWindowedCursor {

    /**
     * Column indexes handled only by getString: JSON_OBJECT_COLUMN returns the whole row as JSON
     * text, and JSON_DATA returns the whole array.
     */
    public static int JSON_OBJECT_COLUMN = 100;
    public static int JSON_DATA = 200;

    private String[] columnNames;

    /**
     * Subclasses fill and replace this array as they load.
     */
    protected JSONArray data;

    public SimpleJSONCursor( String[] columnNames, JSONArray data ) {
        this.columnNames = columnNames;
        this.data = data;
    }

    /**
     * @see android.database.Cursor#getColumnNames()
     */
    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * @see android.database.AbstractWindowedCursor#getDouble(int)
     */
    @Override
    public double getDouble( int column ) {
        // A missing row, a missing key or a value that is not numeric gives 0.0.
        try {
            JSONObject jsonItem = getCurrentDataObject();
            if ( jsonItem != null ) {
                return jsonItem.getDouble( getColumnName( column ) );
            }
        }
        catch ( JSONException e ) {
        }
        return 0.0;
    }

    /**
     * @see android.database.AbstractWindowedCursor#getFloat(int)
     */
    @Override
    public float getFloat( int column ) {
        try {
            JSONObject jsonItem = getCurrentDataObject();
            if ( jsonItem != null ) {
                // Parsed from the string form; a value that is not numeric gives 0.
                return Float.parseFloat( jsonItem.getString( getColumnName( column ) ) );
            }
        }
        catch ( JSONException e ) {
        }
        catch ( NumberFormatException e ) {
        }
        return 0.0F;
    }

    /**
     * @see android.database.AbstractWindowedCursor#getInt(int)
     */
    @Override
    public int getInt( int column ) {
        // JSONObject.getInt also accepts numeric strings and truncates fractions, so "3.7" reads
        // as 3.
        try {
            JSONObject jsonItem = getCurrentDataObject();
            if ( jsonItem != null ) {
                return jsonItem.getInt( getColumnName( column ) );
            }
        }
        catch ( JSONException e ) {
        }
        return 0;
    }

    /**
     * @see android.database.AbstractWindowedCursor#getLong(int)
     */
    @Override
    public long getLong( int column ) {
        try {
            JSONObject jsonItem = getCurrentDataObject();
            if ( jsonItem != null ) {
                // As with getInt, numeric strings are accepted; a missing row or key gives 0.
                return jsonItem.getLong( getColumnName( column ) );
            }
        }
        catch ( JSONException e ) {
        }
        return 0;
    }

    /**
     * @see android.database.AbstractWindowedCursor#getShort(int)
     */
    @Override
    public short getShort( int column ) {
        try {
            JSONObject jsonItem = getCurrentDataObject();
            if ( jsonItem != null ) {
                // Values outside the short range or not numeric give 0.
                return Short.parseShort( jsonItem.getString( getColumnName( column ) ) );
            }
        }
        catch ( JSONException e ) {
        }
        catch ( NumberFormatException e ) {
        }
        return 0;
    }

    /**
     * @see android.database.AbstractWindowedCursor#getString(int)
     */
    @Override
    public String getString( int column ) {
        String res = null;
        try {
            JSONObject jsonItem = getCurrentDataObject();
            if ( jsonItem != null ) {
                // The special columns are checked first, so they never go through getColumnName.
                if ( column == JSON_OBJECT_COLUMN ) {
                    res = jsonItem.toString();
                }
                else if ( column == JSON_DATA ) {
                    res = ( data != null ) ? data.toString() : null;
                }
                else {
                    res = getString( jsonItem, getColumnName( column ) );

                    if ( res != null ) {
                        // Html.fromHtml strips tags and decodes entities, so "a &amp; <b>b</b>" is
                        // returned as "a & b".
                        res = Html.fromHtml( res ).toString();
                    }
                }
            }
        }
        catch ( JSONException e ) {
        }
        return res;
    }

    /**
     * @see android.database.AbstractWindowedCursor#isNull(int)
     */
    @Override
    public boolean isNull( int column ) {
        try {
            JSONObject jsonItem = getCurrentDataObject();
            if ( jsonItem != null ) {
                // JSONObject.isNull is true for a missing key as well as for a JSON null; a
                // missing row also reads as null.
                return jsonItem.isNull( getColumnName( column ) );
            }
        }
        catch ( JSONException e ) {
        }
        return true;
    }

    protected String getString( JSONObject item, String key ) {
        String res = null;

        // Returns null rather than throwing when the item or the key is missing.
        if ( item == null || !item.has( key ) ) {
            res = null;
        }
        else {
            try {
                res = item.getString( key );
            }
            catch ( JSONException e ) {
            }
        }

        return res;
    }

    protected JSONObject getCurrentDataObject() throws JSONException {
        JSONObject res = null;

        int position = getPosition();

        // Uses the absolute position as the array index; position -1 or any position past the end
        // gives null.
        if ( position > -1 && data != null && data.length() - 1 >= position ) {
            res = data.getJSONObject( position );
        }

        return res;
    }

    /**
     * @see android.database.Cursor#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        // No column names means zero columns.
        return columnNames != null ? columnNames.length : 0;
    }

    /**
     * @see android.database.Cursor#getCount()
     */
    @Override
    public int getCount() {
        // JSONCursor overrides this with its own count.
        return data == null ? 0 : data.length();
    }

    protected JSONArray getData() {
        return data;
    }
}
