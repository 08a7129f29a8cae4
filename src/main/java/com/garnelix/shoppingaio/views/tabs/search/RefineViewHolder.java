/*
 * Lets the user refine a search filter: price range, sort order and, for nearby searches, a
 * location. setData clones the incoming filter into a new wrapper and loadData copies its values
 * into the fields; launchSearch, from the search button or the max field's Search or Enter action,
 * runs saveData to write the fields back into that copy and sends it to the handler. initialize
 * must run before setData, since loadData writes to the views it creates. In nearby mode saving
 * also stores the chosen location in Settings and saves the settings.
 */
package com.garnelix.shoppingaio.views.tabs.search;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.provider.Filter;
import com.garnelix.shoppingaio.tasks.GeoPointFromLocationTask;
import com.garnelix.shoppingaio.utils.GeoCodingHelper;
import com.garnelix.shoppingaio.utils.StringUtils;
import com.garnelix.shoppingaio.views.DefaultViewHolder;
import com.garnelix.shoppingaio.widgets.LocationEditText;

import java.text.DecimalFormat;

public class RefineViewHolder extends DefaultViewHolder implements View.OnClickListener {
	
	
	private View refineView;
	private EditText minField;
	private EditText maxField;
	private TextView locationLabel;
	private LocationEditText locationField;
	private RadioButton sortByRelevance;
	private RadioButton sortByPrice;
	private RadioButton sortByDistance;
	private MainActivity ctx;
	private InputMethodManager imm;
	/**
	 * Pattern 0.00, so a price of 5 is shown with two decimal places.
	 */
	private DecimalFormat decimalFormat = StringUtils.getDecimalFormat("0.00");
	
	public RefineViewHolder(Handler handler) {
		super(handler);
	}
	
	@Override
	public View getView() {
		return refineView;
	}

	@Override
	public int getViewId() {
		return 11;
	}

