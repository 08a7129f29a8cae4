/*
 * Builds the recent scans tab, which has a list fed by a RecentScanAdapter, a progress bar, and a
 * back button that reopens the scanner. Logging in opens a content-provider cursor over recent
 * scans that the activity manages; logging out closes it and clears the adapter. New scans arrive
 * through setData and are added only if the adapter does not already hold their id. Tapping a row
 * sends the scan's UPC to view 6 through the shared handler and then shows that view.
 */
package com.garnelix.shoppingaio.views.tabs.scan;

import android.app.Activity;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.adapters.RecentScanAdapter;
import com.garnelix.shoppingaio.data.RecentScanData;
import com.garnelix.shoppingaio.provider.TheFind;
import com.garnelix.shoppingaio.utils.LauncherUtil;
import com.garnelix.shoppingaio.views.DefaultViewHolder;

public class RecentScanViewHolder extends DefaultViewHolder implements View.OnClickListener {
    
    private static final String TAG = RecentScanViewHolder.class.getSimpleName();

    private Cursor recentScanCursor;
    /**
     * Lets show open the scanner automatically only once, on the first visit with no scans.
     */
    private boolean firstTime = true;
    private View recentScanView;
    private MainActivity ctx;
    private ListView list;
    private RecentScanAdapter localScanAdapter;
    private ProgressBar progress;

    public RecentScanViewHolder(Handler handler) {
        super(handler);
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public View getView() {
        return recentScanView;
    }

    @Override
    public void initialize(Activity ctx) {
        this.ctx = (MainActivity)ctx;
        recentScanView = LayoutInflater.from(ctx).inflate(R.layout.recent_scan_tab, null);
        recentScanView.findViewById(R.id.back_button).setOnClickListener(this);
        list = (ListView)recentScanView.findViewById(R.id.list);
        progress = (ProgressBar)recentScanView.findViewById(R.id.progress);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                launchScanSearch((RecentScanData)parent.getItemAtPosition(position));
            }
        });
        
        localScanAdapter = new RecentScanAdapter(ctx, handler);
        list.setAdapter(localScanAdapter);
    }

    @Override
    public void show() {
        // Needs an open cursor, so nothing is launched while logged out; e.g. the first visit
        // after login with zero rows and an empty adapter opens the scanner, and later visits do
        // not.
        if(firstTime && recentScanCursor != null && recentScanCursor.getCount() <= 0 && 
                (list.getAdapter() == null || list.getAdapter().getCount() <= 0)){
            firstTime = false;
            LauncherUtil.launchScan(ctx);
        } else if(recentScanCursor != null && recentScanCursor.getCount() < 0) {
            progress.setVisibility(View.VISIBLE);
            list.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_button:
            LauncherUtil.launchScan(ctx);
            break;
        }
    }
    
    @Override
    public void onDestroy() {
        // Detaches the adapter from its cache listener so it stops receiving updates once this
        // holder is destroyed.
        localScanAdapter.unregisterMyFindsCacheListener();
    }
    
    @Override
    public int getViewId() {
        return 4;
    }
    
    private void launchScanSearch(RecentScanData scanData) {
        if(scanData != null) {
            // 302: update view holder data, 300: show view (view id 6)
            Message msg = handler.obtainMessage(302, ctx.new DataWrapper(
                    6, scanData.upc));
            handler.sendMessage(msg); 
            // The show message is delayed 100 ms so the data message for view 6, already queued,
            // is handled first.
            msg = handler.obtainMessage(300, 6);
            handler.sendMessageDelayed(msg, 100L);
        }
    }
    
    /**
     * Last login state applied; setLoggedIn compares against it to skip repeated calls with the
     * same value.
     */
    boolean loggedIn = false;
    
    @Override
    public void setLoggedIn(boolean loggedIn) {
        if(this.loggedIn != loggedIn){
            internalSetLoggedIn(loggedIn);
        }
    }

    /**
     * Unlike setLoggedIn, this applies the state even when it is unchanged; logging in while a
     * cursor is already open returns early and keeps that cursor.
     */
    public void internalSetLoggedIn(boolean loggedIn) {
        if(loggedIn){
            if( recentScanCursor != null){
                return;
            } else {
                String[] columns = new String[]{ "_id", "product_ddkey",
                        "product_title", "product_image", "product_ean", "modified_time" };
                recentScanCursor = ctx.getContentResolver().query(TheFind.MyFinds.RecentScans.CONTENT_URI, columns ,null, null, null);
                // The activity manages the cursor so it follows the activity's lifecycle; it must
                // be unmanaged before it is closed on logout.
                ctx.startManagingCursor(recentScanCursor);
                recentScanCursor.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            // View changes must happen on the UI thread, so the observer callback
                            // posts them there.
                            ctx.runOnUiThread(new Runnable() {
                                
                                @Override
                                public void run() {
                                            list.setVisibility(View.VISIBLE);
                                            progress.setVisibility(View.GONE);
                                }
                                
                            });
                        }
                });
                recentScanCursor.moveToFirst();
                if(recentScanCursor.getCount() >= 0){
                    list.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                }else{
                   list.setVisibility(View.INVISIBLE);
                   progress.setVisibility(View.VISIBLE);
                }            
            }
        } else {
            progress.setVisibility(View.GONE);
            try{
                if(recentScanCursor != null){
                	// Stopping management first keeps the activity from touching a cursor closed
                	// here; any exception is ignored so logout still goes on to clear the list.
                	ctx.stopManagingCursor(recentScanCursor);
                	recentScanCursor.close();
                }
            } catch (Exception e){
                
            }
            recentScanCursor = null;
            ((RecentScanAdapter)list.getAdapter()).clear();
        }
        this.loggedIn = loggedIn;
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        RecentScanData recentScan = (RecentScanData)data;
        // Only ids the adapter reports as new are processed, so a scan delivered twice is inserted
        // once; message 325 with the id is sent before the insertion.
        if(((RecentScanAdapter) list.getAdapter()).isNew(recentScan.id)){
            
            if(recentScan != null && handler != null && recentScan.id != null)
                    handler.sendMessage(handler.obtainMessage(325,
                        recentScan.id));
           
            ((RecentScanAdapter) list.getAdapter()).insertItem(recentScan);
        }
    }
}
