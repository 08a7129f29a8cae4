/*
 * Base listener for one list type, with do-nothing callbacks; the cache only calls listeners whose
 * list type matches the event, so subclasses override just the hooks they need.
 */
package com.garnelix.shoppingaio.cursor.myfinds;

import com.garnelix.shoppingaio.provider.ListType;

import java.util.List;

import org.json.JSONObject;

public class MyFindsCacheListener {

    private final ListType listType;

    public MyFindsCacheListener(ListType listType) {
        this.listType = listType;
    }

    public void onDataLoaded(List<JSONObject> data) {
    }

    public void onAdd(List<JSONObject> data) {
    }

    public void onBeforeAdd() {
    }

    public void onRemove(JSONObject data) {
    }

    public void onBeforeRemove() {    
    }
    
    public void onChange() {    
    }
    
	public ListType getListType() {
		return listType;
	}
}