	public void initialize(Activity ctx) {
		this.ctx=(MainActivity)ctx;
		imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		refineView = LayoutInflater.from(ctx).inflate(R.layout.refine_view, null);
		refineView.findViewById(R.id.search_button).setOnClickListener(this);
		minField = (EditText)refineView.findViewById(R.id.min_field);
		maxField = (EditText)refineView.findViewById(R.id.max_field);
		
		// processing next end/done buttons
		minField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean res = false;
				// go to maximum price filed if "Next" was pressed
				if(actionId==EditorInfo.IME_ACTION_NEXT) {
					maxField.requestFocus();
					res = true;
				}
				return res;
			}
		});
		
		minField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// Focusing a non-empty price field clears it and opens the keyboard, so a
					// price is retyped rather than edited; an empty field is left as is.
					if(minField.getText()!=null && minField.getText().length()>0) {
						minField.setText("");
						imm.showSoftInput(minField,0);
					}
				}
			}
		});
		
		// When the container itself gains focus, the keyboard is hidden for both price fields.
		refineView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					imm.hideSoftInputFromWindow(minField.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(maxField.getWindowToken(), 0);
				}
			}
		});
		
		locationLabel = (TextView)refineView.findViewById(R.id.location_label);
		locationField = (LocationEditText)refineView.findViewById(R.id.location_field);
		sortByRelevance = (RadioButton)refineView.findViewById(R.id.sort_by_relevace_btn);
		sortByPrice = (RadioButton)refineView.findViewById(R.id.sort_by_price_btn);
		sortByDistance = (RadioButton)refineView.findViewById(R.id.sort_by_distance_btn);
		
		maxField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean res = false;
				// launch search if "Search" or Enter was pressed; Enter calls in for its key down
				// and again for its key up, and only the down launches
				if(actionId==EditorInfo.IME_ACTION_SEARCH
						|| actionId==EditorInfo.IME_NULL) {
					if(event==null || event.getAction()==KeyEvent.ACTION_DOWN)
						launchSearch();
					res = true;
				}
				return res;
			}
		});
		
		maxField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					if(maxField.getText()!=null && maxField.getText().length()>0) {
						maxField.setText("");
						imm.showSoftInput(maxField,0);
					}
				}
			}
		});
		
	}// initialize
	
	@Override
	public void setData(Object data) {
		RefineDataWrapper dataWrapper = (RefineDataWrapper)data;
		// The filter is cloned so saveData only changes this holder's copy, never the caller's
		// filter; data must be a RefineDataWrapper.
		Filter filter = (Filter)dataWrapper.getFilter().clone();
		data = new RefineDataWrapper(dataWrapper.getSourceView(), filter, dataWrapper.isNearby());
		super.setData(data);
		loadData();
	}
	
	
	private void loadData() {
		RefineDataWrapper refineWrapper = (RefineDataWrapper)data;
		Filter filter = refineWrapper.getFilter();
		Double price = filter.getPriceMin();
		if(price!=null) {
			minField.setText(decimalFormat.format(price));
		} else {
			minField.setText("");
		}
		price = filter.getPriceMax();
		if(price!=null) {
			maxField.setText(decimalFormat.format(price));
		} else {
			maxField.setText("");
		}
		// The location label and field appear only for nearby searches.
		locationLabel.setVisibility(refineWrapper.isNearby() ? View.VISIBLE : View.GONE);
		locationField.setVisibility(refineWrapper.isNearby() ? View.VISIBLE : View.GONE);
		
		if(refineWrapper.isNearby()) {
			sortByDistance.setVisibility(View.VISIBLE);
			sortByPrice.setButtonDrawable(R.drawable.button_price);
			// In nearby mode the location field is prefilled from the location data held in
			// Settings.
			locationField.setGeoPointData(Settings.getInstance().createGeoPointData());
		} else {
			sortByDistance.setVisibility(View.GONE);
			sortByPrice.setButtonDrawable(R.drawable.button_price2);
		}
		
		String sortOrder = filter.getSortOrder();
		// Distance sorting is only offered in nearby mode, so outside it "distance" is shown as
		// "rel", e.g. a web filter sorted by distance shows relevance checked; getSortOrder must
		// not return null, and any other unlisted value checks no button.
		if(sortOrder.equals("distance") && !refineWrapper.isNearby()) {
			sortOrder = "rel";
		}
		if(sortOrder.equals("rel")) {
			sortByRelevance.setChecked(true);
		} else if(sortOrder.equals("price_asc")) {
			sortByPrice.setChecked(true);
		} else if(sortOrder.equals("distance")) {
			sortByDistance.setChecked(true);
		}
	}
	
	/**
	 * Save data from edit text to the filter
	 */
	private void saveData() {
		RefineDataWrapper refineWrapper = (RefineDataWrapper)data;
		Filter filter = refineWrapper.getFilter();
		Editable text = minField.getText();
		Double price = null;
		// Empty or unparseable text clears the bound: "12.5" sets 12.5, "abc" or "" sets null.
		if(text!=null && text.length()>0) {
			try {
				price = Double.parseDouble(text.toString());
			} catch(NumberFormatException ex) {}
		}
		filter.setPriceMin(price);
		
		text = maxField.getText();
		price = null;
		if(text!=null && text.length()>0) {
			try {
				price = Double.parseDouble(text.toString());
			} catch(NumberFormatException ex) {}
		}
		filter.setPriceMax(price);
		
		// If no sort button is checked, the filter keeps its current sort order.
		if(sortByRelevance.isChecked()) {
			filter.setSortOrderByRelative();
		} else if(sortByPrice.isChecked()) {
			filter.setSortOrderByPrice();
		} else if(sortByDistance.isChecked()) {
			filter.setSortOrderByDistance();
		}
		
		if(refineWrapper.isNearby()) {
			GeoCodingHelper.GeoPointData geoPointData = locationField.getGeoPointData();
			// no location selected: fall back to an empty location
			String oldLocation =  Settings.getInstance().getLocation();
			// With no location name chosen but a location already in Settings, the data is
			// replaced by one with a null geopoint and an empty name; that data is then stored,
			// saved, broadcast, and its geopoint set on the filter.
			if(geoPointData.locationName == null && oldLocation != null) {
				geoPointData = new GeoCodingHelper.GeoPointData(null, "");
			}
			Settings.getInstance().setGeoPointData(geoPointData);
			Settings.getInstance().saveSettings();
			GeoPointFromLocationTask.notifyLocationChangesGlobal(geoPointData,geoPointData.locationName);
			filter.setLocation(geoPointData.geopoint);
		}
		
	}


	@Override
	public void show() {
		// do nothing
	}

	@Override
	public boolean is3dAnimationRequired() {
		return true;
	}

	@Override
	public boolean isShowMyFinds() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Only the search button is handled; other clicks do nothing.
		switch(v.getId()) {
		case R.id.search_button:
			launchSearch();
			break;
		}
	}


	private void launchSearch() {
		// saveData must run first so the wrapper sent below carries the edited values.
		saveData();
		imm.hideSoftInputFromWindow(minField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(maxField.getWindowToken(), 0);
		RefineDataWrapper refineWrapper = (RefineDataWrapper)data;
		// The wrapper goes out under its own source view id as message 302, sent before message
		// 301 on the same handler.
		MainActivity.DataWrapper dataWrapper = ctx.new DataWrapper(refineWrapper.getSourceView(), refineWrapper);
		Message msgData = handler.obtainMessage(302, dataWrapper);
		handler.sendMessage(msgData);
		
		msgData = handler.obtainMessage(301);
		msgData.sendToTarget();
		
	}
	
	
}
