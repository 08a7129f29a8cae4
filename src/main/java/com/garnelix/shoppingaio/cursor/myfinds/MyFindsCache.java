/*
 * Keeps one in-memory list of JSON entries per list type, filled from the remote My Finds service
 * and kept in step with add and remove calls made through this class. A first get() for a type
 * returns null and starts a background MyFindsLoadTask; when it finishes, the task parses the
 * response into the cache and tells listeners through onDataLoaded. Add and remove methods call
 * the service first, fire the matching before event, then patch the cached list only on success
 * and fire the after event. Listeners only hear about the list type they were created for. The
 * cache, the pending-task map and the listener list are shared by callers and the background
 * tasks.
 */
package com.garnelix.shoppingaio.cursor.myfinds;

import android.util.Log;

import com.garnelix.shoppingaio.cursor.task.UserTask;
import com.garnelix.shoppingaio.provider.ListType;
import com.garnelix.shoppingaio.provider.ProductType;
import com.garnelix.shoppingaio.provider.ServiceConstants;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.utils.JSONUtils;
import com.garnelix.shoppingaio.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFindsCache {

    /**
     * A missing key means the type has not been loaded or was cleared, and an empty list means it
     * loaded with nothing in it. The synchronized map guards only map operations; the lists inside
     * are plain ArrayLists that add and remove change in place.
     */
    private Map<ListType, List<JSONObject>> cache = Collections.synchronizedMap(new HashMap<ListType, List<JSONObject>>());
    /**
     * Held while listeners are added, removed or notified, so callbacks run while the lock is
     * held; Java locks are reentrant, so a callback on the same thread may register or unregister
     * listeners.
     */
    private Object listenersSyncObj = new Object();
    private List<MyFindsCacheListener> listeners = new CopyOnWriteArrayList<MyFindsCacheListener>();
    /**
     * Holds at most one pending load per list type, so repeated get() calls while a load is
     * running don't start more tasks; onPostExecute removes the entry.
     */
    private Map<ListType, MyFindsLoadTask> activeTasks = Collections.synchronizedMap(new HashMap<ListType, MyFindsCache.MyFindsLoadTask>());

    /**
     * Both SAVED_PRODUCTS and RECENT_SCANS map to PRODUCT; any other list type gives null.
     */
    private  ProductType getProductType(ListType listType) {

        ProductType productType = null;
        if (listType == ListType.SAVED_PRODUCTS) {
            productType = ProductType.PRODUCT;
        } else if (listType == ListType.SAVED_STORES) {
            productType = ProductType.STORE;
        } else if (listType == ListType.RECENT_SCANS) {
            productType = ProductType.PRODUCT;
        } else if (listType == ListType.RECENT_SEARCHES) {
            productType = ProductType.RECENT_SEARCH;
        }
        return productType;
    }

    /**
     * Saves by product_ddkey rather than _id, so a missing key throws before any listener is
     * notified. onBeforeAdd fires even if the service call fails, while onAdd fires only on
     * success. If the list was never loaded, listeners still get onAdd but no cache entry is
     * created.
     */
    public boolean addProduct(JSONObject item) throws Exception {

        ListType listType = ListType.SAVED_PRODUCTS;
        String itemId = item.getString("product_ddkey");

        this.fireOnBeforeAdd(listType);

        JSONObject jsonObject = TheFindServiceManager.INSTANCE.addToList(listType, this.getProductType(listType), itemId);

        boolean success = JSONUtils.parseSuccess(jsonObject);

        if (success) {

            List<JSONObject> array = cache.get(listType);
            if (array != null) {

                // replace any cached entry with the same product key
                String key = item.getString("product_ddkey");
                // Matches are gathered first and removed afterwards, because removing from the
                // list while the for-each loop runs would throw ConcurrentModificationException;
                // each cached entry must have product_ddkey or getString throws.
                List<JSONObject> toRemove = new ArrayList<JSONObject>();
                for (JSONObject obj : array) {
                    String anotherKey = obj.getString("product_ddkey");
                    if (key.equals(anotherKey)) {
                        toRemove.add(obj);
                    }
                }
                array.removeAll(toRemove);
                // Appended at the end, so the cached list is no longer fully newest-first as parse
                // left it.
                array.add(item);
            }

            List<JSONObject> newArray = new ArrayList<JSONObject>();
            newArray.add(item);
            this.fireOnAdd(listType, newArray);
        }

        return success;
    }

    /**
     * Adds by id for any supported list type and takes the new entries from the service response,
     * parsed the same way as a full load. Cached entries with the same _id are dropped before the
     * new ones are appended, so a re-added item is not listed twice.
     */
    public boolean add(ListType listType, String itemId) throws Exception {

        this.fireOnBeforeAdd(listType);

        JSONObject jsonObject = TheFindServiceManager.INSTANCE.addToList(listType, this.getProductType(listType), itemId);

        boolean success = JSONUtils.parseSuccess(jsonObject);

        if (success) {

            List<JSONObject> newArray = this.parse(listType, jsonObject);

            List<JSONObject> array = cache.get(listType);
            if (array != null) {

                // see if object exist and remove it if so
                for (int newObjectIdx = 0; newObjectIdx < newArray.size(); ++ newObjectIdx) {
                    JSONObject newObject = newArray.get(newObjectIdx);
                    // optString never returns null, so every new object triggers a lookup; parsers
                    // store _id as a long, and optString turns it into text so getIndex can
                    // compare it with the string id.
                    String newObjectId = newObject.optString("_id");
                    if (newObjectId != null) {
                        this.remove(array, newObjectId);
                    }
                }

                array.addAll(newArray);
            }

            this.fireOnAdd(listType, newArray);
        }

        return success;
    }

    /**
     * Unlike remove(), this fires no onBeforeRemove. List.remove matches by equals, which
     * JSONObject does not override, so the cached entry is dropped, and onRemove fired, only when
     * the caller passes the same instance the cache holds.
     */
    public boolean removeProduct(JSONObject productItem) throws Exception {

        ListType listType = ListType.SAVED_PRODUCTS;
        String itemId = productItem.getString("product_ddkey");
        JSONObject jsonObject = TheFindServiceManager.INSTANCE.removeFromList(listType, this.getProductType(listType), itemId);
        boolean success = JSONUtils.parseSuccess(jsonObject);
        if (success) {

            List<JSONObject> array = cache.get(listType);
            if (array != null) {
                boolean removed = array.remove(productItem);
                if (removed) {
                    this.fireOnRemove(listType, productItem);
                }
            }
        }

        return success;
    }

    /**
     * On success, onRemove fires exactly once, with the cached entry if one has this _id.
     * Otherwise it fires with a stub holding only product_ddkey set to itemId, so listeners hear
     * of the removal even when nothing was cached. On failure, only onBeforeRemove has fired.
     */
    public boolean remove(ListType listType, String itemId) throws Exception {

        this.fireOnBeforeRemove(listType);

        JSONObject jsonObject = TheFindServiceManager.INSTANCE.removeFromList(listType, this.getProductType(listType), itemId);

        boolean success = JSONUtils.parseSuccess(jsonObject);

        if (success) {

            boolean onRemoveFired = false;

            List<JSONObject> array = cache.get(listType);
            if (array != null) {
                JSONObject object = this.remove(array, itemId);
                if (object != null) {
                    onRemoveFired = true;
                    this.fireOnRemove(listType, object);
                }
            }

            if (!onRemoveFired) {
                JSONObject object = new JSONObject();
                object.put("product_ddkey", itemId);
                this.fireOnRemove(listType, object);
            }
        }

        return success;
    }

    /**
     * Removes the first entry whose _id matches and returns it, or returns null if none matches.
     */
    private JSONObject remove(List<JSONObject> array, String id) throws JSONException {

        JSONObject result = null;

        int index = this.getIndex(array, id);
        if (index > -1) {
            result = array.remove(index);
        }

        return result;
    }

    /**
     * Linear scan that stops at the first match; with no match the loop ends at idx == size, which
     * is then turned into -1, for example a 3-entry list with no match gives idx 3, then -1.
     */
    private int getIndex(List<JSONObject> array, String id) throws JSONException {

        int idx;
        for (idx = 0; idx < array.size(); ++idx) {
            JSONObject object = array.get(idx);
            String objectId = object.optString("_id");
            if (objectId != null && objectId.equals(id)) {
                break;
            }
        }

        if (idx >= array.size()) {
            idx = -1;
        }

        return idx;
    }

    /**
     * A null response, which the load task returns when the service call failed, still caches an
     * empty list, so get() will not load that type again until clear() removes it.
     */
    private void loadData(JSONObject data, ListType listType) throws Exception {

        if (data != null) {

            List<JSONObject> array = this.parse(listType, data);
            cache.put(listType, array);
            this.fireOnDataLoaded(listType, array);
        } else {

            List<JSONObject> array = new ArrayList<JSONObject>();
            cache.put(listType, array);
            this.fireOnDataLoaded(listType, array);
        }
    }

    /**
     * Returns the live cached list, which later add and remove calls change in place, or null
     * while nothing is cached. A null result starts a background load unless one is already
     * pending, and the data then arrives through the listeners' onDataLoaded.
     */
    public List<JSONObject> get(ListType listType) throws Exception {

        List<JSONObject> array = cache.get(listType);
        if ((array == null) && (activeTasks.get(listType) == null)) {

            MyFindsLoadTask task = new MyFindsLoadTask(listType);
            activeTasks.put(listType, task);

            task.execute();
        }

        return array;
    }

    /**
     * Any list type without a parser throws UnsupportedOperationException, which onPostExecute
     * catches and reports as an empty load.
     */
    private List<JSONObject> parse(ListType listType, JSONObject data) throws Exception {

        List<JSONObject> list = null;

        if (listType == ListType.SAVED_PRODUCTS) {
            list = this.parseProducts(data);
        } else if (listType == ListType.SAVED_STORES) {
            list = this.parseStores(data);
        } else if (listType == ListType.RECENT_SCANS) {
            list = this.parseRecentScans(data);
        } else if (listType == ListType.RECENT_SEARCHES) {
            list = this.parseRecent(data);
        } else {
            throw new UnsupportedOperationException();
        }

        return list;
    }

    /**
     * Drops only the cached list; a load task already running for this type will still fill it
     * again when it finishes.
     */
    public void clear(ListType listType) {
        cache.remove(listType);
    }

    public void clear() {
        cache.clear();
    }

    /**
     * Builds a new object for each store entry under the items path, with _id, itemKEY and
     * merchant_uniqsiteid all set to the numeric itemid. Metadata comes from a nested object or,
     * failing that, from a JSON string in the metadata field. A missing modified_time, itemid,
     * store or siteid throws and aborts the whole parse.
     */
    private List<JSONObject> parseStores(JSONObject data) throws JSONException {

        List<JSONObject> resultList = new ArrayList<JSONObject>();

        JSONObject itemsObject = JSONUtils.getObjectByPath(data, ServiceConstants.LIST_ITEMS_PATH);
        if (itemsObject != null) {

            for (Iterator<?> iterator = itemsObject.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();

                JSONObject metadataItem = JSONUtils.getObjectByPath(itemsObject, "/" + key + "/metadata");

                JSONObject dataItem = JSONUtils.getObjectByPath(itemsObject, "/" + key);

                long modifiedTime = dataItem.getLong("modified_time");
                long itemId = dataItem.getLong("itemid");

                if (metadataItem == null) {
                    // metadata may be stored as a JSON string

                    metadataItem = JSONUtils.getObjectByPath(itemsObject, "/" + key);
                    if (metadataItem != null) {
                       String metadataString = metadataItem.optString("metadata");
                        if (StringUtils.isNotEmpty(metadataString)) {
                            metadataItem = new JSONObject(metadataString);
                        }
                    }
                }

                // Entries whose metadata is neither an object nor a non-empty string are skipped.
                if (metadataItem != null) {

                    JSONObject item = new JSONObject();
                    item.put("_id", itemId);
                    item.put("itemKEY", itemId);
                    item.put("merchant_uniqsiteid", itemId);
                    item.put("store", metadataItem.get("store"));
                    item.put("siteid", metadataItem.get("siteid"));
                    item.put("modified_time", modifiedTime);

                    resultList.add(item);
                }
            }
        }

        // Newest first by modified_time; see TimeComparator.
        Collections.sort(resultList, new TimeComparator());
        return resultList;
    }

    /**
     * Returns the nested metadata objects themselves, stamped with _id, itemKEY and modified_time
     * from the enclosing entry, so the cached items are parts of the parsed response. Entries
     * without a metadata object are skipped.
     */
    private List<JSONObject> parseProducts(JSONObject data) throws Exception {

        List<JSONObject> resultList = new ArrayList<JSONObject>();

        JSONObject itemsObject = JSONUtils.getObjectByPath(data, ServiceConstants.LIST_ITEMS_PATH);
        if (itemsObject != null) {

            for(Iterator<?> iterator = itemsObject.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                JSONObject dataObject = JSONUtils.getObjectByPath(itemsObject, "/" + key);

                JSONObject metadataItem = JSONUtils.getObjectByPath(dataObject, "/metadata");
                if (metadataItem != null) {

                    long modifiedTime = dataObject.getLong("modified_time");
                    long itemId = dataObject.getLong("itemid");

                    metadataItem.put("_id", itemId);
                    metadataItem.put("itemKEY", itemId);
                    metadataItem.put("modified_time", modifiedTime);

                    resultList.add(metadataItem);
                }
            }
        }

        Collections.sort(resultList, new TimeComparator());
        return resultList;
    }

   /**
    * Returns nothing unless the response reports success. It keeps only entries whose deleted
    * field is the text "0" and whose metadata is non-empty text with no "{", so metadata stored as
    * a JSON object is left out. The whole entry is kept, with _id and itemKEY set to the itemid
    * string.
    */
   private List<JSONObject> parseRecent(JSONObject data) throws Exception {

       List<JSONObject> resultList = new ArrayList<JSONObject>();

       boolean success = JSONUtils.parseSuccess(data);
       if (success) {
           JSONObject dataTag = JSONUtils.getObjectByPath(data, ServiceConstants.LIST_ITEMS_PATH);
           if (dataTag != null) {

               for (Iterator<String> iterator = dataTag.keys(); iterator.hasNext();) {

                   String key = iterator.next();
                   // getJSONObject throws rather than returning null, so a non-object entry aborts
                   // the parse, and the null check below never filters anything.
                   JSONObject item = dataTag.getJSONObject(key);
                   if (item != null && "0".equals(item.optString("deleted"))) {

                       String metadata = item.optString("metadata");
                       String itemid = item.getString("itemid");
                       if (StringUtils.isNotEmpty(metadata)) {
                           if (!metadata.contains("{")) {
                               item.put("_id", itemid);
                               item.put("itemKEY", itemid);
                               resultList.add(item);
                           }
                       }
                   }
               }
           }
       }

       // Entries lacking modified_time compare as equal to everything, so their order is not
       // defined by time.
       Collections.sort(resultList, new TimeComparator());
       return resultList;
   }

    /**
     * Like parseProducts, it returns the metadata objects, but only for entries that are marked
     * deleted "0" and have a positive itemid, and only when the response reports success. It also
     * sets product_ddkey to the itemid, the key that addProduct and removeProduct read.
     */
    private List<JSONObject> parseRecentScans(JSONObject data) throws Exception {

        List<JSONObject> resultList = new ArrayList<JSONObject>();

        boolean success = JSONUtils.parseSuccess(data);
        if (success) {
            JSONObject dataTag = JSONUtils.getObjectByPath(data, ServiceConstants.LIST_ITEMS_PATH);
            if (dataTag != null) {

                for (Iterator<String> iterator = dataTag.keys(); iterator.hasNext();) {

                    String key = iterator.next();
                    JSONObject item = dataTag.getJSONObject(key);

                    JSONObject metadataItem = JSONUtils.getObjectByPath(item, "metadata");
                    if (item != null && "0".equals(item.optString("deleted")) && metadataItem != null) {

                        long modifiedTime = item.getLong("modified_time");
                        long itemId = item.getLong("itemid");
                        if (itemId > 0) {
                            metadataItem.put("_id", itemId);
                            metadataItem.put("itemKEY", itemId);
                            metadataItem.put("product_ddkey", itemId);
                            metadataItem.put("modified_time", modifiedTime);

                            resultList.add(metadataItem);
                        }
                    }
                }
            }
        }

        Collections.sort(resultList, new TimeComparator());
        return resultList;
    }

	public void addCacheListener(MyFindsCacheListener listener) {
		synchronized (listenersSyncObj) {
            listeners.add(listener);
		}
	}
	
	public void removeCacheListener(MyFindsCacheListener listener) {
		synchronized (listenersSyncObj) {
			listeners.remove(listener);
		}
	}
 
	/**
	 * Only listeners created for this list type are called, each getting onDataLoaded and then
	 * onChange, on the calling thread.
	 */
	private void fireOnDataLoaded(ListType listType, List<JSONObject> data) {
		synchronized (listenersSyncObj) {
            for(MyFindsCacheListener listener : listeners) {
            	if (listener.getListType() == listType) {
                    listener.onDataLoaded(data);
                    listener.onChange();
            	}
            }
	    }
	}

	private void fireOnAdd(ListType listType, List<JSONObject> data) {
		synchronized (listenersSyncObj) {
            for(MyFindsCacheListener listener : listeners) {
            	if (listener.getListType() == listType) {
                    listener.onAdd(data);
                    listener.onChange();
            	}
            }
	    }
	}	
	
	/**
	 * Before-events carry no data and are not followed by onChange.
	 */
	private void fireOnBeforeAdd(ListType listType) {
		synchronized (listenersSyncObj) {
            for(MyFindsCacheListener listener : listeners) {
            	if (listener.getListType() == listType) {
                    listener.onBeforeAdd();
            	}
            }
	    }
	}

	private void fireOnRemove(ListType listType, JSONObject data) {
		synchronized (listenersSyncObj) {
            for(MyFindsCacheListener listener : listeners) {
            	if (listener.getListType() == listType) {
                    listener.onRemove(data);
                    listener.onChange();
            	}
            }
	    }
	}

	private void fireOnBeforeRemove(ListType listType) {
		synchronized (listenersSyncObj) {
            for(MyFindsCacheListener listener : listeners) {
            	if (listener.getListType() == listType) {
                    listener.onBeforeRemove();
            	}
            }
	    }
	}
    
    /**
     * Runs one list load off the calling thread; a failed service call is logged and yields null,
     * which loadData caches as an empty list.
     */
    public class MyFindsLoadTask extends UserTask<Void, Void, JSONObject> {
        
        private final ListType type;
        
        public MyFindsLoadTask(ListType type) {
            this.type = type;
        }
        
        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject object = null;
            
            try {
                object = TheFindServiceManager.INSTANCE.loadMyFindsList(type);
            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
            }
            
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            
            try {
	            // Loading and clearing the pending task happen under one lock. If loadData throws,
	            // listeners get an empty list and the next get() loads that type again.
	            synchronized (MyFindsCache.this.activeTasks) {
	                MyFindsCache.this.loadData(result, this.type);
					MyFindsCache.this.activeTasks.remove(this.type);
				}
            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
                MyFindsCache.this.activeTasks.remove(this.type);
                MyFindsCache.this.fireOnDataLoaded(this.type, new ArrayList<JSONObject>());
            }
        }
        
    }
    
    /**
     * Sorts newest first: for example, times 200 and 100 give -1, so 200 comes before 100. If
     * either object lacks a numeric modified_time, the JSONException is swallowed and the pair
     * counts as equal.
     */
    public class TimeComparator implements Comparator<JSONObject> {

        @Override
        public int compare(JSONObject obj1, JSONObject obj2) {

            int result = 0;

            try {
                long time1 = obj1.getLong("modified_time");
                long time2 = obj2.getLong("modified_time");
                result = time1 > time2 ? -1 : (time1 == time2 ? 0 : 1);
            } catch (JSONException e) {
            }

            return result;
        }
    }
}
