/*
 * Pairs a store's numeric id and name with an optional raw JSON object, all as public mutable
 * fields.
 */
package com.garnelix.shoppingaio.data;

import org.json.JSONObject;

public class StoreData {
    public long id;
    public String name;
    public JSONObject json;

    public StoreData() {}

    public StoreData(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
