/*
 * Shows the results for a scanned product code. setData starts a query for the exact item, and
 * when that cursor first reports data the observer fills the item header, hands a recent-scan
 * record to the host handler and opens the web and nearby result cursors. A tab handler swaps
 * which of three adapters the single list shows. The my-stores tab is rebuilt by filtering the
 * exact item's JSON data against the saved stores. The fields filter, upc, exactData and the
 * cursors hold the state these paths share, and initialize must run before setData, because
 * launchSearch uses the views and adapters it creates.
 */
package com.garnelix.shoppingaio.views.tabs.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.adapters.ScanListViewAdapter;
import com.garnelix.shoppingaio.cursor.JSONCursor;
import com.garnelix.shoppingaio.cursor.myfinds.MyFindsCacheListener;
import com.garnelix.shoppingaio.data.RecentScanData;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.provider.Filter;
import com.garnelix.shoppingaio.provider.ListType;
import com.garnelix.shoppingaio.provider.TheFind;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.utils.GeoCodingHelper;
import com.garnelix.shoppingaio.utils.LauncherUtil;
import com.garnelix.shoppingaio.views.DefaultViewHolder;
import com.garnelix.shoppingaio.views.tabs.search.SearchTabsView;
import com.garnelix.shoppingaio.widgets.AsyncDrawable;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanViewHolder extends DefaultViewHolder implements View.OnClickListener
{
    /**
     * True between startSearch and stopSearch; while it is set, updateEmptyMessage keeps the empty
     * text hidden even when the adapter has zero rows.
     */
    private boolean searchStarted = false;

    private MainActivity ctx;
    private SearchTabsView searchTabView;
    /**
     * Tab id last delivered through tabsHandler; updateEmptyMessage and the saved-stores listener
     * read it to decide what to show or rebuild.
     */
    private int currentTab;
    private ListView list;
    private View results_container;
    private ImageView itemIcon;
    private TextView empty;
    private TextView itemTitle;
    private TextView itemUPC;
    private ProgressBar progress;
    private ScanListViewAdapter nearbyResultsAdapter;
    private ScanListViewAdapter fromMyStoresResultsAdapter;
    private ScanListViewAdapter webScanResultsAdapter;
    private View scanView;
    /**
     * Exact, relaxed, Googlebase and Bing result cursors merged in that order, so the web tab
     * shows them as one sequence.
     */
    private MergeCursor webScanResultsCursor;
    private Cursor fromMyStoresResultsCursor;
    private Cursor nearbyResultsCursor;
    /**
     * Saved-stores cursor of the latest my-stores build, kept so that the next build can close it.
     */
    private Cursor storesCursor;
    /**
     * First cursor of a search; only its first row and its JSON data are read, then it is closed.
     */
    private Cursor exactCursor;
    /**
     * JSON array taken from the exact cursor's JSON_DATA column, or null when that column is empty
     * or fails to parse; the my-stores tab is built from it.
     */
    private JSONArray exactData;
    /**
     * Filter of the search in progress or last finished; launchSearch compares new requests
     * against it, and every result URI is built from it.
     */
    private Filter filter;
    /**
     * Code of the current search, kept for a new search on a location change and for the
     * no-results message.
     */
    private String upc;
    /**
     * Created lazily and reused; only its message changes from one search to the next.
     */
    private AlertDialog noResultsAlert;

    /**
     * Projection passed to every scan query and to ScansFromMyStoresCursor; the local stores
     * projection in createFromMyStoresCursor shadows it only inside that method.
     */
    private static final String[] columns = new String[] { "_id", // index 0
            "_type", // index 1
            "product_ddkey", // index 2
            "product_title", // index 3
            "product_price", // index 4
            "merchant_buyurl", // index 5
            "product_issale", // index 6
            "product_description", // index 7
            "product_ean", // index 8
            "merchant_name", // index 9
            "merchant_uniqsiteid", // index 10
            "product_image", // index 11
            "AF_isHeader", // index 12
            "result_type" }; // index 13

    /**
     * Receives tab selections from the SearchTabsView. msg.obj must be an Integer tab id, or the
     * cast throws; an unknown id still updates currentTab but leaves the list unchanged.
     */
    private Handler tabsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            currentTab = (Integer) msg.obj;
            switch (currentTab)
            {
                case SearchTabsView.SEARCH_WEB_VIEW:
                    showWebResults();
                    break;
                case SearchTabsView.SEARCH_NEARBY_VIEW:
                    showNearbyResults();
                    break;
                case SearchTabsView.SEARCH_FROM_MY_STORES_VIEW:
                    showFromMyStoresResults();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Views and adapters are not created here; initialize does that.
     */
    public ScanViewHolder(Handler handler)
    {
        super(handler);
    }

    @Override
    public boolean isRoot()
    {
        return true;
    }

    /**
     * Rebuilds the my-stores list from the current exact data each time the tab is chosen, so
     * changes to saved stores show up; with no exact data it only swaps in the adapter as it
     * stands.
     */
    protected void showFromMyStoresResults()
    {
        createFromMyStoresCursor(exactData);
        changeCursor(fromMyStoresResultsAdapter);
    }

    protected void showNearbyResults()
    {
        changeCursor(nearbyResultsAdapter);
    }

    protected void showWebResults()
    {
        changeCursor(webScanResultsAdapter);
    }

    /**
     * Swaps the adapter shown by the one list, then refreshes the empty message, which depends on
     * the new adapter's count.
     */
    protected void changeCursor(ListAdapter adapter)
    {
        list.setAdapter(adapter);
        updateEmptyMessage();
    }

    /**
     * Shows either the empty text or the list, never both. For example, a web adapter with 0 rows
     * after stopSearch makes the empty text visible and hides the list, while the same 0 rows with
     * searchStarted still true keep the empty text hidden.
     */
    private void updateEmptyMessage()
    {
        boolean isEmpty = list.getAdapter().getCount() == 0 && !searchStarted;
        // the nearby tab cannot show anything without a location
        if(currentTab == SearchTabsView.SEARCH_NEARBY_VIEW && filter != null && filter.getLocation() == null)
            isEmpty = true;
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the empty text and the results and shows the progress bar; the observer treats a
     * visible progress bar as a search still waiting for its first data.
     */
    protected void startSearch()
    {
        empty.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        results_container.setVisibility(View.GONE);
        searchStarted = true;
    }

    /**
     * Undoes startSearch; searchStarted is cleared before updateEmptyMessage so that a result with
     * zero rows can show the empty text.
     */
    protected void stopSearch()
    {
        searchStarted = false;
        progress.setVisibility(View.GONE);
        results_container.setVisibility(View.VISIBLE);
        updateEmptyMessage();
    }

    @Override
    public View getView()
    {
        return scanView;
    }

    @Override
    public void initialize(Activity ctx)
    {
        // The cast requires the host activity to be a MainActivity; the item click handler and the
        // DataWrapper messages rely on it.
        this.ctx = (MainActivity) ctx;
        this.scanView = LayoutInflater.from(ctx).inflate(R.layout.scan_tab, null);
        scanView.findViewById(R.id.back_button).setOnClickListener(this);
        scanView.findViewById(R.id.scan_button).setOnClickListener(this);
        this.progress = (ProgressBar) scanView.findViewById(R.id.scan_progress);
        this.results_container = scanView.findViewById(R.id.scan_results_container);
        this.searchTabView = (SearchTabsView) scanView.findViewById(R.id.scan_tabs);
        this.searchTabView.setHandler(tabsHandler);
        // The web tab is selected first, matching the web adapter that is set on the list further
        // down.
        this.searchTabView.selectTab(SearchTabsView.SEARCH_WEB_VIEW);
        // Results stay hidden until a search finishes.
        results_container.setVisibility(View.GONE);
        this.empty = (TextView) scanView.findViewById(R.id.empty);
        // The header views are looked up inside the results container.
        this.itemIcon = (ImageView) results_container.findViewById(R.id.item_image);
        this.itemTitle = (TextView) results_container.findViewById(R.id.item_title);
        this.itemUPC = (TextView) results_container.findViewById(R.id.item_upc);

        this.list = (ListView) scanView.findViewById(R.id.list);
        final MainActivity ma = this.ctx;
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // The row's view type picks the action; other types do nothing.
                    ScanListViewAdapter adapter = (ScanListViewAdapter) parent.getAdapter();
                    final int type = adapter.getItemViewType(position);
                    Cursor cursor = adapter.getCursor();
                    switch (type)
                    {
                        case TheFind.Search.Scan.TYPE_GOOGLE:
                        case TheFind.Search.Scan.TYPE_BING:
                        case TheFind.Search.Scan.TYPE_AD:
                        {
                            // Web and ad rows open the buy URL of the current row in a browser,
                            // started in a new task.
                            int idx = cursor.getColumnIndex("merchant_buyurl");
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cursor
                                    .getString(idx)));
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ma.startActivity(browserIntent);
                            break;
                        }
                        case TheFind.Search.Scan.TYPE_NEARBY:
                        case TheFind.Search.Scan.TYPE_EXACT_ITEM:
                        case TheFind.Search.Scan.TYPE_SIMILAR:
                        {
                            // Item rows carry the whole product as JSON. A positive price sends
                            // the item to the host handler as message 302, and message 300 with
                            // argument 8 follows 100 ms later, so it arrives after the item. A
                            // price of 0 or less opens the merchant URL instead; for example, 12.5
                            // goes to the host and 0.0 opens the browser.
                            String itemString = cursor.getString(JSONCursor.JSON_OBJECT_COLUMN);
                            JSONObject item = new JSONObject(itemString);
                            // A missing or non-numeric price throws JSONException, which the catch
                            // below swallows, so the click then does nothing.
                            Double price = item.getDouble("product_price");
                            if (price > 0.0)
                            {
                                MainActivity.UIHandler handler = ma.getHandler();
                                Message msg = handler.obtainMessage(302,
                                        ma.new DataWrapper(8, item));
                                handler.sendMessage(msg);
                                msg = handler.obtainMessage(300, 8);
                                handler.sendMessageDelayed(msg, 100L);
                            }
                            else
                            {
                                String url = item.getString("merchant_buyurl");
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // Started from the activity without the new-task flag used for the
                                // web rows.
                                ScanViewHolder.this.ctx.startActivity(i);
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (JSONException e)
                {
                }
            }
        });
        // Three adapters share the one list; each starts without a cursor and gets the host
        // handler.
        webScanResultsAdapter = new ScanListViewAdapter(ctx, null);
        webScanResultsAdapter.setHandler(handler);
        nearbyResultsAdapter = new ScanListViewAdapter(ctx, null);
        nearbyResultsAdapter.setHandler(handler);
        fromMyStoresResultsAdapter = new ScanListViewAdapter(ctx, null);
        fromMyStoresResultsAdapter.setHandler(handler);
        list.setAdapter(webScanResultsAdapter);
        // When the saved-stores cache changes, the my-stores list is rebuilt, but only while that
        // tab is selected; the work is posted to the UI thread because it touches views and
        // adapters.
        TheFindServiceManager.INSTANCE.getMyFinds().addCacheListener(
                new MyFindsCacheListener(ListType.SAVED_STORES)
                {
                    @Override
                    public void onChange()
                    {
                        ctx.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (currentTab == SearchTabsView.SEARCH_FROM_MY_STORES_VIEW)
                                    createFromMyStoresCursor(exactData);
                            }
                        });
                    }
                });
        // Subscribed under this holder's view id.
        Settings.getInstance().addGeoLocationSubscriber(getViewId(),
                new Settings.IGeoPointLocationChanged()
                {

                    @Override
                    public void onChanged(GeoCodingHelper.GeoPointData data, String requestId)
                    {
                        // The stored UPC is searched again with the new location; launchSearch
                        // runs nothing when the location is the one already searched.
                        String upcToSearch = upc;
                        if (upcToSearch != null)
                            launchSearch(upcToSearch, data.geopoint);
                    }

                    // A failed location lookup leaves the current results as they are.
                    @Override
                    public void onFailed()
                    {
                    }
                });
    }

    @Override
    public void show()
    {
    }

    @Override
    public void onClick(View v)
    {
        // Back sends message 300 with argument 4 to the host handler, and scan starts the scanner
        // through LauncherUtil.
        switch (v.getId())
        {
            case R.id.back_button:
            {
                Message msg = handler.obtainMessage(300, 4);
                handler.sendMessage(msg);
                break;
            }
            case R.id.scan_button:
                LauncherUtil.launchScan(ctx);
                break;
            default:
                break;
        }

    }

    /**
     * data must be the scanned code as a String; the search uses the location Settings holds at
     * that moment.
     */
    @Override
    public void setData(Object data)
    {
        super.setData(data);
        launchSearch((String) data, Settings.getInstance().getGeopoint());
    }

    /**
     * Fixed id, also used as the key of the location subscription.
     */
    @Override
    public int getViewId()
    {
        return 6;
    }

    /**
     * Runs a new search only when the code or the location differs from the current filter, so a
     * repeated setData or location event with the same values leaves the results alone. It
     * detaches the previous cursors from their adapters, clears the service's last scan result,
     * shows progress and queries the exact URI; the observer finishes the rest once data arrives.
     */
    private void launchSearch(String upc, GeoPoint geoPoint)
    {

        Filter newfilter = new Filter(upc);
        newfilter.setScan(true);
        newfilter.setLocation(geoPoint);
        if (!newfilter.equals(filter) || !newfilter.compareLocation(filter))
        {
            this.upc = upc;
            filter = newfilter;
            Log.w(getClass().getSimpleName(), "upc: " + upc);
            // The merged cursor is released from activity management before it is closed, so that
            // the activity no longer handles it; errors while closing are ignored.
            if (webScanResultsCursor != null)
            {
                try
                {
                    ctx.stopManagingCursor(webScanResultsCursor);
                    webScanResultsCursor.close();
                }
                catch (Exception e)
                {
                }
                webScanResultsCursor = null;
                webScanResultsAdapter.changeCursor(null);
            }
            if (nearbyResultsCursor != null)
            {
                ctx.stopManagingCursor(nearbyResultsCursor);
                nearbyResultsCursor.close();
                nearbyResultsCursor = null;
                nearbyResultsAdapter.changeCursor(null);
            }
            if (fromMyStoresResultsCursor != null)
            {
                // This cursor was never passed to startManagingCursor, so it is only closed.
                fromMyStoresResultsCursor.close();
                fromMyStoresResultsCursor = null;
                fromMyStoresResultsAdapter.changeCursor(null);
            }
            startSearch();
            TheFindServiceManager.INSTANCE.setScansLastResult(null);
            Uri queryUri = filter.process(TheFind.Search.Scan.Exact.CONTENT_URI);
            exactCursor = ctx.getContentResolver().query(queryUri, columns, null, null, null);
            // The observer finishes the search when this cursor reports a change.
            exactCursor.registerDataSetObserver(observer);
            exactCursor.getCount();
            // Scrolls back to the top for the new results.
            list.setSelection(0);
        }
    }

    /**
     * Finishes a search on the UI thread. The progress-bar check makes it act once per search: it
     * hides the bar first, so later notifications are ignored until startSearch shows the bar
     * again.
     */
    private DataSetObserver observer = new DataSetObserver()
    {
        public void onChanged()
        {
            ctx.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (progress.getVisibility() != View.GONE)
                    {
                        progress.setVisibility(View.GONE);
                        // Only the first row is read; it describes the scanned item.
                        exactCursor.moveToFirst();
                        String imgUrl = exactCursor.getString(exactCursor
                                .getColumnIndex("product_image"));
                        String itemTitleStr = exactCursor.getString(exactCursor
                                .getColumnIndex("product_title"));
                        String itemUPCStr = exactCursor.getString(exactCursor
                                .getColumnIndex("product_ean"));

                        if (handler != null)
                        {
                            // product_ddkey may be missing or unreadable; id then stays null and
                            // the recent-scan record is still sent.
                            Long id = null;
                            try
                            {
                                id = exactCursor.getLong(exactCursor
                                        .getColumnIndex("product_ddkey"));
                            }
                            catch (Exception e)
                            {
                            }
                            RecentScanData scanData = new RecentScanData(id, itemUPCStr,
                                    imgUrl, itemTitleStr, System.currentTimeMillis());
                            // The record is sent only when the item has a code.
                            if (scanData.upc != null)
                            {
                                MainActivity.DataWrapper dataWrapper = ctx.new DataWrapper(
                                        4, scanData);
                                Message msgData = handler.obtainMessage(
                                        302, dataWrapper);
                                handler.sendMessage(msgData);
                            }
                        }

                        // An AsyncDrawable is created once and then reused for later scans.
                        if (!(itemIcon.getDrawable() instanceof AsyncDrawable))
                            itemIcon.setImageDrawable(new AsyncDrawable(itemIcon.getContext()));

                        AsyncDrawable drawable = (AsyncDrawable) itemIcon.getDrawable();

                        // A null image URL shows the placeholder instead of loading an image.
                        if (imgUrl != null)
                        {
                            drawable.loadImage(imgUrl, Constants.THUMBNAIL_HEIGHT, Constants.THUMBNAIL_WIDTH);
                        }
                        else
                        {
                            itemIcon.setImageResource(R.drawable.no_photo);
                        }
                        itemTitle.setText(itemTitleStr);
                        itemUPC.setText(itemUPCStr);
                        // exactData is reset first, so a missing or malformed JSON_DATA leaves the
                        // my-stores tab empty rather than holding the previous item's data.
                        exactData = null;
                        try
                        {
                            String s = exactCursor.getString(JSONCursor.JSON_DATA);
                            if (!TextUtils.isEmpty(s))
                            {
                                exactData = new JSONArray(s);
                            }
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                        // Closed once its values are copied; the merged web results below run
                        // their own exact query.
                        exactCursor.close();
                        ContentResolver resolver = ctx.getContentResolver();
                        // Four queries with the same filter; the MergeCursor lists their rows in
                        // this order.
                        Cursor[] cursors = new Cursor[] {
                                resolver.query(filter.process(TheFind.Search.Scan.Exact.CONTENT_URI),
                                        columns, null, null, null),
                                resolver.query(filter.process(TheFind.Search.Scan.Relaxed.CONTENT_URI),
                                        columns, null, null, null),
                                resolver.query(filter.process(TheFind.Search.Scan.Googlebase.CONTENT_URI),
                                        columns, null, null, null),
                                resolver.query(filter.process(TheFind.Search.Scan.Bing.CONTENT_URI),
                                        columns, null, null, null)
                        };
                        webScanResultsCursor = new MergeCursor(cursors);
                        // Managed cursors follow the activity's lifecycle; launchSearch stops
                        // managing them before it closes them.
                        ctx.startManagingCursor(webScanResultsCursor);
                        nearbyResultsCursor = resolver.query(
                                filter.process(TheFind.Search.Scan.Nearby.CONTENT_URI), columns,
                                null, null, null);
                        ctx.startManagingCursor(nearbyResultsCursor);
                        webScanResultsAdapter.changeCursor(webScanResultsCursor);
                        nearbyResultsAdapter.changeCursor(nearbyResultsCursor);

                        // An empty web list shows the alert instead of calling stopSearch, so
                        // searchStarted stays set and the results container stays hidden; the
                        // nearby count is not checked.
                        if (webScanResultsAdapter.getCount() == 0)
                        {
                            if (noResultsAlert == null)
                            {
                                createNoResultsAlert();
                            }
                            // The code is formatted into the pattern of the string resource.
                            String msg = MessageFormat.format(
                                    ctx.getString(R.string.no_results_found_details), upc);
                            noResultsAlert.setMessage(msg);
                            noResultsAlert.show();
                        }
                        else
                            stopSearch();
                    }
                }
            });
        }
    };

    /**
     * Builds the dialog once. It cannot be cancelled by the back key or a touch outside, so one of
     * its two buttons must close it: Search sends message 324 to the host handler, and Cancel
     * dismisses it.
     */
    private void createNoResultsAlert()
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx);
        dlgBuilder.setTitle(R.string.no_results_found_title)
                .setCancelable(false)
                .setPositiveButton(R.string.search, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Message msg = handler.obtainMessage(324);
                        handler.sendMessage(msg);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        noResultsAlert.dismiss();
                    }
                });

        noResultsAlert = dlgBuilder.create();
    }

    /**
     * Keeps only those offers of the exact item whose merchant is in the saved-stores list. With
     * null exactData nothing changes. Otherwise it closes the previous stores cursor, queries the
     * saved stores and rebuilds the list in an observer that runs at once and again whenever the
     * stores cursor changes.
     */
    private void createFromMyStoresCursor(final JSONArray exactData)
    {
        if (exactData != null)
        {
            startSearch();
            final String[] columns = new String[] { "_id", "merchant_uniqsiteid" };
            // The previous visit's stores cursor is closed, so that it no longer refills the list.
            if (this.storesCursor != null)
            {
                ctx.stopManagingCursor(this.storesCursor);
                this.storesCursor.close();
            }
            final Cursor storesCursor = ctx.getContentResolver().query(TheFind.MyFinds.Store.CONTENT_URI,
                    columns, null, null, null);
            this.storesCursor = storesCursor;
            DataSetObserver observer = new DataSetObserver()
            {
                public void onChanged()
                {
                    // The set is rebuilt on every run, so removed stores drop out.
                    Set<String> stores = new HashSet<String>();
                    if (storesCursor.moveToFirst())
                    {
                        do
                        {
                            String storeId = storesCursor.getString(storesCursor
                                    .getColumnIndex("merchant_uniqsiteid"));
                            stores.add(storeId);
                        }
                        while (storesCursor.moveToNext());
                    }

                    try
                    {
                        JSONArray filteredData = new JSONArray();
                        // Example: stores {"s1","s3"} and offers from s1, s2 and s3 keep the first
                        // and third offers in their order. An offer whose merchant id is stored as
                        // a number does not equal any String in the set and is dropped.
                        for (int idx = 0; idx < exactData.length(); idx++)
                        {
                            JSONObject exactObject = exactData.getJSONObject(idx);
                            Object productStoreId = exactObject.opt("merchant_uniqsiteid");
                            if (stores.contains(productStoreId))
                            {
                                filteredData.put(exactObject);
                            }
                        }
                        // A new in-memory cursor is built on each run and replaces the one in the
                        // adapter.
                        fromMyStoresResultsCursor = new ScansFromMyStoresCursor(filteredData);
                        fromMyStoresResultsAdapter.changeCursor(fromMyStoresResultsCursor);
                    }
                    catch (JSONException e)
                    {
                        // ignore
                    }
                    // stopSearch runs even when parsing fails, so the progress bar does not stay
                    // up here.
                    stopSearch();
                }
            };

            storesCursor.registerDataSetObserver(observer);
            ctx.startManagingCursor(storesCursor);
            // The check passes for any row count, zero included, so the list is built without
            // waiting for a change notification.
            if (storesCursor.getCount() >= 0)
                observer.onChanged();
        }
    }

    @Override
    public boolean hasOwnProgress()
    {
        return true;
    }

    /**
     * In-memory cursor over the filtered offers; data and count come straight from the array, so
     * loadData has nothing to fetch.
     */
    private class ScansFromMyStoresCursor extends JSONCursor
    {
        public ScansFromMyStoresCursor(JSONArray data)
        {
            super(TheFind.Search.Scan.FromMyStores.CONTENT_URI, columns);
            this.data = data;
            this.count = data.length();
        }

        @Override
        protected void loadData(int oldPosition, int newPosition)
        {
            // do nothing
        }
    }
}
