/*
 * Runs the search tab, which has three sub-tabs: web results, results near a location, and results
 * from the user's saved stores. Each sub-tab is backed by its own lazily opened content-provider
 * cursor, and the nearby sub-tab can flip between a product list and a map of stores. setData
 * turns a search string, Filter or refine wrapper into the current Filter and, when the query or
 * nearby location changes, closes every cursor and reselects the current sub-tab. selectSearchView
 * saves the outgoing sub-tab's scroll position, opens or reuses the incoming sub-tab's cursor, and
 * calls updateUIState to set buttons, messages and the map and to restore scrolling. Cursors fill
 * asynchronously: startSearch shows progress while a cursor is null or has a negative count, and
 * DataSetObserver callbacks end it. Location changes from GPS, the center button or map panning go
 * through setCurrentLocation, which drops the nearby cursor and reselects the sub-tab.
 */
package com.garnelix.shoppingaio.views.tabs.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.adapters.ListViewAdapter;
import com.garnelix.shoppingaio.adapters.ProductsListViewAdapter;
import com.garnelix.shoppingaio.cursor.JSONCursor;
import com.garnelix.shoppingaio.cursor.SearchData;
import com.garnelix.shoppingaio.cursor.myfinds.MyFindsCacheListener;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.provider.Filter;
import com.garnelix.shoppingaio.provider.ListType;
import com.garnelix.shoppingaio.provider.TheFind;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.utils.GeoCodingHelper;
import com.garnelix.shoppingaio.views.DefaultViewHolder;
import com.garnelix.shoppingaio.views.ProductItemClickListener;
import com.garnelix.shoppingaio.views.map.CustomMapView;
import com.garnelix.shoppingaio.views.map.LocationItemizedOverlay;
import com.garnelix.shoppingaio.views.map.StoreItem;
import com.garnelix.shoppingaio.views.map.StoreItemizedOverlay;
import com.garnelix.shoppingaio.views.map.TheFindMyLocationOverlay;
import com.garnelix.shoppingaio.widgets.ToggleViewFlipper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root holder for the search tab; it handles its own button clicks and is told by the map when the
 * user pans (onMapCenterChanged).
 */
public class SearchViewHolder extends DefaultViewHolder implements View.OnClickListener, CustomMapView.IMapPositionListener{
	
	private static final String TAG = SearchViewHolder.class.getSimpleName();
	
	/**
	 * Projection shared by the web, nearby and my-stores product queries; the map's store query in
	 * updateMapOverlays uses its own column list.
	 */
	private static final String[] COLUMNS = {
		"_id",
		"merchant_buyurl",
		"product_ddkey",
		"product_title",
		"product_price",
		"product_issale",
		"merchant_uniqsiteid",
		"merchant_name",
		"product_image",
		"product_description",
		"product_freeshipping",
		"product_shipping",
		"store_streetaddr",
		"store_city",
		"store_state",
		"store_zip",
		"store_phone",
		"store_lat",
		"store_lon"
	};

	/**
	 * Scroll state of the list for one sub-tab: adapter index of the first visible row and the
	 * pixel offset of that row's top, replayed through setSelectionFromTop in updateUIState.
	 */
	private class ListPosition {
		Integer index;
		Integer top;
		
		public ListPosition(Integer index, Integer top) {
			this.index = index;
			this.top = top;
		}
	}
	
	/**
	 * Bound to one sub-tab id, so a cursor that finishes loading after the user switched away does
	 * not end the progress bar or redraw the state of another sub-tab.
	 */
	private class CursorObserver extends DataSetObserver {
		
		private final int cursorViewId;
		
		public CursorObserver(int viewId) {
			cursorViewId = viewId;
		}
		
		@Override
		public void onChanged() {
			// Acts only while its sub-tab is current and an adapter is attached that does not
			// report a negative count; startSearch likewise treats a negative count as a search
			// still running.
			if ((curViewId == cursorViewId) &&
					(searchList.getAdapter() != null) && 
					(searchList.getAdapter().getCount() > -1)) {
				stopSearch();
				updateUIState();
			}
		}
	}

	/**
	 * Set in initialize; the MainActivity type is needed to build the inner DataWrapper used for
	 * refine.
	 */
	private MainActivity ctx;
	private View searchView;
	private SearchTabsView searchTabs;
	private Button refineBtn;
	private Button listBtn;
	private ImageButton centerBtn;
	private TextView emptyView;
	private View warnView;
	private ToggleViewFlipper searchFlipper;
	private ListView searchList;
	private CustomMapView mapView;
	private ProgressBar progress;
	private TextView resultsFor;

	/**
	 * One cursor per sub-tab, kept open across tab switches so that going back reuses loaded
	 * results; each is set to null when closed, which is what makes the use*Cursor methods query
	 * again.
	 */
	private Cursor webSearchCursor;
	private Cursor byStoresCursor;
	private StoreItemizedOverlay storeItemizedOverlay;
	private LocationItemizedOverlay myLocationOverlay;

	/**
	 * Created in initializeMap and shared by every nearby product cursor, as mByStoresObserver is
	 * by every my-stores product cursor.
	 */
	private CursorObserver mNearbyCursorObserver;
	private CursorObserver mByStoresObserver = new CursorObserver(SearchTabsView.SEARCH_FROM_MY_STORES_VIEW);
	/**
	 * True while results are pending; it hides the empty message in updateUIState and makes
	 * setCurrentLocation restart the nearby search even before a nearby cursor exists.
	 */
	boolean searchStarted = false;
	
