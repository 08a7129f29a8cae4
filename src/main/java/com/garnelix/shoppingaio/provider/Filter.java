/*
 * Holds a product search's settings as entries of the map it extends, and turns them into request
 * query parameters for a chosen page. The constructor seeds default entries that the typed getters
 * rely on. create parses a URI back into a Filter, while getQueryParams, getQueryParamsString and
 * process write one out, so keys read in create must match those written in getQueryParams. Paging
 * is kept as a page index, and every start position is derived from it in steps of PAGE_SIZE.
 */
package com.garnelix.shoppingaio.provider;

import android.location.Location;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class represents various products filters (sorting parameters, price range, stores, location etc.)
 * and builds query parameters or Uri for a particular page of a result set.
 */
public class Filter extends HashMap<String, Object> {
    /**
     * Map keys for the filter's own entries; KEY_MAIN_STORE_ID is also sent and read back as a
     * query parameter name.
     */
    private static final String KEY_MAIN_STORE_ID = "main_store_id";
    private static final String KEY_STORES = "stores";
    private static final String KEY_PRICE_MIN = "price_min";
    private static final String KEY_PRICE_MAX = "price_max";
    private static final String KEY_ITEM_COUNT = "itemCount";
    private static final String KEY_PAGE = "page";
    private static final String KEY_LOCATION = "location";

    private static final String KEY_SORT_ORDER = "sort_order";
    private static final String KEY_IS_SCAN = "isScan";
    private static final String KEY_TERMS = "terms";

    /**
     * Default item count and the step for every position calculation; positions use it even when
     * setItemCount changes the count actually requested.
     */
    public static final int PAGE_SIZE = 30;
    private static final long serialVersionUID = -1272026542624858680L;

    /**
     * Terms are stored first, then the defaults that getPage, isScan, getSortOrder and getStores
     * unbox or dereference without null checks.
     */
    public Filter(String terms) {
        super();
        super.put(KEY_TERMS, terms);
        initializeProperties();
    }

    /**
     * Equality covers terms, price bounds, sort order, scan flag, location and main store id;
     * page, item count and the stores set are not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof Filter)) {
            return false;
        }
        Filter another = (Filter) object;
        if (!this.getTerms().equals(another.getTerms())) {
            return false;
        }

        // Prices match when both are null or both are equal; a null on only one side fails one of
        // the two checks.
        if (getPriceMax() != null && !(getPriceMax().equals(another.getPriceMax())) ||
                another.getPriceMax() != null && !(another.getPriceMax().equals(getPriceMax()))) {
            return false;
        }
        if (getPriceMin() != null && !(getPriceMin().equals(another.getPriceMin())) ||
                another.getPriceMin() != null && !(another.getPriceMin().equals(getPriceMin()))) {
            return false;
        }

        if (!getSortOrder().equals(another.getSortOrder())) {
            return false;
        }

        if (!isScan().equals(another.isScan())) {
            return false;
        }

        // Location is checked both ways like the prices; the main store id is compared only when
        // set on this side, so equals is not symmetric for it.
        if (getLocation() != null && !getLocation().equals(another.getLocation()) ||
                another.getLocation() != null && !another.getLocation().equals(getLocation())) {
            return false;
        }

        String id = getMainStoreId();
        if (id != null && !id.equals(another.getMainStoreId())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the terms, which every equal filter shares; page and item count stay out as in equals.
        return getTerms() == null ? 0 : getTerms().hashCode();
    }

    /**
     * True when both locations are null or equal, and a null another counts as having no location;
     * for example "1,2" against null gives false.
     */
    public boolean compareLocation(Filter another) {
        String thisLocation = getLocation();
        String anotherLocation = null;
        if (another != null) {
            anotherLocation = another.getLocation();
        }
        return (thisLocation == null || thisLocation.equals(anotherLocation)) &&
                (anotherLocation == null || anotherLocation.equals(thisLocation));
    }

