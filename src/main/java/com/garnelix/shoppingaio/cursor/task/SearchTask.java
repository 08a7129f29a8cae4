/*
 * Fetches one page of search results off the UI thread and merges it into a shared page cache. The
 * constructor picks the current, previous or next page query from the cursor's filter, and
 * doInBackground runs the matching search. It then parses coupons, products and stores in that
 * order, because store parsing keeps only stores seen among the products just parsed. The parsed
 * data is wrapped in a SearchResult keyed by page inside a SearchTaskResult. onPostExecute reports
 * to the cache and, unless the task was cancelled, copies the pages in and updates the cursor
 * count; tasks compare equal by cursor identity and page query.
 */
package com.garnelix.shoppingaio.cursor.task;

import android.util.Log;

import com.garnelix.shoppingaio.cursor.FilterCursor;
import com.garnelix.shoppingaio.cursor.SearchCache;
import com.garnelix.shoppingaio.cursor.SearchCache.PAGE;
import com.garnelix.shoppingaio.cursor.SearchResult;
import com.garnelix.shoppingaio.provider.Filter;
import com.garnelix.shoppingaio.provider.ServiceConstants;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.utils.JSONUtils;
import com.garnelix.shoppingaio.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTask extends UserTask<Filter, Void, SearchTaskResult> {

    private SearchCache cache;
    private FilterCursor cursor;

    /**
     * Set by cancel and checked before each network call and again before parsing, so a cancelled
     * task returns null or leaves the cache and cursor untouched.
     */
    private boolean taskAlreadyCancelled;

    /**
     * Store ids of the products from the last parseProducts call; parseStores filters against this
     * set, so it must run after parseProducts.
     */
    private Set<String> storesList = new HashSet<String>();

    private final PAGE pageType;
    /**
     * Query of the page this task fetches, used only for equality and hashing.
     */
    private String query;

    public SearchTask(SearchCache cache, PAGE pageType, FilterCursor cursor) {
        this.cache = cache;
        this.pageType = pageType;
        this.cursor = cursor;
        // A null page type means the current page.
        Filter filter = this.cursor.getFilter();
        if (pageType == null) {
            query = filter.getQuery();
        } else if (pageType == PAGE.PREV) {
            query = filter.getQueryPrevPage();
        } else if (pageType == PAGE.NEXT) {
            query = filter.getQueryNextPage();
        }

    }

    protected int parseCount(JSONObject response) throws JSONException {
        if (response != null) {
            // Returns the integer under TOTAL_KEY at TOTAL_PATH, or 0 when the response or that
            // object is missing.
            JSONObject totalTag = JSONUtils.getObjectByPath(response, ServiceConstants.TOTAL_PATH);
            if (totalTag != null)
                return totalTag.getInt(ServiceConstants.TOTAL_KEY);
        }

        return 0;
    }

    protected Map<String, JSONArray> parseCoupons(JSONObject response) throws JSONException {
        Map<String, JSONArray> couponsByStores = null;
        if (response != null) {
            couponsByStores = new HashMap<String, JSONArray>();
            JSONObject couponsTag = JSONUtils.getObjectByPath(response, ServiceConstants.COUPONS_PATH);
            if (couponsTag != null) {
                Iterator<String> it = couponsTag.keys();
                while (it.hasNext()) {
                    String storeId = it.next();
                    JSONArray couponsArray = couponsTag.getJSONArray(storeId);
                    for (int i = 0; i < couponsArray.length(); i++) {
                        JSONObject couponItem = couponsArray.getJSONObject(i);
                        // Coupon ids are the store id's hash plus the coupon's index within that
                        // store's array.
                        couponItem.put("_id", storeId.hashCode() + i);
                    }
                    couponsByStores.put(storeId, couponsArray);
                }
            }
        }

        return couponsByStores;
    }

    /**
     * Keeps each store that has a business name or, failing that, a site name, and whose id
     * appears among the current page's products. Its _id is offset plus its index in the full
     * store array, so skipped stores leave gaps: at offset 20, a kept store at index 3 gets 23.
     */
    protected JSONArray parseStores(JSONObject response, int offset) throws JSONException {

        if (response != null) {
            JSONObject sitesTag = JSONUtils.getObjectByPath(response, ServiceConstants.STORES_PATH);
            if (sitesTag != null && sitesTag.has(ServiceConstants.STORES_KEY)) {
                JSONArray sitesArray = sitesTag.getJSONArray(ServiceConstants.STORES_KEY);
                JSONArray sites = new JSONArray();
                for (int i = 0; i < sitesArray.length(); i++) {
                    JSONObject storeObj = sitesArray.optJSONObject(i);
                    if (storeObj != null) {
                        String storeName = storeObj.optString("store_bizname");
                        // Falls back to the site name when the business name is empty.
                        if (!StringUtils.isNotEmpty(storeName)) {
                            storeName = storeObj.optString("merchant_sitename");
                        }
                        String storeId = storeObj.optString("merchant_uniqsiteid");
                        if (storeName != null && !storeName.equals("")) {
                            if (storesList.contains(storeId)) {
                                storeObj.put("_id", offset + i);
                                sites.put(storeObj);
                            }
                        }
                    }
                }
                return sites;
            }
        }
        // Null when the response or the store list is missing.
        return null;
    }

    protected JSONArray parseProducts(JSONObject response, Map<String, JSONArray> couponsByStores, int offset) throws JSONException {
        if (response != null) {
            JSONObject itemsTag = JSONUtils.getObjectByPath(response, ServiceConstants.PRODUCTS_PATH);
            if (itemsTag != null) {
                // Throws when the products key is missing, and doInBackground catches it.
                JSONArray itemsArray = itemsTag.getJSONArray(ServiceConstants.PRODUCTS_KEY);

                // Cleared per page so that parseStores filters only against this page's stores.
                storesList.clear();
                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject jsonObj = itemsArray.getJSONObject(i);
                    String storeId = jsonObj.optString("merchant_uniqsiteid");
                    storesList.add(storeId);
                    JSONArray couponsArray = couponsByStores.get(storeId);
                    if (couponsArray != null)
                        jsonObj.put("coupons", couponsArray);
                    // Ids continue from the page's start position: with offset 40 the first
                    // product gets 40 and the third gets 42.
                    jsonObj.put("_id", offset + i);
                    // A product without product_ddkey gets no itemKEY.
                    jsonObj.put("itemKEY", jsonObj.opt("product_ddkey"));

                }
                return itemsArray;
            }
        }

        return null;
    }

    /**
     * Hook for subclasses to adjust the filter; here it is returned unchanged.
     */
    protected Filter processFilter(Filter filter) {
        return filter;
    }

    @Override
    public SearchTaskResult doInBackground(Filter... params) {

        // Only the first filter passed is used.
        Filter filter = processFilter(params[0]);
        SearchTaskResult result = new SearchTaskResult();
        JSONObject response = null;
        int offset = 0;
        result.setFilter(filter);

        try {
            // Only the current page sets the count; previous and next pages leave it at -1, so
            // onPostExecute keeps the cursor's existing count.
            if (pageType == null) {
                if (taskAlreadyCancelled)
                    return null;
                response = TheFindServiceManager.INSTANCE.search(filter.getQuery());

                if (response != null) {
                    result.setCount(parseCount(response));
                    // The offset stays 0 when the current page has no response.
                    offset = filter.getStartPosition();
                }
            } else if (pageType == PAGE.PREV) {
                if (taskAlreadyCancelled)
                    return null;
                response = TheFindServiceManager.INSTANCE.search(filter.getQueryPrevPage());
                offset = filter.getPrevPageStartPosition();

            } else if (pageType == PAGE.NEXT) {
                if (taskAlreadyCancelled)
                    return null;
                response = TheFindServiceManager.INSTANCE.search(filter.getQueryNextPage());
                offset = filter.getNextPageStartPosition();
            }

            if (response != null) {
                if (taskAlreadyCancelled)
                    return null;
                Map<String, JSONArray> couponsByStores = parseCoupons(response);

                JSONArray items = parseProducts(response, couponsByStores, offset);
                JSONArray stores = parseStores(response, offset);

                SearchResult page = new SearchResult(items, stores, couponsByStores, response);

                PAGE resultPage = pageType;
                // Results for a null page type are stored as the current page.
                if (resultPage == null)
                    resultPage = PAGE.CURRENT;
                result.getItems().put(resultPage, page);
            } else if (pageType == null) {
                result.setCount(0);
            }

        } catch (Exception e) {

            Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
            // A current page that fails to parse counts as no response, not as its read count.
            if (pageType == null)
                result.setCount(0);
        }
        return result;
    }

    @Override
    public void onPostExecute(SearchTaskResult result) {
        // The cache is told the task finished even when it was cancelled or returned null.
        cache.taskFinished(this);

        if (!taskAlreadyCancelled) {
            if (result != null) {
                cache.getPages().putAll(result.getItems());

                // A count of -1 means this page left the total unknown.
                if (result.getCount() > -1) {
                    cursor.setCount(result.getCount());
                }
            }
        }
    }

    /**
     * hashCode uses cursor and query, as equals does.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cursor == null) ? 0 : cursor.hashCode());
        result = prime * result + ((query == null) ? 0 : query.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SearchTask other = (SearchTask) obj;
        // Cursors compare by identity, queries by value.
        return (cursor == other.cursor) && query.equals(other.query);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before delegating so that later background checks and onPostExecute see
        // it.
        taskAlreadyCancelled = true;
        return super.cancel(mayInterruptIfRunning);
    }
}