	/**
	 * The sub-tab on screen; every observer and most UI branches compare against it, so it must be
	 * changed before the use*Cursor call in selectSearchView.
	 */
	private int curViewId = SearchTabsView.SEARCH_WEB_VIEW;
	
	/**
	 * Center for nearby searches; while null the nearby sub-tab shows progress without querying
	 * until a location arrives through setCurrentLocation.
	 */
	private Location currentCenterLocation;
	/**
	 * Copy of the current filter with the nearby location applied, built in useNearbyCursor and
	 * reused for the map's store query; cleared in closeNearByCursor, and compared in setData to
	 * detect a changed refine location.
	 */
	private Filter nearbyFilter;

	/**
	 * Keyed by sub-tab id; resetLastPositions and each close*Cursor method keep all three keys
	 * present, because updateUIState dereferences the lookup without a null check.
	 */
	private Map<Integer, ListPosition> lastPositions = new HashMap<Integer, ListPosition>();

	/**
	 * Products for the nearby list, and separately the stores drawn on the map for the same
	 * location.
	 */
	private Cursor nearbyCursor;
	private Cursor mapStoresCursor;

	/**
	 * Remembers whether the user left the nearby sub-tab in map mode, so selectSearchView can flip
	 * back to the map on return; updateUIState, changeSearchView and onPostExecute each declare a
	 * local of the same name that hides this field.
	 */
	private boolean isMapShow=false;

	public SearchViewHolder(Handler handler) {
		super(handler);
	}

	@Override
	public boolean isRoot() {
		return true;
	}
	
	@Override
	public View getView() {
		return searchView;
	}

