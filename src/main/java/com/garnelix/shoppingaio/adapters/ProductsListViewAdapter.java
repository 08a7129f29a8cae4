/*
 * Binds product rows from a JSON-backed cursor. The superclass fills the title, price, merchant
 * and image views from the paired column lists. bindView then sets the sale icon, shipping label,
 * coupon marker and optional distance from other columns and from the row's raw JSON string. Each
 * row's add button carries that parsed JSON as its tag, and a click posts it to the handler as
 * message 313 and reports the row position through fireOnItemElementClickListener. setShowDistance
 * only affects rows bound after the call, since the flag is read in bindView.
 */
package com.garnelix.shoppingaio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.cursor.JSONCursor;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsListViewAdapter extends ListViewAdapter {

    private static final String TAG = ProductsListViewAdapter.class.getSimpleName();

    /**
     * Paired by index with DATA_TO, so product_title goes to item_title, product_price to
     * item_price, and so on; both arrays must keep the same length and order.
     */
    private static final String[] DATA_FROM = new String[] { "product_title", "product_price",
            "merchant_name", "product_image" };

    private static final int[] DATA_TO = new int[] { R.id.item_title, R.id.item_price,
            R.id.item_site, R.id.item_image };

    /**
     * Rounds to one decimal place, so a distance of 3.47 is shown as 3.5mi.
     */
    private NumberFormat distanceFormat = new DecimalFormat("0.0");

    private boolean showDistance = false;

    /**
     * Receives message 313 from the add button; when null, clicks only reach the element click
     * listener.
     */
    private final Handler handler;

    public ProductsListViewAdapter(Context context, Handler handler, Cursor c) {
        super(context, R.layout.listitem, c, DATA_FROM, DATA_TO);
        this.handler = handler;
    }

    @Override
    public boolean isEmpty() {
        return getCount() < 1;
    }

    public void setShowDistance(boolean show) {
        showDistance = show;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The superclass binds the DATA_FROM columns first; every view touched below lies outside
        // that mapping.
        super.bindView(view, context, cursor);
        String itemString = cursor.getString(JSONCursor.JSON_OBJECT_COLUMN);
        JSONObject item;
        // A missing or malformed JSON string leaves item null, which skips the coupon and distance
        // steps below.
        try {
            item = new JSONObject(itemString);
        } catch (Exception e1) {
            item = null;
        }
        try {
            // Only the exact string "1" marks a sale; a missing column or null value throws and
            // falls to the catch, which hides the icon.
            boolean isSale = cursor.getString(cursor.getColumnIndex("product_issale")).equals("1");
            view.findViewById(R.id.sale_icon).setVisibility(isSale?View.VISIBLE:View.GONE);
        } catch (Exception e) {
            view.findViewById(R.id.sale_icon).setVisibility(View.GONE);
        }
        try {
            // The JSON is parsed again so the tag gets its own object; if parsing fails, the
            // exception also skips setting the listener.
            view.findViewById(R.id.add_btn).setTag(new JSONObject(itemString));
            // The listener captures the cursor position at bind time, and that is the position it
            // later reports.
            view.findViewById(R.id.add_btn).setOnClickListener(
                    new AddListener(cursor.getPosition()));
        } catch (Exception e) {
        }
        TextView shippingText = (TextView) view.findViewById(R.id.shipping_listitem);
        Integer freeShipping = null;
        if (!cursor.isNull(cursor.getColumnIndex("product_freeshipping"))) {
            freeShipping = cursor.getInt(cursor.getColumnIndex("product_freeshipping"));
        }

        // A positive product_freeshipping shows the label, and the shipping cost picks its text:
        // freeshipping 1 with shipping 0.0 shows free_shipping, while freeshipping 1 with 4.99 or
        // a null cost shows shipping.
        if (freeShipping != null && freeShipping > 0) {
            shippingText.setVisibility(View.VISIBLE);
            Double shippingCost = null;
            if (!cursor.isNull(cursor.getColumnIndex("product_shipping"))) {
                shippingCost = cursor.getDouble(cursor.getColumnIndex("product_shipping"));
            }
            if (shippingCost != null && shippingCost.doubleValue() == 0) {
                shippingText.setText(R.string.free_shipping);
            } else {
                shippingText.setText(R.string.shipping);
            }
        } else {
            // INVISIBLE rather than GONE keeps the label's space in the row layout.
            shippingText.setVisibility(View.INVISIBLE);
        }

        boolean hasCoupons = false;
        if (item != null) {
            try {
                // getJSONArray throws when coupons is missing or not an array, leaving hasCoupons
                // false.
                JSONArray coupons = item.getJSONArray("coupons");
                if (coupons!=null && coupons.length() > 0) {
                    hasCoupons = true;
                }
            } catch (Exception e) {
            }
        }
        view.findViewById(R.id.coupons_listitem).setVisibility(hasCoupons?View.VISIBLE:View.INVISIBLE);
                
        if (item != null) {
            // Distance needs both the JSON field and the showDistance flag.
            boolean hasDistance = item.has("result_distance") && showDistance;
            TextView distanceTV = (TextView) view.findViewById(R.id.site_distance);
            distanceTV.setVisibility(hasDistance ? View.VISIBLE : View.INVISIBLE);
            if (hasDistance) {
                Double distance = item.optDouble("result_distance");
                if (distance != null) {
                    distanceTV.setText(distanceFormat.format(distance) + "mi");
                }
            }
        }

    }

    /**
     * Per-row click handler that forwards the button's tag to the handler before notifying element
     * listeners with the position it was built for.
     */
    private class AddListener implements View.OnClickListener {

        private final int position;

        public AddListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (handler != null) {
                handler.obtainMessage(313, v.getTag()).sendToTarget();
            }
            fireOnItemElementClickListener(v, position);
        }
    }
}
