/*
 * Holds the JSON returned for one scan search along with its request URI, and the UPC read from
 * that URI, so cursors can match a cached result to their own scan.
 */
package com.garnelix.shoppingaio.cursor;

import android.net.Uri;

import com.garnelix.shoppingaio.provider.ServiceConstants;

import org.json.JSONObject;

public class ScanSearchResult {

    private Uri uri;

    private JSONObject data;

    private String upc;

    public ScanSearchResult( Uri uri, JSONObject data ) {
        super();
        this.uri = uri;
        this.data = data;

        this.upc = uri.getQueryParameter( ServiceConstants.SEARCH_TERM_KEY );
    }

    public Uri getUri() {
        return uri;
    }

    public JSONObject getData() {
        return data;
    }

    public String getUpc() {
        return upc;
    }
}
