/*
 * Builds the recent-search tab: a list of past queries, a progress bar and a search field, all
 * inflated by initialize, which must run before any other method because they all use the views
 * and input manager it sets. A tapped list entry or a submitted field text goes through
 * launchSearch, which sends messages to the shared handler and inserts the query into the list
 * adapter. Logging in queries a content provider for stored searches, and the cursor's change
 * observer refills the adapter on the UI thread. Logging out just clears the adapter.
 */
package com.garnelix.shoppingaio.views.tabs.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.adapters.RecentSearchAdapter;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.provider.TheFind;
import com.garnelix.shoppingaio.views.DefaultViewHolder;

public class RecentSearchViewHolder extends DefaultViewHolder {
	
	// Log id
	private static final String TAG = RecentSearchViewHolder.class.getSimpleName();
	
	private View searchView;
	
	private ListView list;
	private ProgressBar progress;
	private RecentSearchAdapter localSearchAdapter;
	private EditText searchField;
	private Cursor recentSearchCursor;
	private MainActivity ctx;
	private InputMethodManager imm;
	
	/**
	 * Last state applied by internalSetLoggedIn; setLoggedIn compares against it, so repeated
	 * calls with the same value don't requery the provider.
	 */
	private boolean loggedIn = false;
	
	public RecentSearchViewHolder(Handler handler) {
		super(handler);
	}

	@Override
	public boolean isRoot() {
		return true;
	}

	/**
	 * Get search view.
	 * 
	 * @return search view
	 */
	public View getView() {
		return searchView;
	}

	/**
	 * Initialize search view.
	 */
	public void initialize(Activity ctx) {
		// The cast is required because launchSearch builds a MainActivity.DataWrapper inner
		// instance; passing any other Activity throws ClassCastException.
		this.ctx=(MainActivity)ctx;
		searchView = LayoutInflater.from(ctx).inflate(R.layout.recent_search_tab, null);
		
		imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		list = (ListView)searchView.findViewById(R.id.list);
		progress = (ProgressBar)searchView.findViewById(R.id.progress);
		
		// perform search for item in the list
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The adapter holds plain Strings, so the tapped entry is the query text itself.
				String item = (String)parent.getItemAtPosition(position);
				launchSearch(item);
			}
		});
		
		localSearchAdapter = new RecentSearchAdapter(ctx);
		list.setAdapter(localSearchAdapter);
		
		searchField = (EditText)searchView.findViewById(R.id.recent_search_field);
		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean focused) {
				if(!focused) {
					// Losing focus hides the keyboard, so it doesn't stay open over the list.
					imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				}
			}
		});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false for other actions lets the editor handle them as usual. Enter
				// calls in for its key down and again for its key up, and only the down searches.
				boolean res = false;
				if(actionId==EditorInfo.IME_ACTION_SEARCH
						|| actionId==EditorInfo.IME_NULL) {
					if(event==null || event.getAction()==KeyEvent.ACTION_DOWN) {
						// Trimming turns whitespace-only input into an empty string, which
						// launchSearch then skips sending.
						String value = searchField.getText().toString().trim();
						launchSearch(value);
					}
					res = true;
				}
				return res;
			}// onEditorAction
			
		});
		
	}
	
	@Override
	public void show() {
        if(!Settings.getInstance().isLoggedIn()) {
            // Runs only when Settings reports not logged in; focus and keyboard are requested 500
            // ms later rather than at once.
            searchField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchField.requestFocus();
                    imm.showSoftInput(searchField,0);
                }
            }, 500L);
        }
	}
	
	/**
	 * Launch search by request
	 */
	private void launchSearch(String searchQuery) {
		// The keyboard is hidden even for an empty query, which sends nothing.
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		if(searchQuery!=null && searchQuery.length()>0) {
			// Sends message 302 with a DataWrapper of 3 and the query at once, then records the
			// query in the adapter, then schedules message 300 with 3 after 100 ms, so 300 reaches
			// the handler after 302.
			Message msgData = handler.obtainMessage(302, ctx.new DataWrapper(3, searchQuery));
			handler.sendMessage(msgData);
			
			RecentSearchAdapter adapter = (RecentSearchAdapter)list.getAdapter();
			adapter.insertItem(searchQuery);
			
			msgData = handler.obtainMessage(300, 3);
			handler.sendMessageDelayed(msgData, 100);
		}
		// The field ends up showing the launched query, e.g. tapping "shoes" in the list puts
		// "shoes" in the field.
		searchField.setText(searchQuery);
	}	
	
	@Override
	public int getViewId() {
		return 2;
	}

	@Override
	public void setLoggedIn(boolean loggedIn) {
		// Only a change does any work; since the field starts false, an initial setLoggedIn(false)
		// does nothing.
		if(this.loggedIn != loggedIn) {
			internalSetLoggedIn(loggedIn);
		}
	}

	
	public void internalSetLoggedIn(boolean loggedIn) {
		if(loggedIn) {
			progress.setVisibility(View.VISIBLE);
			
			// A previous cursor is detached from the activity and closed before requerying, so a
			// second login doesn't leave the old one managed; errors while closing are ignored.
			if(recentSearchCursor!=null) {
				try {
					ctx.stopManagingCursor(recentSearchCursor);
					recentSearchCursor.close();
				} catch(Exception ex) {}
				recentSearchCursor = null;
			}
			String[] projection = new String[] { "_id", "metadata" };
			recentSearchCursor = ctx.getContentResolver().query(TheFind.MyFinds.RecentSearch.CONTENT_URI, projection, null, null, null);
			ctx.startManagingCursor(recentSearchCursor);
			// The list is not filled here; only the observer's onChanged fills it, and the
			// progress bar stays visible until that first notification.
			recentSearchCursor.moveToFirst();
			
			recentSearchCursor.registerDataSetObserver(new DataSetObserver() {
				public void onChanged() {
					super.onChanged();
					// The rebuild touches views, so it is run on the UI thread whatever thread
					// delivered the notification.
					ctx.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(progress.getVisibility()==View.VISIBLE) {
								progress.setVisibility(View.GONE);
							}
							String item = null;
							// An empty cursor leaves the list empty.
							((RecentSearchAdapter)list.getAdapter()).clear();
							if(recentSearchCursor.moveToFirst()) {
							
								if(recentSearchCursor.getCount()>0) {
									while(!recentSearchCursor.isAfterLast()) {
										item = recentSearchCursor.getString(recentSearchCursor.getColumnIndex("metadata"));
										((RecentSearchAdapter)list.getAdapter()).addItem(item, recentSearchCursor.isLast());
										recentSearchCursor.moveToNext();
									}
								}
							}
						}
					});
				}
			}); 
		} else {
			((RecentSearchAdapter)list.getAdapter()).clear();
		}
		// Stored after the work so later setLoggedIn calls compare against the state actually
		// applied.
		this.loggedIn = loggedIn;
	}

	@Override
	public void setData(Object data) {
		// Data must be a String query; after the base class stores it, it is also inserted into
		// the list.
		super.setData(data);
		RecentSearchAdapter adapter = (RecentSearchAdapter)list.getAdapter();
		adapter.insertItem((String)data);
	}	

	@Override
	public void onHide() {
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	}
	
}// RecentSearchViewHolder
