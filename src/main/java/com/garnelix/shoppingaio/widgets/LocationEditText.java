/*
 * Wraps an EditText and a progress bar to turn typed place text into a GeoPointData. Losing focus
 * or pressing done calls findLocation. That hides the keyboard, shows progress, cancels any
 * earlier GeoPointFromLocationTask and queues a new one on the app. The task reports back through
 * onChanged or onFailed, and both move their view work to the UI thread. A result that still
 * matches the field text updates the text if needed and goes to every registered
 * OnLocationChangedListener.
 */
package com.garnelix.shoppingaio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.MainApp;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.engine.Settings.IGeoPointLocationChanged;
import com.garnelix.shoppingaio.tasks.GeoPointFromLocationTask;
import com.garnelix.shoppingaio.utils.GeoCodingHelper.GeoPointData;

import java.util.HashSet;
import java.util.Set;

public class LocationEditText 
	extends LinearLayout
	implements IGeoPointLocationChanged{

	private EditText editTextWidget;
	
	private ProgressBar progress;
	
	private InputMethodManager imm;
	
	private GeoPointData geoPointData;

	private GeoPointFromLocationTask task;
	
	/**
	 * A HashSet, so adding the same listener twice registers it only once. The order in which
	 * listeners are notified is not fixed.
	 */
	private Set<OnLocationChangedListener> locationChangedListeners = new HashSet<OnLocationChangedListener>();
	
	/**
	 * Set false only while findLocation clears focus itself, so that this focus loss does not
	 * start a second lookup.
	 */
	private boolean processFocusListener = true;
	
	/**
	 * Copied onto each new task when it is created; changing it later does not affect a task
	 * already queued.
	 */
	private boolean globalNotification = false;
	
	public GeoPointData getGeoPointData() {
		return geoPointData;
	}
	
	public boolean isGlobalNotification() {
		return globalNotification;
	}

	public void setGlobalNotification(boolean globalNotification) {
		this.globalNotification = globalNotification;
	}

	public void setGeoPointData(GeoPointData geoPointData) {
		this.geoPointData = geoPointData;
		// geoPointData must not be null. Setting the text here does not start a lookup, because
		// only focus loss and editor actions do.
		editTextWidget.setText(geoPointData.locationName);
	}

	public LocationEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	private void initialize() {
		// Inflates the layout into this view, so its children become children of this
		// LinearLayout.
		View editor = LayoutInflater.from(getContext()).inflate(R.layout.location_editor, this);
		editTextWidget = (EditText) editor.findViewById(R.id.editText);
		progress = (ProgressBar) editor.findViewById(R.id.progress);
		
		editTextWidget.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Skips disabled fields and the focus loss that findLocation causes itself.
				if (!hasFocus && v.isEnabled() && processFocusListener) {
					findLocation(editTextWidget.getText().toString().trim());
				}
			}
		});
		
		editTextWidget.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the action id sent for the Enter key, so Enter also starts a lookup.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
		        		actionId == EditorInfo.IME_NULL) {
					findLocation(editTextWidget.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		
		imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	public void findLocation(String pattern) {
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		progress.setVisibility(View.VISIBLE);
		// Clearing focus fires the focus listener, which would call this method again; the flag
		// suppresses that call.
		if (editTextWidget.hasFocus()) {
			processFocusListener = false;
			editTextWidget.clearFocus();
			processFocusListener = true;
		}
		
		// Only the latest pattern keeps a live task; the earlier task is cancelled before it is
		// replaced.
		if (task != null) {
			task.cancel();
			task = null;
		}
		
		task = new GeoPointFromLocationTask(pattern, null, this);
		task.setGlobalNotification(isGlobalNotification());
		((MainApp)((MainActivity)getContext()).getApplication())
			.addTask(task);
	}

	@Override
	public void onChanged(final GeoPointData data,
			final String request) {
		
		// Stored at once, off the UI thread, even if the field text has changed since the request.
		// Only the view update and the listeners are held back by the text check.
		geoPointData = data;
		((MainActivity)getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				String currentPattern = editTextWidget.getText().toString().trim();
				// Applies the result only if the field still shows the text that was looked up,
				// and sets the text only when the resolved name differs from it.
				if (currentPattern.equals(request)) {
					if (!currentPattern.equals(data.locationName))
						editTextWidget.setText(data.locationName);
					fireLocationChange(data);
				}
				
			}
		});
	}

	@Override
	public void onFailed() {
		((MainActivity)getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				Toast toast = Toast.makeText(getContext(), 
						R.string.location_not_found,
						Toast.LENGTH_SHORT);
				
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				// Failure clears the text but keeps the last geoPointData.
				editTextWidget.setText("");
				
			}
		});
	}
	
	private void fireLocationChange(GeoPointData data) {
		// Runs on the UI thread, because it is called only from the onChanged runnable.
		for (OnLocationChangedListener listener:locationChangedListeners) {
			listener.onLocationChanged(data);
		}
	}
	
	public void addLocationChangeListener(OnLocationChangedListener listener) {
		locationChangedListeners.add(listener);
	}
	
	public void removeLocationChangeListener(OnLocationChangedListener listener) {
		locationChangedListeners.remove(listener);
	}
	
	public interface OnLocationChangedListener {
		void onLocationChanged(GeoPointData data);
	}

}
