/*
 * Runs a barcode scan search off the UI thread. doInBackground forces the filter into scan mode,
 * fetches the service response and builds a map from store id to coupons. It then stamps the
 * scanned code onto the first exact match and rewrites each scan result collection in place, so
 * every item carries itemKEY, coupons, an AF_isHeader flag and, when its result type says so, a
 * hidden price. The rewritten products object is wrapped in a ScanSearchResult, and any exception
 * yields a result with null data instead. onPostExecute publishes the result to the shared service
 * manager and sets the cursor's row count from it.
 */
package com.garnelix.shoppingaio.cursor.task;

import android.util.Log;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.cursor.JSONCursor;
import com.garnelix.shoppingaio.cursor.ScanSearchResult;
import com.garnelix.shoppingaio.provider.Filter;
import com.garnelix.shoppingaio.provider.ScanItemType;
import com.garnelix.shoppingaio.provider.ServiceConstants;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.utils.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchScanTask extends UserTask<Filter, Void, ScanSearchResult> {

  /**
   * Cursor whose URI tags the result and whose count is set once the task finishes.
   */
  private final JSONCursor cursor;
  private String upc;

  public SearchScanTask(JSONCursor cursor, String upc) {
    this.cursor = cursor;
    this.upc = upc;
  }

  public String getUpc() {
    return upc;
  }

  @Override
  protected ScanSearchResult doInBackground(Filter... params) {
    ScanSearchResult result = null;

    // Only the first filter passed is used; the scan flag is set before getQuery is read, so the
    // query comes from a filter in scan mode.
    Filter filter = params[0];
    if (!filter.isScan()) {
      filter.setScan(true);
    }
    try {

      JSONObject response = TheFindServiceManager.INSTANCE.search(filter.getQuery());
      // Coupons are parsed before the products so that each collection pass below can attach them
      // by store id.
      Map<String, JSONArray> coupons = parseCoupons(response);

      JSONObject data = JSONUtils.getObjectByPath(response, ServiceConstants.PRODUCTS_PATH);

      JSONArray exactItems = JSONUtils.getJSONArray(data, ScanItemType.SCAN_ITEMS_EXACT.getName());
      // Only the first exact match gets product_ean, holding the scanned code given to the
      // constructor.
      if (exactItems != null && exactItems.length() > 0) {
        JSONObject exactItem = exactItems.getJSONObject(0);
        exactItem.put("product_ean", this.upc);
      }

      // Exact and nearby lists keep their items at the same positions; relaxed, Google and Bing
      // lists get one header row at index 0, so three relaxed items become four entries.
      performCollectionManipulation(data, coupons, ScanItemType.SCAN_ITEMS_EXACT.getName(), false);
      performCollectionManipulation(data, coupons, ScanItemType.SCAN_ITEMS_NEARBY.getName(), false);
      performCollectionManipulation(data, coupons, ScanItemType.SCAN_ITEMS_RELAXED.getName(), true);
      performCollectionManipulation(data, coupons, ScanItemType.SCAN_ITEMS_GOOGLE.getName(), true);
      performCollectionManipulation(data, coupons, ScanItemType.SCAN_ITEMS_BING.getName(), true);

      result = new ScanSearchResult(cursor.getUri(), data);
    } catch (Exception e) {
      Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
      result = new ScanSearchResult(cursor.getUri(), null);
    }

    return result;
  }

  protected Map<String, JSONArray> parseCoupons(JSONObject response) throws JSONException {
    Map<String, JSONArray> couponsByStores = null;
    if (response != null) {
      couponsByStores = new HashMap<String, JSONArray>();
      JSONObject couponsTag = JSONUtils.getObjectByPath(response, ServiceConstants.COUPONS_PATH_IN_SCAN_RESULTS);
      if (couponsTag != null) {

        Iterator<String> it = couponsTag.keys();
        while (it.hasNext()) {
          String storeId = it.next();
          JSONArray couponsArray = couponsTag.getJSONArray(storeId);
          for (int i = 0; i < couponsArray.length(); i++) {
            JSONObject couponItem = couponsArray.getJSONObject(i);
            // Each coupon's _id is the store id's hash plus its index, so the coupons of one store
            // get consecutive ids.
            couponItem.put("_id", storeId.hashCode() + i);
          }
          // The coupon array is stored by reference, so the _id values put above also appear in
          // the response itself.
          couponsByStores.put(storeId, couponsArray);
        }

      }
    }

    return couponsByStores;
  }

  private static void duplicateFirstItemInArray(JSONObject jsonObject, Map<String, JSONArray> couponsByStores, String collectionName, String upc)
      throws JSONException {
    JSONArray jsonArray = JSONUtils.getJSONArray(jsonObject, collectionName);

    if (jsonArray != null && jsonArray.length() > 0) {
      JSONArray copy = new JSONArray();
      int length = jsonArray.length();
      for (int index = 0; index < length; index++) {
        JSONObject jsonItem = jsonArray.getJSONObject(index);
        if (jsonItem.has("product_ddkey")) {
          jsonItem.put("itemKEY", jsonItem.getString("product_ddkey"));
        }

        try {
          String uniqSiteId = jsonItem.getString("merchant_uniqsiteid");
          JSONArray coupons = couponsByStores.get(uniqSiteId);
          if (coupons != null) {
            jsonItem.put("coupons", coupons);
          }

        } catch (Exception e) {
        }
        if (index == 0) {
          JSONObject jsonCopy = new JSONObject(jsonItem.toString());
          jsonCopy.put("product_ean", upc);
          copy.put(jsonCopy);
        }

        jsonItem.put("AF_isHeader", 0);
        if (isHidePrice(jsonItem))
          hidePrice(jsonItem);
        copy.put(index + 1, jsonItem);
      }

      jsonObject.remove(collectionName);
      jsonObject.put(collectionName, copy);
    }
  }

  private static void performCollectionManipulation(JSONObject jsonObject, Map<String, JSONArray> couponsByStores, String collectionName,
      boolean includeEmptyItemAtBegin) throws JSONException {
    // Missing or empty collections are left as they are.
    JSONArray jsonArray = JSONUtils.getJSONArray(jsonObject, collectionName);

    if (jsonArray != null && jsonArray.length() > 0) {
      JSONArray copy = new JSONArray();

      int step = 0;
      // The header placeholder carries only AF_isHeader set to 1 and shifts every real item up by
      // one through step.
      if (includeEmptyItemAtBegin) {
        JSONObject empty = new JSONObject();
        empty.put("AF_isHeader", 1);
        copy.put(empty);
        step = 1;
      }
      int length = jsonArray.length();
      for (int i = 0; i < length; i++) {
        JSONObject jsonItem = jsonArray.getJSONObject(i);
        if (jsonItem.has("product_ddkey")) {
          jsonItem.put("itemKEY", jsonItem.getString("product_ddkey"));
        }

        // An item without merchant_uniqsiteid throws here and simply gets no coupons.
        try {
          String uniqSiteId = jsonItem.getString("merchant_uniqsiteid");
          JSONArray coupons = couponsByStores.get(uniqSiteId);
          if (coupons != null) {
            jsonItem.put("coupons", coupons);
          }

        } catch (Exception e) {
        }
        jsonItem.put("AF_isHeader", 0);
        if (isHidePrice(jsonItem))
          hidePrice(jsonItem);
        // Items are put at i + step, so with a header item i lands at i + 1 and the array stays
        // dense with no null gaps.
        copy.put(i + step, jsonItem);
      }

      // The rebuilt array replaces the old one under the same name.
      jsonObject.remove(collectionName);
      jsonObject.put(collectionName, copy);
    }
  }

  private static boolean isHidePrice(JSONObject jsonItem) {
    boolean result = false;
    try {
      // A missing result_type throws and is caught, which leaves the price shown.
      result = jsonItem.getString("result_type").contains(Constants.HIDE_PRICE);
    } catch (Exception e) {

    }

    return result;
  }

  private static void hidePrice(JSONObject jsonItem) {
    try {
      // A price of -1 marks it as hidden.
      jsonItem.put("product_price", -1);
    } catch (JSONException e) {
    }
  }

  @Override
  protected void onPostExecute(ScanSearchResult result) {
    TheFindServiceManager.INSTANCE.setScansLastResult(result);
    // The count is the length of the result's data, or 0 when the task produced no result or no
    // data.
    if (result != null && result.getData() != null) {
      this.cursor.setCount(result.getData().length());
    } else {
      this.cursor.setCount(0);
    }
  }
}