    /**
     * The stores set must be mutable because create clears it and adds to it in place.
     */
    private void initializeProperties() {
        super.put(KEY_ITEM_COUNT, PAGE_SIZE);
        super.put(KEY_PAGE, 0);
        super.put(KEY_SORT_ORDER, ServiceConstants.SORT_BY_RELEVANCE);
        super.put(KEY_IS_SCAN, false);
        super.put(KEY_STORES, new HashSet<String>());
    }

    public String getMainStoreId() {
        return (String) super.get(KEY_MAIN_STORE_ID);
    }

    public void setMainStoreId(String id) {
        super.put(KEY_MAIN_STORE_ID, id);
    }

    public void setStores(Set<String> stores) {
        super.put(KEY_STORES, stores);
    }

    public Set<String> getStores() {
        return (Set<String>) super.get(KEY_STORES);
    }

    /**
     * Integer division rounds down to a page boundary: position 45 gives page 1, whose start
     * position is 30.
     */
    public void setStartPosition(int position) {
        setPage(position / Filter.PAGE_SIZE);
    }

    public int getNextPageStartPosition() {
        return getStartPosition() + Filter.PAGE_SIZE;
    }

    /**
     * Page 0 returns 0 instead of a negative start; page 2 gives 30.
     */
    public Integer getPrevPageStartPosition() {
        if (getPage() > 0) {
            return getStartPosition() - Filter.PAGE_SIZE;
        }
        return 0;
    }

    public Integer getStartPosition() {
        return getPage() * Filter.PAGE_SIZE;
    }

    /**
     * Same value as getNextPageStartPosition: page 1 gives 60.
     */
    public Integer getLastPosition() {
        return getStartPosition() + Filter.PAGE_SIZE;
    }

    public String getTerms() {
        return (String) get(KEY_TERMS);
    }

    public void setTerms(String terms) {
        put(KEY_TERMS, terms);
    }

    public Integer getItemCount() {
        return (Integer) get(KEY_ITEM_COUNT);
    }

    public void setItemCount(Integer itemCount) {
        put(KEY_ITEM_COUNT, itemCount);
    }

    public Double getPriceMin() {
        return (Double) get(KEY_PRICE_MIN);
    }

    public void setPriceMin(Double priceMin) {
        put(KEY_PRICE_MIN, priceMin);
    }

    public Double getPriceMax() {
        return (Double) get(KEY_PRICE_MAX);
    }

    public void setPriceMax(Double priceMax) {
        put(KEY_PRICE_MAX, priceMax);
    }

    public Integer getPage() {
        return (Integer) get(KEY_PAGE);
    }

    public void setPage(Integer page) {
        put(KEY_PAGE, page);
    }

    public String getSortOrder() {
        return (String) get(KEY_SORT_ORDER);
    }


    /**
     * Private, so the sort order changes only through the three named setters or create.
     */
    private void setSortOrder(String sortOrder) {
        put(KEY_SORT_ORDER, sortOrder);
    }

    public String getLocation() {
        return (String) get(KEY_LOCATION);
    }

    public void resetLocation() {
        setLocation((String) null);
    }

    /**
     * Stores the string unchanged; create passes the raw URI value here, and a null value keeps
     * location out of later queries because getQueryParams skips it.
     */
    private void setLocation(String location) {
        put(KEY_LOCATION, location);
    }

    /**
     * A null Location is ignored and leaves any earlier location in place.
     */
    public void setLocation(Location location) {
        if (location != null) {
            setLocation(location.getLatitude(), location.getLongitude());
        }
    }

    public void setLocation(GeoPoint location) {
        if (location != null) {
            // GeoPoint holds microdegrees, so dividing by 1E6 gives degrees: 37422006 becomes
            // 37.422006.
            setLocation(location.getLatitudeE6()/1E6, location.getLongitudeE6()/1E6);
        }
    }

    private void setLocation(double latitude, double longitude) {
        // Both coordinates use the pattern 0.000000 and are joined as "latitude,longitude", the
        // form the location parameter takes in queries.
        DecimalFormat decimalFormat = StringUtils.getDecimalFormat("0.000000");
        setLocation(decimalFormat.format(latitude) + "," + decimalFormat.format(longitude));
    }

