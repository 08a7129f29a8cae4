/*
 * Drives the scan results list from a cursor that mixes section header rows with several kinds of
 * result rows. getItemViewType decides each row's kind from the AF_isHeader, _type and result_type
 * columns. newView inflates the matching layout, and bindView fills it, mostly through
 * setViewValue, which also returns the text it read. Binding the scanned-item row posts message
 * 302 with its data wrapped for MainActivity, and the add button on nearby and similar rows posts
 * message 313 with the row's JSON. The context must be a MainActivity, since the constructor casts
 * it.
 */
package com.garnelix.shoppingaio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.cursor.JSONCursor;
import com.garnelix.shoppingaio.data.RecentScanData;
import com.garnelix.shoppingaio.provider.TheFind;
import com.garnelix.shoppingaio.widgets.AsyncDrawable;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanListViewAdapter extends CursorAdapter  {

    private final LayoutInflater inflater;

    private Handler handler;

    /**
     * Returned by getItemViewType for header rows, which are labelled from the header row's own
     * _type.
     */
    public static final int TYPE_TITLE = 98;
    // If more row view types are added, please update VIEW_TYPE_COUNT
    private static final int VIEW_TYPE_COUNT = 99;
    
    private MainActivity ctx;
    private String upcStr;
    private String seePriceStr;

    public ScanListViewAdapter(Context context, Cursor c) {
        super(context, c);
        this.inflater = LayoutInflater.from(context);
        // Kept as MainActivity for its inner DataWrapper class used in bindView; any other Context
        // type fails this cast.
        this.ctx = (MainActivity)context;
        upcStr = context.getResources().getString(R.string.upc);
        seePriceStr = context.getResources().getString(R.string.see_price_at);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;    
    }

    /**
     * Optional; while it is null, scan-item binding and add clicks send no messages.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the adapter's shared cursor as a side effect, so later reads see this position;
        // bindView passes the cursor's own position, so the cursor stays in place there.
        getCursor().moveToPosition(position);
        Cursor cursor = getCursor();
        int headerFlag = 0;
        int isHeaderIndex = cursor.getColumnIndex("AF_isHeader");
        // A cursor without AF_isHeader treats every row as a result row.
        if(isHeaderIndex >= 0){
            headerFlag = cursor.getInt(isHeaderIndex);
        }
        int viewType ;
        if(headerFlag==1){
            viewType = TYPE_TITLE;
        }else{
            int type = cursor.getInt(cursor.getColumnIndex("_type"));
            try {
                // An ad result overrides its _type; a missing result_type column or a null value
                // throws and is ignored, keeping _type.
                boolean isAd = cursor.getString(cursor.getColumnIndex("result_type")).equals(Constants.AD);
                if (isAd) {
                    type = TheFind.Search.Scan.TYPE_AD;
                }
            } catch (Exception e) { }
            viewType = type;
        }
        return viewType;
    }

    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {
        View vi = view;
        int position = cursor.getPosition();
        // The type is recomputed from the row and must match the layout newView chose, since the
        // ids looked up below belong to that layout.
        int type = getItemViewType(position);
        switch (type) {
        	case TheFind.Search.Scan.TYPE_SCAN_ITEM:
        	    RecentScanData recentScanData = new RecentScanData();
        	    recentScanData.title = setViewValue(vi.findViewById(R.id.item_title), cursor,  cursor.getColumnIndex("product_title"));
                recentScanData.upc = setViewValue(vi.findViewById(R.id.item_upc), cursor,  cursor.getColumnIndex("product_ean"));
                recentScanData.imageUrl = setViewValue(vi.findViewById(R.id.item_image), cursor,  cursor.getColumnIndex("product_image"));
                // Stamped with the bind time; the 302 message goes out on every bind of this row,
                // not only the first, and only when a UPC is present.
                recentScanData.modifiedTime = System.currentTimeMillis();
                if (handler != null && recentScanData.upc!=null) {
                    Message msg = handler.obtainMessage(302, this.ctx.new DataWrapper(4, recentScanData));
                    handler.sendMessage(msg);
                }
                break;
    		case TheFind.Search.Scan.TYPE_GOOGLE:
    			setViewValue(vi.findViewById(R.id.item_price), cursor,  cursor.getColumnIndex("product_price"));
    			setViewValue(vi.findViewById(R.id.item_site), cursor,  cursor.getColumnIndex("merchant_name"));
    			break;
    		case TheFind.Search.Scan.TYPE_BING:
                setViewValue(vi.findViewById(R.id.item_title), cursor, cursor.getColumnIndex("product_title"));
                setViewValue(vi.findViewById(R.id.item_price), cursor, cursor.getColumnIndex("product_price"));
                setViewValue(vi.findViewById(R.id.item_description), cursor, cursor.getColumnIndex("product_description"));
                break;
            case TheFind.Search.Scan.TYPE_NEARBY:
    		case TheFind.Search.Scan.TYPE_SIMILAR:
    			setViewValue(vi.findViewById(R.id.item_title), cursor, cursor.getColumnIndex("product_title"));
    			setViewValue(vi.findViewById(R.id.item_image), cursor, cursor.getColumnIndex("product_image"));
    			setViewValue(vi.findViewById(R.id.item_price), cursor, cursor.getColumnIndex("product_price"));
    			setViewValue(vi.findViewById(R.id.item_site), cursor, cursor.getColumnIndex("merchant_name"));
    	        try {
    	            // The row's raw JSON becomes the add button's tag, which the click below sends
    	            // as the payload of message 313.
    	            vi.findViewById(R.id.add_btn).setTag(new JSONObject(cursor.getString(JSONCursor.JSON_OBJECT_COLUMN)));
    	        } catch (JSONException e1) {
    	        }
    	        vi.findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					if (handler != null) {
    						handler.obtainMessage(313, v.getTag()).sendToTarget();
    					}
    				}
    			});
    			break;
    		case TheFind.Search.Scan.TYPE_EXACT_ITEM:
    			setViewValue(vi.findViewById(R.id.item_price), cursor, cursor.getColumnIndex("product_price"));
                setViewValue(vi.findViewById(R.id.item_store), cursor, cursor.getColumnIndex("merchant_name"));
                vi.findViewById(R.id.add_btn).setVisibility(View.GONE);
                // set row background color
                if (cursor.getPosition() % 2 == 0) {
                    vi.setBackgroundColor(0xFFECECEC);
                } else {
                    vi.setBackgroundColor(0xFFFFFFFF);
                }
                break;
    		case TheFind.Search.Scan.TYPE_AD:            
                setViewValue(vi.findViewById(R.id.item_title), cursor, cursor.getColumnIndex("product_title"));
                setViewValue(vi.findViewById(R.id.item_image), cursor, cursor.getColumnIndex("product_image"));
                setViewValue(vi.findViewById(R.id.item_description), cursor, cursor.getColumnIndex("product_description"));
                break;
    		case TYPE_TITLE:            
    			TextView headerTitleTV = (TextView)vi.findViewById(R.id.list_header_title);
    			// The header's own _type names the section it introduces; an unknown type leaves
    			// the label text unchanged.
    			int searchType = cursor.getInt(cursor.getColumnIndex("_type"));
    			switch(searchType){
        			case TheFind.Search.Scan.TYPE_GOOGLE://GPS:
        			    headerTitleTV.setText(R.string.google_product_search);
        					break;
        			case TheFind.Search.Scan.TYPE_BING://Web:
        			    headerTitleTV.setText(R.string.bing_web_search);
        					break;
        			case TheFind.Search.Scan.TYPE_NEARBY://Nbs:
        			    headerTitleTV.setText(R.string.nearby_search);
        					break;
        			case TheFind.Search.Scan.TYPE_SIMILAR://Representative:
        	            headerTitleTV.setText(R.string.similar_items);
        					break;
        			default:
        			    break;
    			}
    			break;
    		default:
    			break;
    	}

    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        View vi;
        int position = cursor.getPosition();
        // Uses the same type logic as bindView; ListView recycles views only among rows of the
        // same type, so a reused view has the layout bindView expects.
        int type = getItemViewType(position);
        switch (type) {
        	case TheFind.Search.Scan.TYPE_SCAN_ITEM:
                vi = inflater.inflate(R.layout.listitem_scan, null);
                break;
    		case TheFind.Search.Scan.TYPE_GOOGLE:
    			vi = inflater.inflate(R.layout.listitem_google, null);
    			break;
    		case TheFind.Search.Scan.TYPE_BING:
                vi = inflater.inflate(R.layout.listitem_bing, null);
                break;
            case TheFind.Search.Scan.TYPE_NEARBY:
    		case TheFind.Search.Scan.TYPE_SIMILAR:
    			vi = inflater.inflate(R.layout.listitem, null);
    			break;
    		case TheFind.Search.Scan.TYPE_EXACT_ITEM:
    			vi = inflater.inflate(R.layout.listitem_exact, null);
    			break;
    		case TheFind.Search.Scan.TYPE_AD:            
                vi = inflater.inflate(R.layout.listitem_ad, null);
                break;
    		case TYPE_TITLE:            
    			vi = inflater.inflate(R.layout.list_header, null);
    			break;
    		default:
    			vi = null;
    			break;
    	}
        return vi;
    }


    @Override
    public boolean areAllItemsEnabled() {
        // Makes the ListView ask isEnabled for each row, which is how headers and the scanned-item
        // row become unclickable.
        return false;
    }

    /**
     * Chooses by view class. An ImageView treats the column as an image URL loaded into a reused
     * or new AsyncDrawable, a TextView gets text shaped by its id, and any other view is left
     * alone with null returned. For image and text views, the returned string is the raw column
     * value, which bindView keeps for the scan item.
     */
    public String setViewValue(View view, Cursor cursor, int columnIndex) {
        String text = null;
        if (view instanceof ImageView) {
            text = cursor.getString(columnIndex);
            AsyncDrawable d = null;
            if (((ImageView)view).getDrawable() instanceof AsyncDrawable) {
                d = (AsyncDrawable)((ImageView)view).getDrawable();
            } else {
                d = new AsyncDrawable(((ImageView)view).getContext());
                ((ImageView)view).setImageDrawable(d);
            }
            d.loadImage(text, Constants.THUMBNAIL_HEIGHT, Constants.THUMBNAIL_WIDTH);
        } else if (view instanceof TextView) {
            text = cursor.getString(columnIndex);
            switch (view.getId()) {
                case R.id.item_upc:
                	((TextView)view).setText(upcStr+" " + text);
                	break;
                case R.id.item_price:
                    // Prices above zero show as dollars with two decimals, so 12.5 shows as
                    // $12.50; zero or a negative price hides the view.
                    Double price = cursor.getDouble(columnIndex);
                    if (price > 0){
                        view.setVisibility(View.VISIBLE);
                        ((TextView)view).setText("$"+new DecimalFormat("#0.00").format(price));
                    } else {
                        view.setVisibility(View.GONE);
                    } 
                    break;
                case R.id.item_store:
                    // A negative price on the row puts the see-price text before the merchant
                    // name, so price -1 with merchant Shop shows the see_price_at string, a space,
                    // then Shop.
                    price = cursor.getDouble(cursor.getColumnIndex("product_price"));
                    if(price<0){
                        String fullText = seePriceStr + " " + text;
                        ((TextView)view).setText(fullText);
                    } else {
                        ((TextView)view).setText(text);
                    }
                    break;
                default:
                    ((TextView)view).setText(text);
                    break;
            }
        }
        return text;
    }

    @Override
    public boolean isEnabled(int position) {
        // Also moves the shared cursor, through getItemViewType.
        int type = getItemViewType(position);
        return type != TYPE_TITLE && type != TheFind.Search.Scan.TYPE_SCAN_ITEM;
    }
   
}