	@Override
	public void initialize(Activity ctx) {
		this.ctx = (MainActivity)ctx;

		searchView = LayoutInflater.from(ctx).inflate(R.layout.search_tab, null);
		searchTabs = (SearchTabsView)searchView.findViewById(R.id.search_tabs);
		emptyView = (TextView)searchView.findViewById(R.id.empty);
		
		// Fills lastPositions before any sub-tab can be selected.
		resetLastPositions();

		// The tab strip reports a tap as SELECT_TAB_BY_ID with the chosen sub-tab id boxed in
		// msg.obj.
		searchTabs.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int id = msg.what;
				switch (id) {
				case SearchTabsView.SELECT_TAB_BY_ID:
					int selection = (Integer)msg.obj;
					selectSearchView(selection);
					break;
				}
			}
		});
		
		searchView.findViewById(R.id.back_button).setOnClickListener(this);
		refineBtn = (Button)searchView.findViewById(R.id.refine_btn);
		refineBtn.setOnClickListener(this);
		
		listBtn = (Button)searchView.findViewById(R.id.list_nearby_btn);
		listBtn.setOnClickListener(this);
		centerBtn = (ImageButton)searchView.findViewById(R.id.center_my_location_btn);
		centerBtn.setOnClickListener(this);
		
		// Needs ctx and searchView already assigned, as the location overlay is built with ctx.
		initializeMap();
		
		final View parentCenterBtn = (View)centerBtn.getParent();
		// Posted so it runs after layout, when getHitRect returns real bounds; the hit area grows
		// by 5 px on each side, so a 40x40 button becomes tappable over 50x50.
		parentCenterBtn.post(new Runnable() {
			
			@Override
			public void run() {
				Rect r = new Rect();
				centerBtn.getHitRect(r);
				r.top-=5;
				r.bottom+=5;
				r.left-=5;
				r.right+=5;
				parentCenterBtn.setTouchDelegate(new TouchDelegate(r, centerBtn));
			}
		});
		
		searchView.findViewById(R.id.goto_settings_btn).setOnClickListener(this);
		
		warnView = searchView.findViewById(R.id.warn_view);
		// Returning true consumes every touch, so taps on the warning panel never reach the list
		// or map beneath it.
		warnView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		searchFlipper = (ToggleViewFlipper)searchView.findViewById(R.id.search_flipper);
		
		searchList = (ListView)searchView.findViewById(R.id.list);
		searchList.setOnItemClickListener(new ProductItemClickListener(this.ctx));

		progress = (ProgressBar)searchView.findViewById(R.id.progress);
		
		resultsFor = (TextView)searchView.findViewById(R.id.results_for_text);
		
		TextView warnField = (TextView)searchView.findViewById(R.id.instore_warn_msg);
		// The message string embeds an image tag; only the source "add_store_btn.png" maps to a
		// drawable, which gets bounds set to its intrinsic size, and any other source yields null.
		warnField.setText(Html.fromHtml(ctx.getResources().getString(R.string.instore_warn_msg),
				new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {
						Drawable d;
						if (source.equals("add_store_btn.png")) {
							d = SearchViewHolder.this.ctx.getResources().getDrawable(R.drawable.add_store_btn);
							d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						} else {
							d = null;
						}
						return d;
					}
				}, null));
		
		//refresh InStore tab data when my saved stores modified
		TheFindServiceManager.INSTANCE.getMyFinds().addCacheListener(new MyFindsCacheListener(ListType.SAVED_STORES) {
			
			// Work is moved to the UI thread because it touches views; the stores cursor is closed
			// first so useMyStoresCursor finds it null and queries again against the edited store
			// list.
			@Override
			public void onChange() {
				ctx.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						closeStoresCursor();
						updateUIState();
						if (curViewId == SearchTabsView.SEARCH_FROM_MY_STORES_VIEW) {
							useMyStoresCursor();
						}
					}
				});
			}
		});
	}

	/**
	 * Puts a (0, 0) position for each of the three sub-tabs, replacing any saved scroll state.
	 */
	private void resetLastPositions() {
		lastPositions.clear();
		lastPositions.put(SearchTabsView.SEARCH_FROM_MY_STORES_VIEW, new ListPosition(0, 0));
		lastPositions.put(SearchTabsView.SEARCH_NEARBY_VIEW, new ListPosition(0, 0));
		lastPositions.put(SearchTabsView.SEARCH_WEB_VIEW, new ListPosition(0, 0));
	}
	
	@Override
	public int getViewId() {
		// The same id is passed to RefineDataWrapper in onClick.
		return 3;
	}

	private void initializeMap() {
		mapView = (CustomMapView) searchView.findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		// Zoom 13 is also reapplied each time the location overlay reports a new fix.
		mapView.getController().setZoom(13);
		mapView.setEnabled(true);
		mapView.addListener(this);
		final MapController mapController = mapView.getController();
		myLocationOverlay = new LocationItemizedOverlay(ctx, mapView);
		// Each GPS fix recenters the map and reruns the nearby search through setCurrentLocation.
		myLocationOverlay.addMyLocationListener(new LocationItemizedOverlay.MyLocationListener() {
			
			@Override
			public void locationChanged(GeoPoint location) {
				setCurrentLocation(location);
				mapView.getController().setZoom(13);
			}
		});
		mapView.getOverlays().add(myLocationOverlay);
		

		// The zoom buttons are pulled out of the ZoomButtonsController's own container and added
		// to the map view with these layout rules and a 100 px left margin.
		RelativeLayout.LayoutParams zoomControlsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		zoomControlsLayoutParams.addRule(RelativeLayout.RIGHT_OF);
		zoomControlsLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT);
		zoomControlsLayoutParams.leftMargin = 100;
		zoomControlsLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		ZoomButtonsController zoomController = mapView.getZoomButtonsController();
		View zoomControls = zoomController.getZoomControls();
		zoomController.getContainer().removeView(zoomControls);
		mapView.addView(zoomControls, zoomControlsLayoutParams);

		// Since the buttons were re-parented, presses are forwarded to the map controller here.
		zoomController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
			
			@Override
			public void onZoom(boolean zoomIn) {
				if (zoomIn) {
					mapController.zoomIn();
				} else {
					mapController.zoomOut();
				}
			}
			
			@Override
			public void onVisibilityChanged(boolean visible) {
			}
		});
		mNearbyCursorObserver = new CursorObserver(SearchTabsView.SEARCH_NEARBY_VIEW);
	}

	@Override
	public void show() {
		// Refine stays disabled on the my-stores sub-tab while logged out; updateUIState applies
		// the same rule.
		if (!Settings.getInstance().isLoggedIn() &&
			(curViewId == SearchTabsView.SEARCH_FROM_MY_STORES_VIEW)) {
			refineBtn.setEnabled(false);
		}
	}

	@Override
	public void setData(Object data) {
		searchList.setSelectionFromTop(0, 0);
		boolean needReset = false;
		Filter filter = null;
		if (data instanceof String) {
			filter = new Filter((String)data);
			resetLastPositions();
		} else if (data instanceof Filter) {
			filter = (Filter)data;
		} else if (data instanceof RefineDataWrapper){
			RefineDataWrapper refineDataWrapper = (RefineDataWrapper)data;
			filter = refineDataWrapper.getFilter();
			// For a nearby refine, a location differing from the last nearby filter's (or no
			// nearby filter yet) forces a reset and recenters on the saved location; the wrapper
			// filter's location is then reset before being stored.
			if (refineDataWrapper.isNearby()) {
				if ((nearbyFilter == null) ||
						(!nearbyFilter.getLocation().equals(refineDataWrapper.getFilter().getLocation()))) {
					needReset = true;
					setCurrentLocation(Settings.getInstance().getGeopoint());
				}
				filter.resetLocation();
			}
		} else
			throw new UnsupportedOperationException();
		
		//a change of the data also requires a reset
		Object oldData = this.data;
		super.setData(filter);
		// Data counts as changed when it is not equal to the previous value; if the previous value
		// was null (first call, or after the back button), equals returns false, so the reset
		// always runs.
		needReset = needReset || !(this.data.equals(oldData));
		if (needReset) {
			resetLastPositions();
			// Closing every cursor before reselecting makes the current sub-tab query again with
			// the new filter.
			closeAllCursors();
			selectSearchView(curViewId);
		}
	}

	private void selectSearchView(int viewId) {
		// The first child is the first visible row; its top is negative when partly scrolled off,
		// and together with the first visible position it records the outgoing sub-tab's scroll.
		View v = searchList.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		int index = searchList.getFirstVisiblePosition();
		lastPositions.put(curViewId, new ListPosition(index, top));
		
		int lastViewId = curViewId;
		curViewId = viewId;
		
		
		
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		if (viewId==SearchTabsView.SEARCH_NEARBY_VIEW){
			 // For the nearby tab with GPS off, the GPS settings dialog is shown and the switch
			 // stops at this point: curViewId and the tab strip go back to the tab that was shown.
			 if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && viewId==SearchTabsView.SEARCH_NEARBY_VIEW){
				 if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && viewId==SearchTabsView.SEARCH_NEARBY_VIEW){
					 AlertDialog.Builder b = new AlertDialog.Builder(ctx);
					 b.setTitle(R.string.enable_gps_title);
					 b.setMessage(R.string.enable_gps_message);
					 b.setPositiveButton(R.string.enable_gps_btn, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the system location-source settings screen; the tab switch has
							// already been cancelled below.
							Intent myIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
							ctx.startActivity(myIntent);			        
						}
					});
					 b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					 b.create().show();		
					 curViewId = lastViewId;
					 searchTabs.selectTab(curViewId);
					 return;
				 }
			 }else{
				 // With GPS on, the overlay is asked for a fix, which arrives later through the
				 // MyLocationListener set in initializeMap.
				 myLocationOverlay.calculateLocation();
			 }
		}		
		
		searchTabs.selectTab(curViewId);
		
		// Only the nearby sub-tab has a map, so leaving it while the map shows flips back to the
		// list, and returning to it flips to the map if map mode was the user's last choice.
		if ((viewId != SearchTabsView.SEARCH_NEARBY_VIEW) && searchFlipper.getCurrentView().equals(mapView)) {
			changeSearchView();
		}else if ((viewId==SearchTabsView.SEARCH_NEARBY_VIEW) && (!searchFlipper.getCurrentView().equals(mapView)) && isMapShow){
			changeSearchView();
		}
		switch (viewId) {
		case SearchTabsView.SEARCH_WEB_VIEW:
			useWebCursor();
			break;
		case SearchTabsView.SEARCH_NEARBY_VIEW:
			useNearbyCursor(currentCenterLocation);
			break;
		case SearchTabsView.SEARCH_FROM_MY_STORES_VIEW:
			useMyStoresCursor();
			break;
		}
		updateUIState();
	}

	/**
	 * Derives every visible control state from curViewId, the adapter's row count, the filter, the
	 * progress bar and login state, then restores the sub-tab's scroll position.
	 */
	private synchronized void updateUIState() {
		boolean isMapShow = isShowingMap();
		
		ListAdapter adapter = searchList.getAdapter();
		boolean hasData = (adapter != null) && (adapter.getCount() > 0);
		Filter f = (Filter)data;
		// A price bound alone is enough to keep refine available with no results, so the user can
		// loosen it.
		boolean hasFiltered = (f != null) && (f.getPriceMin()!=null || f.getPriceMax()!=null);
		String terms = (f != null) ? f.getTerms() : "";
		
		listBtn.setVisibility((curViewId == SearchTabsView.SEARCH_NEARBY_VIEW) ? View.VISIBLE : View.GONE);
		centerBtn.setVisibility((curViewId == SearchTabsView.SEARCH_NEARBY_VIEW) ? View.VISIBLE : View.GONE);
		
		// Refine needs either results or a price filter, and never while the progress bar shows.
		refineBtn.setEnabled((hasData || hasFiltered) && (progress.getVisibility() != View.VISIBLE));
		// The default rule shows the empty message only with no rows and no search pending; the
		// my-stores branch below replaces it.
		emptyView.setVisibility((!hasData && !searchStarted) ? View.VISIBLE : View.GONE);
		if (curViewId == SearchTabsView.SEARCH_FROM_MY_STORES_VIEW) {
			emptyView.setText(String.format(ctx.getString(R.string.no_results_found_mystores), terms));
		} else if (curViewId == SearchTabsView.SEARCH_NEARBY_VIEW) {
			String emptyMessage = null;
			// Nearby empty message: GPS still pending shows a waiting text, a failed fix shows an
			// error and enables refine so a location can be entered, otherwise a no-results text
			// naming the terms and saved location.
			TheFindMyLocationOverlay gpsLocationOverlay = myLocationOverlay.getGPSLocationOverlay();
			if (gpsLocationOverlay != null) {
				if (gpsLocationOverlay.isPending()) {
					emptyMessage = ctx.getString(R.string.nearbyLocationPendingMsg);
				} else if (!gpsLocationOverlay.isSuccess()) {
					emptyMessage = ctx.getString(R.string.nearbyLocationErrorMsg);
					refineBtn.setEnabled(true);
				}
			}
			if (emptyMessage == null) {
				emptyMessage = String.format(ctx.getString(R.string.no_results_found_nearby), terms, Settings.getInstance().getLocation());
			}
			emptyView.setText(emptyMessage);
		} else if (curViewId == SearchTabsView.SEARCH_WEB_VIEW) {
			emptyView.setText(String.format(ctx.getString(R.string.no_results_found), terms));
		}
		
		if (curViewId == SearchTabsView.SEARCH_FROM_MY_STORES_VIEW) {
			boolean loggedIn = (Settings.getInstance().isLoggedIn());
			boolean hasStores = false;
			try {
				// Failure to read saved stores is treated as having none.
				List<JSONObject> stores = TheFindServiceManager.INSTANCE.getMyFinds().get(ListType.SAVED_STORES);
				hasStores = (stores != null) && (stores.size() > 0);
			} catch (Exception e) {
				hasStores=false;
			}
			// Example: logged in, zero saved stores, no rows, not loading gives warning visible,
			// get-started hidden, empty message hidden, refine disabled; logged out always shows
			// the warning with get-started.
			warnView.findViewById(R.id.get_started).setVisibility(!loggedIn ? View.VISIBLE : View.GONE);
			warnView.setVisibility((loggedIn && (hasData || hasStores || progress.getVisibility() == View.VISIBLE)) ? View.GONE : View.VISIBLE);
			emptyView.setVisibility((!hasData && loggedIn && hasStores && progress.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
			if (!loggedIn || !hasStores) {
				refineBtn.setEnabled(false);
			}
		} else {
			warnView.setVisibility(View.GONE);
		}
		
		if (curViewId == SearchTabsView.SEARCH_NEARBY_VIEW) {
			listBtn.setEnabled(hasData);
			// In map mode, the map is hidden whenever the empty message shows; otherwise store
			// overlays are refreshed once loading has ended.
			if (isMapShow){
				if (emptyView.getVisibility() == View.VISIBLE) {
					mapView.setVisibility(View.GONE);
				} else {
					mapView.setVisibility(View.VISIBLE);
					if (!searchStarted) {
						updateMapOverlays();
					}
				}
			}
		}
		
		updateResultsForText();
		
		ListPosition position = lastPositions.get(curViewId);
		// Relies on lastPositions holding an entry for every sub-tab id.
		searchList.setSelectionFromTop(position.index, position.top);
	}

	
	@Override
	public void onClick(View v) {
		Message msg;
		switch(v.getId()){
		case R.id.back_button:
			// Leaving mid-search drops all cursors and clears data, so the next setData is seen as
			// changed and reloads.
			if (searchStarted) {
				stopSearch();
				closeAllCursors();
				data = null;
			}
			msg = handler.obtainMessage(300, 2);
			handler.sendMessage(msg);
			break;
		case R.id.list_nearby_btn:
			changeSearchView();
			// Records the new mode in the field for later returns to the nearby sub-tab.
			isMapShow = isShowingMap();
			break;
		case R.id.refine_btn:
			// The data message is sent before the navigation message; a Handler delivers messages
			// sent to it in order.
			RefineDataWrapper refineDataWrapper = new RefineDataWrapper(3, (Filter)data, (curViewId == SearchTabsView.SEARCH_NEARBY_VIEW));
			MainActivity.DataWrapper dataWrapper = ctx.new DataWrapper(11, refineDataWrapper);
			Message msgData = handler.obtainMessage(302, dataWrapper);
			handler.sendMessage(msgData);
			msg = handler.obtainMessage(300, 11);
			handler.sendMessage(msg);
			break;
		case R.id.center_my_location_btn:
			// Prefers the saved location's point, then the GPS overlay's last fix; with neither,
			// nothing happens.
			if (Settings.getInstance().getLocation() != null) {
				setCurrentLocation(Settings.getInstance().getGeopoint());
			} else if (myLocationOverlay.getGPSLocationOverlay() != null) {
				setCurrentLocation(myLocationOverlay.getGPSLocationOverlay().getMyLocation());
			}
			break;
		case R.id.goto_settings_btn:
			msg = handler.obtainMessage(300, 12);
			handler.sendMessage(msg);
			break;
		}
	}

	/**
	 * Flips between list and map; the button label names the other mode. A missing or closed
	 * nearby cursor is queried again; in map mode with no store cursor, stores are queried;
	 * otherwise the list is rebound to the nearby cursor, and progress ends if its count is known
	 * (zero or more).
	 */
	private void changeSearchView() {		
		searchFlipper.toggleViews();
		mapView.clearSelectedStoreItem();
		boolean isMapShow = isShowingMap();
		listBtn.setText(isMapShow ? R.string.list : R.string.map);
		updateResultsForText();
		if ((nearbyCursor == null) || nearbyCursor.isClosed()) {
			useNearbyCursor(currentCenterLocation);
		} else {
			if (isMapShow && (mapStoresCursor == null)) {
				updateMapOverlays();
			} else {
				changeCursor(nearbyCursor);
				if (nearbyCursor.getCount() >= 0){
					stopSearch();
				}else{
					startSearch(nearbyCursor);
				}
			}
		}
	}

	/**
	 * Rebuilds the store markers when the map's store cursor changes, only while the map is
	 * showing; a count of zero or more means loaded, so old markers are cleared first.
	 */
	private DataSetObserver mNearbyStoresDatasetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (isShowingMap()){
				if (mapStoresCursor.getCount() >= 0){
					clearMapOverlays();
				}
				if (mapStoresCursor.getCount() > 0) {
					List<StoreItem> storeItemsList = new ArrayList<StoreItem>();
					try {
					        if ( mapStoresCursor.moveToFirst())
						    do {
						      	double lat = mapStoresCursor.getDouble(mapStoresCursor.getColumnIndex("store_lat"));
						      	double lon = mapStoresCursor.getDouble(mapStoresCursor.getColumnIndex("store_lon"));
						      	// GeoPoint takes integer microdegrees, e.g. latitude 37.5 becomes
						      	// 37500000.
						      	GeoPoint geopoint = new GeoPoint((int)(lat*1E6), (int)(lon*1E6));
						      	// Each row's raw JSON comes from the JSONCursor column;
						      	// merchant_uniqsiteid becomes the store item's id. A JSON error
						      	// ends the loop and keeps the items built so far.
						      	String storeDataString = mapStoresCursor.getString(JSONCursor.JSON_OBJECT_COLUMN);
						      	if (storeDataString != null) {
						      		JSONObject storeData = new JSONObject(storeDataString);
						      		String storeid = storeData.getString("merchant_uniqsiteid");
						      		StoreItem storeItem = new StoreItem(geopoint, storeData, storeid);
						      		storeItemsList.add(storeItem);
						      	}
						    }while (mapStoresCursor.moveToNext()); 
						
					} catch (JSONException e) {
					}	

					// Replaces the previous overlay and keeps the selected store only if it is
					// still among the new items.
					if (storeItemsList.size() > 0) {
						// show the store view
						if(storeItemizedOverlay != null) {
							mapView.getOverlays().remove(storeItemizedOverlay);
						}
						storeItemizedOverlay = new StoreItemizedOverlay(ctx, mapView, storeItemsList, handler, nearbyFilter);
						mapView.getOverlays().add(storeItemizedOverlay);
						if (!storeItemsList.contains(mapView.getSelectedStoreItem())) {
							mapView.clearSelectedStoreItem();
						}
						if (isShowingMap()) {
							stopSearch();
						}
					} else {
						mapView.clearSelectedStoreItem();
					}
					mapView.invalidate();
				}
			}
		}
	};

	/**
	 * Only runs on the nearby map with a nearby filter. The previous store cursor is closed, and
	 * the current map center is written into nearbyFilter itself before building the stores URI.
	 */
	private void updateMapOverlays() {
		if ((nearbyFilter != null) && isShowingMap()) {
			closeCursor(mapStoresCursor);
			mapStoresCursor = null;
			if (currentCenterLocation != null) {
				nearbyFilter.setLocation(currentCenterLocation);
			}
			Uri storesUri = nearbyFilter.process(TheFind.Search.Store.CONTENT_URI);
			String STORE_COLUMNS[] = new String[] {
					"store_zip", "store_city", "store_state", "store_streetaddr",
					"merchant_uniqsiteid", "store_lat", "store_lon", "store_bizname",
					"store_phone", "merchant_siteid"
			};
			mapStoresCursor = ctx.getContentResolver().query(storesUri, STORE_COLUMNS, null, null, null);
			mapStoresCursor.registerDataSetObserver(mNearbyStoresDatasetObserver);
			ctx.startManagingCursor(mapStoresCursor);
			mapStoresCursor.moveToFirst();
			// The observer fires only on later changes, so it is called directly when the count is
			// already known.
			if (mapStoresCursor.getCount() >= 0){
				mNearbyStoresDatasetObserver.onChanged();
			}
		}
	}
	
	

	private void changeCursor(Cursor cur) {
		// A new adapter is built on each call; tapping an element inside a row scrolls that row to
		// 1 px from the top, and distances are shown only on the nearby sub-tab.
		ProductsListViewAdapter adapter = new ProductsListViewAdapter(ctx, handler, cur);
		adapter.addOnItemElementClickListener(new ListViewAdapter.OnItemElementClickListener() {
			
			@Override
			public void onClick(View view, int itemIndex) {
				searchList.setSelectionFromTop(itemIndex, 1);
			}
		});
		adapter.setShowDistance(curViewId == SearchTabsView.SEARCH_NEARBY_VIEW);
		searchList.setAdapter(adapter);
	}

	/**
	 * Stops activity management before closing so the activity no longer handles this cursor;
	 * exceptions are ignored.
	 */
	private void closeCursor(Cursor cursor) {
		try {
			if (cursor != null) {
				ctx.stopManagingCursor(cursor);
				cursor.close();
			}
		} catch(Exception ex) {
		}
	}

	/**
	 * Also detaches the adapter so the list no longer reads from closed cursors.
	 */
	private void closeAllCursors() {
		closeWebCursor();
		closeNearByCursor();
		closeStoresCursor();
		resetLastPositions();
		if (searchList != null) {
			searchList.setAdapter(null);
		}
	}

	/**
	 * Also clears the my-stores search cache and that sub-tab's scroll position.
	 */
	private void closeStoresCursor() {
		closeCursor(byStoresCursor);
		byStoresCursor = null;
		SearchData.INSTANCE.resetFromMyStoresCache();
		lastPositions.put(SearchTabsView.SEARCH_FROM_MY_STORES_VIEW, new ListPosition(0, 0));
	}

	private void closeWebCursor() {
		closeCursor(webSearchCursor);
		webSearchCursor = null;
		lastPositions.put(SearchTabsView.SEARCH_WEB_VIEW, new ListPosition(0, 0));
	}

	/**
	 * Also drops nearbyFilter, so updateMapOverlays does nothing until a new nearby query, and
	 * closes the map's store cursor.
	 */
	private void closeNearByCursor() {
		closeCursor(nearbyCursor);
		SearchData.INSTANCE.resetNearbyCache();
		nearbyCursor = null;
		nearbyFilter = null;
		closeCursor(mapStoresCursor);
		mapStoresCursor = null;
		lastPositions.put(SearchTabsView.SEARCH_NEARBY_VIEW, new ListPosition(0, 0));
	}

	private void useWebCursor() {
		// Called before the query: a null cursor shows progress, an existing one shows progress
		// only if its count is negative.
		startSearch(webSearchCursor);
		if (webSearchCursor == null) {
			Filter filter = (Filter)data;
			Uri uri = filter.process(TheFind.Search.Product.CONTENT_URI);
			webSearchCursor = ctx.getContentResolver().query(uri, COLUMNS, null, null, null);
			webSearchCursor.registerDataSetObserver(new CursorObserver(SearchTabsView.SEARCH_WEB_VIEW));
			ctx.startManagingCursor(webSearchCursor);
			webSearchCursor.moveToFirst();
		}
		changeCursor(webSearchCursor);
	}

	/**
	 * Without a location or cursor, the list is cleared and progress shown until
	 * setCurrentLocation supplies one; with a location, the existing cursor is reused or a new
	 * query runs on a copy of the filter with that location, and currentCenterLocation is updated
	 * only on a new query.
	 */
	private void useNearbyCursor(Location newLocation) {
		if ((newLocation == null) && (nearbyCursor == null)) {
			searchList.setAdapter(null);
			startSearch(null);
		}
		if (newLocation != null) {
			startSearch(nearbyCursor);
			if (nearbyCursor == null) {
				searchStarted = true;
				Filter filter = (Filter)data;
				nearbyFilter = (Filter) filter.clone();
				nearbyFilter.setLocation(newLocation);
				final Uri uri = nearbyFilter.process(TheFind.Search.Product.CONTENT_URI);
				nearbyCursor = ctx.getContentResolver().query(uri, COLUMNS, null, null, null);
				nearbyCursor.registerDataSetObserver(mNearbyCursorObserver);
				ctx.startManagingCursor(nearbyCursor);
				nearbyCursor.moveToFirst();
				currentCenterLocation = newLocation;
			}
			if (isShowingMap()) {
				updateMapOverlays();
			}
			changeCursor(nearbyCursor);
		}
	}

	/**
	 * Loads in two stages: the saved stores' ids are read, then products are queried restricted to
	 * those ids. A closed cursor is treated as absent.
	 */
	private void useMyStoresCursor() {
		if ((byStoresCursor != null) && (byStoresCursor.isClosed())) {
			byStoresCursor = null;
		}
		startSearch(byStoresCursor);
		if (byStoresCursor == null) {
			final Filter filter = (Filter)data;
			final Filter byStoresFilter = (Filter) filter.clone();
			final String[] storeColumns = new String[] {"_id", "merchant_uniqsiteid"};
			final Cursor storesCursor = ctx.getContentResolver().query(TheFind.MyFinds.Store.CONTENT_URI, storeColumns, null, null, null);
			final DataSetObserver observer = new DataSetObserver() {
				@Override
				public void onChanged() {
					final Set<String> stores = new HashSet<String>();
					if (storesCursor.moveToFirst()) {
						do {
							String storeId = storesCursor.getString(storesCursor.getColumnIndex("merchant_uniqsiteid"));
							stores.add(storeId);
						} while (storesCursor.moveToNext());
					}
					// The id cursor is closed once read; with no ids, the adapter is bound to
					// whatever byStoresCursor holds and the observer is called to end progress and
					// show the warning.
					closeCursor(storesCursor);
					if (!stores.isEmpty()) {
						if (byStoresCursor != null) {
							closeStoresCursor();
						}
						byStoresFilter.setStores(stores);
						Uri uri = byStoresFilter.process(TheFind.Search.Product.CONTENT_URI);
						byStoresCursor = ctx.getContentResolver().query(uri, COLUMNS, null, null, null);
						byStoresCursor.registerDataSetObserver(mByStoresObserver);
						ctx.startManagingCursor(byStoresCursor);
						changeCursor(byStoresCursor);
						if (byStoresCursor.getCount() >= 0){
							mByStoresObserver.onChanged();
						}
					} else {
						changeCursor(byStoresCursor);
						mByStoresObserver.onChanged();
					}
				}
			};
			storesCursor.registerDataSetObserver(observer);
			ctx.startManagingCursor(storesCursor);
			// The observer fires only on later changes, so it is run directly when the stores are
			// already loaded.
			if (storesCursor.getCount() >= 0){
				observer.onChanged();
			}
		} else {
			changeCursor(byStoresCursor);
			stopSearch();
		}
	}

	private void startSearch(Cursor cursor) {
		// A null cursor or negative count means loading: count -1 hides the results and shows
		// progress, while count 0 shows the (empty) results.
		searchStarted = (cursor == null) || (cursor.getCount() < 0);
		refineBtn.setEnabled(!searchStarted);
		listBtn.setEnabled(!searchStarted);
		searchFlipper.setVisibility(searchStarted ? View.GONE : View.VISIBLE);
		progress.setVisibility(searchStarted ? View.VISIBLE : View.GONE);
	}

	private void stopSearch() {
		searchFlipper.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		searchStarted = false;
	}
	
	/**
	 * Reverse-geocodes the nearby center off the UI thread, then sets the results header; does
	 * nothing without a filter.
	 */
	private void updateResultsForText() {
		if (data == null)
			return;
		final AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				String location = null;
				if (curViewId == SearchTabsView.SEARCH_NEARBY_VIEW) {
					if (currentCenterLocation != null) {
						GeoPoint point = GeoCodingHelper.convert(currentCenterLocation);
						location = GeoCodingHelper.getAdressFromLocation(point, TheFindServiceManager.createHttpClient());
						String savedLocation = Settings.getInstance().getLocation();
						// An empty geocoding result falls back to the first comma-separated part
						// of the saved location, e.g. "Springfield, IL" gives "Springfield".
						if (location.equals("") && (savedLocation != null)) {
							String []locationStrings = savedLocation.split(",");
							if (locationStrings.length > 0) {
								location = locationStrings[0];
							}
						}
					} else {
						location = Settings.getInstance().getLocation();
					}
				}
				return location;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// curViewId is read again here, after the background work.
				boolean isMapShow = isShowingMap();
				String text = "";
				if (curViewId == SearchTabsView.SEARCH_NEARBY_VIEW) {
					String location = result;
					if (isMapShow) {
						if (mapStoresCursor != null) {
							int count = mapStoresCursor.getCount();
							// On the map, a blank or "null" location gives a count-only text, and
							// a negative count gives no text.
							if (TextUtils.isEmpty(location) || "null".equals(location) || (count < 0)) {
								text = (count >= 0)
										? MessageFormat.format(ctx.getString(R.string.results_stores_no_location), count)
										: "";
							} else {
								text = MessageFormat.format(ctx.getString(R.string.results_stores), count, location);
							}
						} else {
							text = "";
						}
					} else {
						if (location != null) {
							text = MessageFormat.format(ctx.getString(R.string.results_near), location);
						} else {
							text = MessageFormat.format(ctx.getString(R.string.results_for), ((Filter)data).getTerms());
						}
					}
				} else if (curViewId == SearchTabsView.SEARCH_FROM_MY_STORES_VIEW) {
					try {
						List<JSONObject> stores = TheFindServiceManager.INSTANCE.getMyFinds().get(ListType.SAVED_STORES);
						// The my-stores header appears only when saved stores exist, and only
						// while logged in.
						if ((stores != null) && stores.size() > 0) {
							text = MessageFormat.format(ctx.getString(R.string.results_for), ((Filter)data).getTerms());
						}
					} catch (Exception e) {
						text="";
					}
				} else {
					text = MessageFormat.format(ctx.getString(R.string.results_for), ((Filter)data).getTerms());
				}
				if (curViewId != SearchTabsView.SEARCH_FROM_MY_STORES_VIEW) {
					resultsFor.setVisibility(View.VISIBLE);
				} else {
					resultsFor.setVisibility((Settings.getInstance().isLoggedIn() ) ? View.VISIBLE : View.GONE);
				}
				resultsFor.setText(text);
			}
		};
		task.execute();
	}

	@Override
	public void onMapCenterChanged() {
		GeoPoint mapCenter = mapView.getMapCenter();
		
		Location centerLocation = GeoCodingHelper.convert(mapCenter);
		// Starting above 10000 m makes the first pan with no center always count; later pans
		// restart the search only past 10 km, e.g. a 3 km pan is ignored and a 12 km pan searches
		// again.
		float dist = 10001f;
		if (currentCenterLocation != null) {
			dist = currentCenterLocation.distanceTo(centerLocation);
		}
		if(dist > 10000) {
			setCurrentLocation(mapCenter);
		} 
	}

	@Override
	public void onPause() {
		if (myLocationOverlay != null) {
			myLocationOverlay.setEnabled(false);
		}
	}
	
	/**
	 * Runs on the UI thread because it moves the map and reloads lists. A point restarts the
	 * nearby search if a nearby cursor exists or a search is pending, otherwise it only sets the
	 * center for the next selection; null clears the center and nearby results.
	 */
	private void setCurrentLocation(final GeoPoint point) {
		ctx.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (point != null) {
					final Location newLocation = new Location("");
					// GeoPoint stores microdegrees, so 37500000 becomes 37.5 degrees.
					newLocation.setLatitude(point.getLatitudeE6()/1E6);
					newLocation.setLongitude(point.getLongitudeE6()/1E6);
					currentCenterLocation = newLocation;
					mapView.getController().animateTo(point);
					if ((nearbyCursor != null) || searchStarted) {
						closeNearByCursor();
						selectSearchView(curViewId);
					}
				} else {
					currentCenterLocation = null;
					closeNearByCursor();
					stopSearch();
					updateUIState();
				}
			}
		});
	}
	
	@Override
	public void setLoggedIn(boolean loggedIn) {
		super.setLoggedIn(loggedIn);
		if (myLocationOverlay != null) {
			myLocationOverlay.setEnabled(true);
		}
		closeStoresCursor();
		SearchData.INSTANCE.resetFromMyStoresCache();
		if ((curViewId == SearchTabsView.SEARCH_FROM_MY_STORES_VIEW) && (!loggedIn)) {
			resultsFor.setVisibility(View.GONE);
		}
		if (data != null)
			selectSearchView(curViewId);
	}
	
	@Override
	public boolean hasOwnProgress() {
		return !isShowingMap();
	}
	
	protected void clearMapOverlays() {
		if (storeItemizedOverlay != null) {
			mapView.getOverlays().remove(storeItemizedOverlay);
			storeItemizedOverlay = null;
		}
	}
	
	/**
	 * The flipper may still hold the map after leaving the nearby sub-tab, so the sub-tab is
	 * checked too.
	 */
	public boolean isShowingMap() {
		return (curViewId == SearchTabsView.SEARCH_NEARBY_VIEW) && (searchFlipper.getCurrentView() == mapView);
	}
}
