/*
 * Opens a product from any list backed by a ListViewAdapter cursor. It moves the cursor to the
 * clicked row, parses the row's JSON column into a JSONObject, and posts message 302 with a
 * DataWrapper(7, item) to the activity's UI handler. It then posts message 300 with 7 after 100
 * ms, so 300 is handled after 302.
 */
package com.garnelix.shoppingaio.views;

import android.database.Cursor;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.adapters.ListViewAdapter;
import com.garnelix.shoppingaio.cursor.JSONCursor;

import org.json.JSONObject;

public class ProductItemClickListener implements AdapterView.OnItemClickListener {

	private final MainActivity ctx;

	public ProductItemClickListener(MainActivity ctx) {
		this.ctx = ctx;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		final Cursor cursor = ((ListViewAdapter) parent.getAdapter())
				.getCursor();
		JSONObject item;
		if (cursor != null) {
			try {
				cursor.moveToPosition(position);
				String itemString = cursor
						.getString(JSONCursor.JSON_OBJECT_COLUMN);
				item = new JSONObject(itemString);
				
				MainActivity.UIHandler handler = ctx.getHandler();
    			Message msg = handler
    					.obtainMessage(
    							302,
    							ctx.new DataWrapper(
    									7, item));
    			handler.sendMessage(msg);
    			msg = handler.obtainMessage(
    					300,
    					7);
    			handler.sendMessageDelayed(msg, 100);
			} catch (Exception e) {}
		}
	}
}
