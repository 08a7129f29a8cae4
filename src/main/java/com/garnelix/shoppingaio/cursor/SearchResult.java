/*
 * Holds one fetched search page: products, stores, coupons keyed by store id, and the raw
 * response, with linear lookups of a store or product by numeric id.
 */
package com.garnelix.shoppingaio.cursor;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult {

    private JSONArray products;

    private JSONArray stores;

    // cupons, organized by storeId
    private Map<String, JSONArray> cupons;

    private JSONObject response;

    public SearchResult( JSONArray products, JSONArray stores, Map<String, JSONArray> cupons, JSONObject response ) {
        super();
        this.products = products;
        this.stores = stores;
        this.cupons = cupons;
        this.response = response;
    }

    /**
     * @return the products
     */
    public JSONArray getProducts() {
        return products;
    }

    public JSONObject getResponse() {
        return response;
    }

    public Map<String, JSONArray> getCupons() {
        return cupons;
    }

    public JSONArray getStores() {
        return stores;
    }

    /**
     * Scans the stores in order and returns the first whose merchant_uniqsiteid equals id. It
     * returns null when none matches or stores is null; an item lacking that key makes getLong
     * throw before later items are checked.
     */
    public JSONObject findStore( long id ) throws JSONException {

        JSONObject res = null;

        if ( stores != null ) {
            for ( int i = 0; i < stores.length(); i++ ) {

                JSONObject item = stores.getJSONObject( i );

                long itemId = item.getLong( "merchant_uniqsiteid" );

                if ( id == itemId ) {
                    res = item;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Same scan over the products by product_ddkey; ProductCursor uses it to find the row named in
     * its URI.
     */
    public JSONObject findProduct( long key ) throws JSONException {

        JSONObject res = null;

        if ( products != null ) {
            for ( int i = 0; i < products.length(); i++ ) {

                JSONObject item = products.getJSONObject( i );

                long itemId = item.getLong( "product_ddkey" );

                if ( key == itemId ) {
                    res = item;
                    break;
                }
            }
        }

        return res;
    }
}