    public Boolean isScan() {
        return (Boolean) get(KEY_IS_SCAN);
    }

    public void setScan(Boolean scan) {
        put(KEY_IS_SCAN, scan);
    }

    public void setSortOrderByPrice() {
        setSortOrder(ServiceConstants.SORT_BY_PRICE);
    }

    public void setSortOrderByDistance() {
        setSortOrder(ServiceConstants.SORT_BY_DISTANCE);
    }

    public void setSortOrderByRelative() {
        setSortOrder(ServiceConstants.SORT_BY_RELEVANCE);
    }

    public String getQuery() {
        return getQueryParamsString(getPage());
    }

    /**
     * Builds parameters for the page after the current one without changing the stored page.
     */
    public String getQueryNextPage() {
        return getQueryParamsString(getPage() + 1);
    }

    /**
     * On the first page there is no previous page, so null is returned.
     */
    public String getQueryPrevPage() {
        if (getPage() > 0) {
            return getQueryParamsString(getPage() - 1);
        }
        return null;
    }

    /**
     * Reads back the parameters getQueryParams writes; a page or pagesize value that does not
     * parse throws NumberFormatException.
     */
    public static Filter create(final Uri uri) {
        final Filter filter = new Filter(uri.getQueryParameter(ServiceConstants.SEARCH_TERM_KEY));
        filter.setLocation(uri.getQueryParameter(ServiceConstants.LOCATION_KEY));
        String param = uri.getQueryParameter(ServiceConstants.PAGE_KEY);
        if (param != null) {
            filter.setPage(Integer.parseInt(param));
        }
        param = uri.getQueryParameter(ServiceConstants.RESULT_COUNT_KEY);
        if (param != null) {
            filter.setItemCount(Integer.parseInt(param));
        }

        // A URI without sortby, such as a scan's, keeps the default sort order.
        param = uri.getQueryParameter(ServiceConstants.SORT_BY_KEY);
        if (param != null) {
            filter.setSortOrder(param);
        }
        param = uri.getQueryParameter(ServiceConstants.PRICE_KEY);

        decodePrice(param, filter);

        filter.getStores().clear();
        param = uri.getQueryParameter(ServiceConstants.STORES_FILTER_KEY);
        String mainStoreIdParam = uri.getQueryParameter(KEY_MAIN_STORE_ID);
        // With the main_store_id parameter present, the whole store value becomes the main store
        // id; otherwise it is split on commas, so "a,b" adds a and b to the stores set.
        if (param != null) {
            if (mainStoreIdParam == null) {
                filter.getStores().addAll(Arrays.asList(param.split(",")));
            } else {
                filter.setMainStoreId(param);
            }
        }
        // Scan mode is found by searching the whole URI text for the scan key, not by reading its
        // value.
        filter.setScan(uri.toString().indexOf(ServiceConstants.SCAN_KEY) != -1);
        return filter;
    }

    /**
     * Only a value that splits into exactly two parts is applied: "10.00-50.00" sets min 10.0 and
     * max 50.0, while "10" leaves both prices unset. A part that is not a number makes parseDouble
     * throw.
     */
    protected static void decodePrice(String price, Filter filter) {
        if (price != null) {
            final String[] prices = price.split(ServiceConstants.PRICE_FILTER_SERAPATOR);
            if (prices.length == 2) {
                filter.setPriceMin(Double.parseDouble(prices[0]));
                filter.setPriceMax(Double.parseDouble(prices[1]));
            }
        }
    }

