/*
 * Shows one My Finds list as a cursor over JSON objects. The constructor registers a listener, so
 * each finished cache load replaces the rows. The first loadData call asks the cache for the list:
 * an already cached list is used at once, otherwise the cache starts a background load whose
 * result comes back through the listener. close() unregisters the listener.
 */
package com.garnelix.shoppingaio.cursor.myfinds;

import android.net.Uri;

import com.garnelix.shoppingaio.cursor.JSONCursor;
import com.garnelix.shoppingaio.provider.ListType;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFindsCursor extends JSONCursor {

    private List<JSONObject> myData;
    private final ListType type;
    private MyFindsCacheListener cacheListener;

    public MyFindsCursor(final Uri uri, String[] columnNames, final ListType type) {
        super(uri, columnNames);

        this.type = type;

        // Only full loads reset the rows; add and remove events from the cache are not handled
        // here.
        this.cacheListener = new MyFindsCacheListener(type) {

            @Override
            public void onDataLoaded(List<JSONObject> data) {
                MyFindsCursor.this.setData(data);
            }
        };
        
        TheFindServiceManager.INSTANCE.getMyFinds().addCacheListener(this.cacheListener);
    }

	@Override
	public void close() {
        TheFindServiceManager.INSTANCE.getMyFinds().removeCacheListener(this.cacheListener);
		super.close();
	}

    @Override
    protected JSONObject getCurrentDataObject() throws JSONException {

        JSONObject result = null;

        int position = this.getPosition();
        if ((position > -1) && (this.myData != null)
                && (this.myData.size() - 1 >= position)) {
            result = this.myData.get(position);
        }

        return result;
    }

    public void setData(List<JSONObject> myData) {

        this.myData = myData;

        if (this.myData != null) {
            this.setCount(this.myData.size());
        } else {
            // A count of -1 stands for no data yet, as distinct from an empty list.
            this.setCount(-1);
        }
    }

    @Override
    protected void loadData(int oldPosition, int newPosition) {

        // Asks the cache only while no data is held; a null result or a swallowed exception leaves
        // the cursor empty until onDataLoaded supplies the list.
        if (this.myData == null) {
            try {
                this.setData(TheFindServiceManager.INSTANCE.getMyFinds().get(this.type));
            } catch (Exception e) {
            }
        }
    }
}
