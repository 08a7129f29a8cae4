/*
 * Keeps an in-memory list of recent scans that mirrors the shared MyFinds cache for the
 * RECENT_SCANS list, shown as rows with image, title, UPC and a remove button. The constructor
 * registers a cache listener whose load, add and remove callbacks are posted to the activity's UI
 * thread. There they rebuild, append to or trim the list and then notify the view, while
 * insertItem and clear change the list directly. Entries are keyed by product_ddkey, and every
 * path that adds one first checks for or removes that id, so the list holds at most one entry per
 * id. A remove click posts message 323 with the row's RecentScanData. The listener stays
 * registered with the cache until unregisterMyFindsCacheListener removes it.
 */
package com.garnelix.shoppingaio.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.cursor.myfinds.MyFindsCache;
import com.garnelix.shoppingaio.cursor.myfinds.MyFindsCacheListener;
import com.garnelix.shoppingaio.data.RecentScanData;
import com.garnelix.shoppingaio.provider.ListType;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.widgets.AsyncDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class RecentScanAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = RecentScanAdapter.class.getName();

    private Activity ctx;
    
    /**
     * Synchronized so single calls are atomic, but loops such as removeItem and isNew are not
     * locked as a whole; the listener callbacks make their changes on the UI thread.
     */
    private List<RecentScanData> data = Collections.synchronizedList(new ArrayList<RecentScanData>());
    private Handler handler;
    /**
     * Localized UPC label, read once in the constructor and put before every row's UPC text.
     */
    private String upcStr;
    private MyFindsCacheListener listener;

    public RecentScanAdapter(Activity context, Handler handler) {
        ctx = context;
        upcStr = ctx.getResources().getString(R.string.upc);
        this.handler = handler;
        //subscribe to recent scan cache
        listener = new MyFindsCacheListener(ListType.RECENT_SCANS){

            @Override
            public void onRemove(final JSONObject item) {
                // Runs on the UI thread so the list change and notifyDataSetChanged happen where
                // the ListView reads the data; an item without product_ddkey is ignored but still
                // triggers a refresh.
                ctx.runOnUiThread(new Runnable(){
                    public void run(){
                        try {
                            removeItem(item.getLong("product_ddkey"));
                        } catch (Exception e) {
                        }
                        
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onDataLoaded(final List<JSONObject> cache) {
                ctx.runOnUiThread(new Runnable(){
                    public void run(){
                        // This already runs on the UI thread, so the runOnUiThread inside onAdd
                        // executes at once, and the list is cleared and refilled in one pass
                        // before a single notify.
                        data.clear();
                        onAdd(cache);
                    }
                });
            }

            @Override
            public void onAdd(final List<JSONObject> items) {
                // Like onRemove, the list changes and the notify run on the UI thread.
                ctx.runOnUiThread(new Runnable(){
                    public void run(){
                        if(items!=null){
                            // Items are appended after existing entries, in the order the cache
                            // supplies them.
                            int count = items.size();
                            for(int i=0; i<count; i++){
                                JSONObject item = items.get(i);
                                RecentScanData recentScan = new RecentScanData();
                                try {
                                    // A missing id, title or time throws before data.add, so the whole
                                    // entry is dropped; a missing image or UPC stays null, as getView
                                    // shows those.
                                    recentScan.id = item.getLong("product_ddkey");
                                    recentScan.title = item.getString("product_title");
                                    recentScan.imageUrl = item.optString("product_image", null);
                                    recentScan.upc = item.optString("product_ean", null);
                                    recentScan.modifiedTime = item.getLong("modified_time");
                                    // the server's echo of a scan that setData has inserted already
                                    if (isNew(recentScan.id))
                                        data.add(recentScan);
                                } catch (Exception e) {
                                } 
                            }                    
                        }
                        
                        notifyDataSetChanged();
                    }
                });
            }
            
        };
        // Every adapter instance subscribes here in its constructor.
        MyFindsCache myFinds = TheFindServiceManager.INSTANCE.getMyFinds();
        myFinds.addCacheListener(listener);
    }

    /**
     * Unsubscribes from the recent scan cache, once the screen that shows this adapter is destroyed.
     */
    public void unregisterMyFindsCacheListener() {
        TheFindServiceManager.INSTANCE.getMyFinds().removeCacheListener(listener);
    }
    
    /**
     * Removes only the first entry whose id matches, which suffices because the list holds one
     * entry per id; a null id throws only when the list is non-empty.
     */
    private void removeItem(Long id){
        for(int i=0; (data!=null && i<data.size()); i++ ){
            if(data.get(i).id.longValue()==id.longValue()){
                data.remove(i);
                break;
            }
        }
    }
    
    /**
     * Linear scan by id that returns true when no entry matches, including on an empty list.
     */
    public boolean isNew(Long id){
        for(int i=0; (data!=null && i<data.size()); i++ ){
            if(data.get(i).id.longValue()==id.longValue()){
                return false;
            }
        }        
        return true;
    }
    
    /**
     * Moves an existing scan to the top rather than duplicating it: with ids [A, B, C], inserting
     * B gives [B, A, C], and inserting a new D gives [D, A, B, C].
     */
    public void insertItem(RecentScanData item){
        removeItem(item.id);
        data.add(0, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }
    
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return (position >= 0 && position < data.size()) ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes for an entry whenever items are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View v = convertView;
        // The fresh holder is kept only when a new row is inflated; a recycled row swaps it for
        // the holder stored in its tag.
        ViewHolder holder = new ViewHolder();
        if (v == null) {
            v = View.inflate(ctx, R.layout.listitem_recent_scan , null);
            holder.icon = (ImageView)v.findViewById(R.id.item_image);
            holder.icon.setImageDrawable(new AsyncDrawable(ctx));
            holder.title = (TextView)v.findViewById(R.id.item_title);
            holder.upc = (TextView)v.findViewById(R.id.item_upc);
            v.setTag(holder);
        } else {
        	holder = (ViewHolder)v.getTag();
        }
        
        RecentScanData recentScan = data.get(position);
        if(recentScan.imageUrl!=null){
            AsyncDrawable d = null;
            // Reuses the row's AsyncDrawable when present; after a no-photo row the ImageView
            // holds a plain resource, so a new AsyncDrawable is created and set.
            if (holder.icon.getDrawable() instanceof AsyncDrawable) {
                d = (AsyncDrawable)holder.icon.getDrawable();
            } else {
                d = new AsyncDrawable(ctx);
                holder.icon.setImageDrawable(d);
            }
            d.loadImage(recentScan.imageUrl, Constants.THUMBNAIL_HEIGHT, Constants.THUMBNAIL_WIDTH);                       
        } else {
        	holder.icon.setImageResource(R.drawable.no_photo);
        }
                
        holder.title.setText(recentScan.title);
        // A missing UPC still shows the label followed by a space.
        holder.upc.setText(upcStr+" " + (recentScan.upc!=null?recentScan.upc:""));
        ImageView removeButton = (ImageView)v.findViewById(R.id.remove_btn);
        // The position is stored on the button so the click handler can read it back.
        removeButton.setTag(position);
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (handler != null) {
                    // Looks up the entry by the stored position at click time and sends it as
                    // message 323.
                    handler.sendMessage(handler.obtainMessage(323, data.get((Integer)v.getTag())));
                }
            }
        });
        return v;
    }

    /**
     * Child views cached in each row's tag so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
		ImageView icon;
		TextView title;
		TextView upc;
    } 
    

}