    /**
     * Returns null when neither bound is set; a missing bound is replaced by its default, so min 5
     * with no max gives "5.00-10000000" under the 0.00 pattern.
     */
    protected String encodePrice() {
        String parameterValue = null;
        if (getPriceMin() != null || getPriceMax() != null) {
            final DecimalFormat decimalFormat = StringUtils.getDecimalFormat("0.00");
            if (getPriceMin() != null) {
                parameterValue = decimalFormat.format(getPriceMin());
            } else {
                parameterValue = ServiceConstants.PRICE_MIN_DEFAULT;
            }
            parameterValue += ServiceConstants.PRICE_FILTER_SERAPATOR;
            if (getPriceMax() != null) {
                parameterValue += decimalFormat.format(getPriceMax());
            } else {
                parameterValue += ServiceConstants.PRICE_MAX_DEFAULT;
            }
        }
        return parameterValue;
    }

    public String getQueryParamsString(int pageNumber) {
        return TheFindServiceManager.buildQueryFromMap(getQueryParams(pageNumber));
    }

    /**
     * Fixed API parameters are always sent. In scan mode the scan flag replaces page, page size,
     * sort order and price, while location, stores and session id are added in either mode.
     */
    public Map<String, Object> getQueryParams(int pageNumber) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put(ServiceConstants.SEARCH_TERM_KEY, getTerms());
        map.put(ServiceConstants.API_CHILDREN_KEY, ServiceConstants.API_CHILDREN_VALUE);
        map.put(ServiceConstants.API_KEY, ServiceConstants.API_VALUE);
        map.put(ServiceConstants.API_VERSION_KEY, ServiceConstants.API_VERSION_VALUE);
        map.put(ServiceConstants.PERSONALIZED_KEY, ServiceConstants.PERSONALIZED_VALUE);
        map.put(ServiceConstants.APP_FILTER_VERSION_KEY, ServiceConstants.APP_FILTER_VERSION_VALUE);
        if (isScan()) {
            map.put(ServiceConstants.SCAN_KEY, ServiceConstants.SCAN_VALUE);
        } else {
            map.put(ServiceConstants.PAGE_KEY, String.valueOf(pageNumber));
            map.put(ServiceConstants.RESULT_COUNT_KEY, String.valueOf(getItemCount()));
            map.put(ServiceConstants.SORT_BY_KEY, getSortOrder());
            final String priceFilter = encodePrice();
            if (priceFilter != null) {
                map.put(ServiceConstants.PRICE_KEY, priceFilter);
            }
        }
        final String location = getLocation();
        if (location != null) {
            map.put(ServiceConstants.LOCATION_KEY, location);
        }
        // A main store id wins over the stores set and is marked with main_store_id=true, the flag
        // create checks to tell the two apart.
        String id = getMainStoreId();
        if (id != null) {
            map.put(ServiceConstants.STORES_FILTER_KEY, id);
            map.put(KEY_MAIN_STORE_ID, true);
        } else if (getStores().size() > 0) {
            // Joins the stores with commas and no trailing separator, in the set's iteration
            // order.
            StringBuilder stringBuilder = new StringBuilder();
            Set<String> stores = getStores();
            Iterator<String> it = stores.iterator();
            while (it.hasNext()) {
                stringBuilder.append(it.next());
                if (it.hasNext()) {
                    stringBuilder.append(",");
                }
            }
            map.put(ServiceConstants.STORES_FILTER_KEY, stringBuilder.toString());
        }

        // The session id comes from the shared Settings instance and is left out while none is
        // set.
        String sessionId = Settings.getInstance().getSessionId();
        if (sessionId != null) {
            map.put(ServiceConstants.SESSION_ID_KEY, sessionId);
        }
        return map;
    }

    /**
     * Adds Filter parameters to particular Uri
     */
    public Uri process(final Uri uri) {
        return process(uri.buildUpon(), getPage());
    }

    /**
     * Each entry is appended through toString, so Boolean true becomes "true"; entry order follows
     * the HashMap and is not fixed.
     */
    private Uri process(Uri.Builder builder, int page) {
        final Map<String, Object> map = getQueryParams(page);
        for (String key : map.keySet()) {
            final Object value = map.get(key);
            builder.appendQueryParameter(key, value.toString());
        }
        return builder.build();
    }
}
