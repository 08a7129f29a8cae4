/*
 * Shows one store's details (name, address and phone from a JSON object) above a list of that
 * store's products, which are queried from a content provider. setData takes either a DataMap
 * holding a filter and the store JSON, or a RefineDataWrapper holding only a new filter. It
 * reloads the list only when the filter or the store id has changed. A reload shows the progress
 * bar and runs a new query, and a DataSetObserver on the cursor swaps the list back in on the UI
 * thread. initialize must run before setData and show, because both use the views it inflates;
 * show also needs the filter and store data set by setData.
 */
package com.garnelix.shoppingaio.views.tabs.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.adapters.ProductsListViewAdapter;
import com.garnelix.shoppingaio.cursor.SearchData;
import com.garnelix.shoppingaio.provider.Filter;
import com.garnelix.shoppingaio.provider.TheFind;
import com.garnelix.shoppingaio.utils.DataMap;
import com.garnelix.shoppingaio.views.DefaultViewHolder;
import com.garnelix.shoppingaio.views.ItemDetailsViewHolder;
import com.garnelix.shoppingaio.views.ProductItemClickListener;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailViewHolder extends DefaultViewHolder implements View.OnClickListener{

	private Filter filter;
	private JSONObject dataObject;
	private ListView productList;
	private View view;
	private Cursor cursor;
	private ProgressBar progress;
	private Button refineButton;
	private MainActivity ctx;
	
	private String phoneString;
	
	/**
	 * Projection passed to every product query in loadProductList; the adapter's rows are bound
	 * from these columns.
	 */
	private static final String[] COLUMNS = 
		new String[]{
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
		    "product_shipping"
	};
		
	
	public StoreDetailViewHolder(Handler handler) {
		super(handler);
	}
	
	@Override
	public int getViewId() {
		// The refine button passes this id in its RefineDataWrapper, which tells the refine view
		// which view it came from.
		return 10;
	}
	
	@Override
	public void initialize(Activity ctx) {
		// The cast means this holder only works inside MainActivity; any other Activity throws
		// ClassCastException here.
		this.ctx = (MainActivity) ctx;
		
		view = LayoutInflater.from(ctx).inflate(R.layout.store_detailes, null);
		
		view.findViewById(R.id.back_button).setOnClickListener(this);
		view.findViewById(R.id.make_a_call).setOnClickListener(this);
		refineButton = (Button) view.findViewById(R.id.refine_btn);
		refineButton.setOnClickListener(this);
		Button directionButton = (Button) view.findViewById(R.id.store_details_directions);
		directionButton.setOnClickListener(this);
		productList = (ListView) view.findViewById(R.id.store_details_product_list);
		productList.setOnItemClickListener(new ProductItemClickListener(this.ctx));
		progress = (ProgressBar) view.findViewById(R.id.progress);
	}

	@Override
	public boolean hasOwnProgress() {
		return true;
	}
	
	@Override
	public View getView() {
		return view;
	}
	
	
	
	/**
	 * The refine button stays disabled until searchObserver sees data and the list has at least
	 * one row.
	 */
	private void startLoading() {
		// start loading
		productList.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		refineButton.setEnabled(false);
	}

	
	/**
	 * Reload order: show the progress bar, release the old cursor from activity management, set
	 * this store on the filter, query, register the observer, then bind the cursor to the list.
	 */
	private void loadProductList() throws JSONException{
		startLoading();
		if(cursor != null) {
			ctx.stopManagingCursor(cursor);
		}
		SearchData.INSTANCE.resetMainStoreCache();
		// The filter object is the one handed in through setData and is changed in place, so the
		// URI built next includes this store's id.
		filter.setMainStoreId(getStoreId());
		Uri uri = filter.process(TheFind.Search.Product.CONTENT_URI);
		
		cursor = ctx.getContentResolver().query(uri, COLUMNS, null, null, null);
		// The observer is registered before the adapter is bound so that the first onChanged after
		// this query hides the progress bar.
		cursor.registerDataSetObserver(searchObserver);
		ctx.startManagingCursor(cursor);
		
		createListViewAdapter();
		cursor.moveToFirst();
	}
	
	private String getStoreId() throws JSONException {
		// getString throws JSONException when the key is missing; setData swallows it, and the
		// list is then not reloaded.
		return dataObject.getString("merchant_uniqsiteid");
	}

	private final DataSetObserver searchObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// show the list once the data has arrived
			ctx.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The visibility check makes only the first onChanged after startLoading
					// switch the views; later changes do nothing. For example, a store with zero
					// products shows an empty list and leaves refine disabled.
					if(progress != null && progress.getVisibility() != View.GONE) {
						productList.setVisibility(View.VISIBLE);
						progress.setVisibility(View.GONE);
						if(productList.getAdapter() != null && productList.getAdapter().getCount() > 0){
							refineButton.setEnabled(true);
						}
					}
				}
				
			});
		};
		
		@Override
		public void onInvalidated() {
		};
	};
	
	@Override
	public void setData(Object data) {
		// The previous filter and store are kept so the check below can skip a reload when nothing
		// changed.
		Filter oldFilter = filter;
		JSONObject oldDataObject = dataObject;
		if(data instanceof DataMap) {
			super.setData(data);
			DataMap dataMap = (DataMap)data;
			filter = ((Filter)dataMap.get(DataMap.FILTER));
			dataObject = (JSONObject) dataMap.get(DataMap.DATA);
		} else if(data instanceof RefineDataWrapper) {
			RefineDataWrapper refineDataWrapper = (RefineDataWrapper) data;
			filter = refineDataWrapper.getFilter();
		} else {
			throw new UnsupportedOperationException();
		}

		try {
			// Reloads when the filter differs or the store id differs. Returning from refine with
			// an equal filter for the same store skips the query and keeps the current cursor.
			if(!filter.equals(oldFilter) || !getStoreId().equals(oldDataObject.getString("merchant_uniqsiteid"))){
				loadProductList();
			}
		} catch (JSONException e1) {
		}
		
	};
	
	@Override
	public void show() {
		TextView resultsForText = (TextView)view.findViewById(R.id.results_for_text);
		// The filter's search terms fill the first placeholder of the results_for pattern.
		resultsForText.setText(MessageFormat.format(ctx.getString(R.string.results_for), filter.getTerms()));
		
		TextView storeNameText = (TextView) view.findViewById(R.id.store_name);
		storeNameText.setText(dataObject.optString("store_bizname", ""));
		
		TextView storeAddressText = (TextView) view.findViewById(R.id.store_address);
		String street = dataObject.optString("store_streetaddr", null);
		String city = dataObject.optString("store_city", null);
		String state  = dataObject.optString("store_state", null);
		String zip = dataObject.optString("store_zip", null);
		String address = "";
		// Address parts are joined only in order: street, then city, state and zip. Each part is
		// appended only if all the earlier ones were; a missing field is null.
		if(street != null) {
			address += street;
			if(city!= null) {
				address += ", "+city;
				if(state != null) {
					address+= ", "+state;
					if(zip != null)
						address+=" "+zip;
				}
			}
		}
		storeAddressText.setText(address);
		
		TextView storePhoneText = (TextView) view.findViewById(R.id.store_phone);
		// phoneString stays null until show runs, so makeCall does nothing before the first show.
		phoneString = dataObject.optString("store_phone");
		storePhoneText.setText(phoneString);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button: {
			doBack();
		} break;
		case R.id.save_store_details: {
			saveStore();
		} break;
		case R.id.refine_btn: {
			// on turn to refine tab we should get the starting filter that state of search on the tab search 
			// not on the RESULTS tabs. we should pass the original filter and set back if back button has been pressed.
			RefineDataWrapper refineDataWrapper = new RefineDataWrapper(getViewId(), filter, false);
			MainActivity.DataWrapper dataWrapper = ctx.new DataWrapper(11, refineDataWrapper);
			
			// The data message is queued before message 300 and the handler's queue is
			// first-in-first-out, so the receiver gets the wrapper for view 11 before message 300
			// naming view 11.
			Message msgData = handler.obtainMessage(302, dataWrapper);
			handler.sendMessage(msgData);
			
			Message msg = handler.obtainMessage(300, 11);
			handler.sendMessage(msg);
		} break;
		case R.id.make_a_call: {
			makeCall();
		} break;
		case R.id.store_details_directions: {
			showDirections();
		} break;
		}
	}
	
	private void showDirections(){
		try {
			// If either coordinate is missing, getString throws, and no directions are shown.
			String storeLat = dataObject.getString("store_lat");
			String storeLon = dataObject.getString("store_lon");
			ItemDetailsViewHolder.showDirections(ctx, storeLat, storeLon);
		} catch (JSONException e) {
		}
	}
	
	private void doBack(){
		Message msg = handler.obtainMessage(301);
		handler.sendMessage(msg);
	}
	
	private void makeCall() {
		if(phoneString != null) {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+phoneString));
			// A negative request code delivers no result back, so this behaves like startActivity.
			// ACTION_CALL dials directly and needs the CALL_PHONE permission.
			ctx.startActivityForResult(callIntent, -1);
		}
	}
	
	private void saveStore() {
		// Message 310 is sent only for a positive id; a missing or non-numeric id throws inside
		// the try, and nothing is sent.
		Long storeId = Long.valueOf(0);
		try {
			storeId = dataObject.getLong("merchant_uniqsiteid");
			if(storeId > 0) {
				handler.obtainMessage(310, storeId).sendToTarget();
			}
		} catch (Exception e) {
		}
	}
	private void createListViewAdapter() {
		ProductsListViewAdapter adapter = (ProductsListViewAdapter) productList.getAdapter();
		// The first load creates the adapter. Later loads keep that adapter and only give it the
		// new cursor.
		if(adapter == null) {
			productList.setAdapter(new ProductsListViewAdapter(ctx, handler, cursor) {

				@Override
				public void bindView(View view, Context context, Cursor cursor) {
					super.bindView(view, context, cursor);
					// On every row of this list, the add button and the site label are hidden.
					view.findViewById(R.id.add_btn).setVisibility(View.GONE);
					view.findViewById(R.id.item_site).setVisibility(View.GONE);
				}
			});
		}else{
			adapter.changeCursor(cursor);
		}
	}
}
