/*
 * Cursor adapter that customizes binding for three kinds of row views: image views load the column
 * value as a URL into an AsyncDrawable thumbnail, the price view shows a dollar amount with two
 * decimals, and the coupon view shows a prefixed code or is hidden when the code is empty. For any
 * other view the binder returns false, so SimpleCursorAdapter binds it the default way. The
 * adapter also keeps a synchronized list of element click listeners that subclasses notify through
 * fireOnItemElementClickListener.
 */
package com.garnelix.shoppingaio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.widgets.AsyncDrawable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListViewAdapter extends SimpleCursorAdapter {
	
	public interface OnItemElementClickListener{
		public void onClick(View v, int id);
	}
	
	private Context context;
	private List<OnItemElementClickListener> onElementClickListeners = Collections.synchronizedList(new ArrayList<OnItemElementClickListener>());
	
	public ListViewAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
		setViewBinder(new ViewBinder() {

			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				boolean result = false;
				if(view instanceof ImageView){
					String s = cursor.getString(columnIndex);
					ImageView imageView = (ImageView) view;
					// Recycled rows keep their AsyncDrawable, so each ImageView gets one drawable
					// and reuses it for every new URL.
					if(!(imageView.getDrawable() instanceof AsyncDrawable)){
						imageView.setImageDrawable(new AsyncDrawable(imageView.getContext()));						
					}
					AsyncDrawable async = (AsyncDrawable) imageView.getDrawable();
					// Height is passed before width; both are 90, so the order has no effect with
					// the current constants.
					async.loadImage(s, Constants.THUMBNAIL_HEIGHT, Constants.THUMBNAIL_WIDTH);
					result = true;
				}else if(view instanceof TextView && view.getId() == R.id.item_price){
					try {
						// Any exception while reading or formatting falls back to the column's raw
						// text; 3.5 becomes "$3.50", and 1234.5 becomes "$1234.50" because the
						// pattern has no grouping.
						Double price = cursor.getDouble(columnIndex);
						String sPrice = "$" + new DecimalFormat("#0.00").format(price);
						((TextView)view).setText(sPrice);
					} catch (Exception e) {
						((TextView)view).setText(cursor.getString(columnIndex));
					}
					result = true;					
				}else if(view instanceof TextView && view.getId() == R.id.item_code){
					String couponCode = cursor.getString(columnIndex);
					if(couponCode != null && couponCode.length() > 0){
						((TextView) view).setText(context.getString(R.string.use_coupon_code) + " " + couponCode);
						view.setVisibility(View.VISIBLE);
					}else{
						((TextView) view).setText("");
						// INVISIBLE rather than GONE, so rows without a code keep the same layout
						// as rows with one.
						view.setVisibility(View.INVISIBLE);						
					}					
					result = true;
				}
				// False hands the view back to SimpleCursorAdapter's default binding.
				return result;
			} 
 
		});
	}

	public void addOnItemElementClickListener(
			OnItemElementClickListener onElementClickListener) {
		onElementClickListeners.add(onElementClickListener);
	}

	public void removeOnItemElementClickListener(
			OnItemElementClickListener onElementClickListener) {
		onElementClickListeners.remove(onElementClickListener);
	}

	protected void fireOnItemElementClickListener(View v, int id) {
		// A synchronized list guards only single calls, so the loop holds the list's lock;
		// listeners run under that lock, and another thread that adds or removes a listener waits
		// until the loop ends.
		synchronized (onElementClickListeners) {
			for (OnItemElementClickListener onItemElementClickListener : onElementClickListeners)
				onItemElementClickListener.onClick(v, id);
		}
	}
	
}
