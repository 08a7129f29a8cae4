/*
 * Shows a three-tab strip (web, nearby, my stores), each tab tagged with its id constant. A click
 * highlights the tapped tab at once and, when a handler is set, sends SELECT_TAB_BY_ID with that
 * id after 500 ms.
 */
package com.garnelix.shoppingaio.views.tabs.search;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garnelix.shoppingaio.R;

public class SearchTabsView extends FrameLayout implements View.OnClickListener {
	
	public static final int SEARCH_WEB_VIEW = 0;
	public static final int SEARCH_NEARBY_VIEW = 1;
	public static final int SEARCH_FROM_MY_STORES_VIEW = 2;
	/**
	 * Message code for the delayed tab selection; the message object is the tab's Integer id.
	 */
	public static final int SELECT_TAB_BY_ID = 1234000;
	
	private TextView webTab;
	private TextView nearbyTab;
	private TextView fromMyStoresTab;
	private Handler handler;
	
	public SearchTabsView(Context context) {
		this(context, null);
	}

	public SearchTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	private void init() {
		((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.search_tabs_view, this, true);
		
		webTab = (TextView)findViewById(R.id.web_tab);
		webTab.setTag(SEARCH_WEB_VIEW);
		
		nearbyTab = (TextView)findViewById(R.id.nearby_tab);
		nearbyTab.setTag(SEARCH_NEARBY_VIEW);
		
		fromMyStoresTab = (TextView)findViewById(R.id.from_my_stores_tab);
		fromMyStoresTab.setTag(SEARCH_FROM_MY_STORES_VIEW);
		
		webTab.setOnClickListener(this);
		nearbyTab.setOnClickListener(this);
		fromMyStoresTab.setOnClickListener(this);
	}// init 
	
	
	public void selectTab(int tabId) {
		
		// A tab is selected only when its tag equals tabId; an id matching no tab deselects all
		// three.
		webTab.setSelected(((Integer)webTab.getTag())==tabId);
		nearbyTab.setSelected(((Integer)nearbyTab.getTag())==tabId);
		fromMyStoresTab.setSelected(((Integer)fromMyStoresTab.getTag())==tabId);
		
	}
	
	
	@Override
	public void onClick(View tabView) {
		if(handler!=null) {
			if(tabView.getTag()!=null) {
				// Any pending selection is dropped first, e.g. tapping nearby then web within 500
				// ms delivers only web's id 0.
				handler.removeMessages(SELECT_TAB_BY_ID);
				Message msgData = handler.obtainMessage(SELECT_TAB_BY_ID, ((Integer)tabView.getTag()));
				handler.sendMessageDelayed(msgData, 500);
			}
		}
		// Highlighting happens immediately even with no handler set.
		selectTab((Integer)tabView.getTag());
	}
	
}
