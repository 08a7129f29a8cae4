/*
 * Presents one product's details screen with two tabs: the product itself, and a list of its
 * coupons. setData takes a JSONObject and fills the coupons tab from its "coupons" array through a
 * SimpleJSONCursor and a lazily built adapter. It then calls bindView, which copies five fields
 * into the views, and bindStoreDetails, which fills the address, directions and call controls.
 * initialize must run first, since these steps use the views and activity it sets, and button taps
 * either act directly or send messages to the shared Handler.
 */
package com.garnelix.shoppingaio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.adapters.ListViewAdapter;
import com.garnelix.shoppingaio.cursor.SimpleJSONCursor;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.widgets.AsyncDrawable;
import com.garnelix.shoppingaio.widgets.ToggleViewFlipper;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailsViewHolder extends DefaultViewHolder implements View.OnClickListener {

    private static final String TAG = ItemDetailsViewHolder.class.getSimpleName();

    /**
     * The message codes carry as payload the store id, the product JSONObject and the image URL
     * respectively; VIEW_DETAILS is what getViewId returns.
     */
    private static final int VIEW_DETAILS = 7;
    private static final int MSG_SAVE_STORE = 310;
    private static final int MSG_ADD_PRODUCT = 313;
    private static final int MSG_SHOW_IMAGE = 319;

    private View detailsView;
    private JSONObject productItem;
    /**
     * Parallel arrays: the value under from[i] goes into the view with id to[i], so both must keep
     * the same length and order.
     */
    private String[] from = { "product_title", "product_price", "merchant_name", "product_image", "product_description" };
    private int[] to = { R.id.item_title, R.id.item_price, R.id.item_site, R.id.item_image, R.id.item_details };
    private ToggleViewFlipper toggleViewFlipper;
    private ListView list;

    /**
     * The coupons adapter copies these cursor columns into the matching ids in coupons_to.
     */
    private static final String[] coupons_from = {"title", "source", "couponcode"};
    private int[] coupons_to = { R.id.item_title, R.id.item_site, R.id.item_code };
    private ListViewAdapter couponsAdapter;
    private TextView productTab;
    private TextView couponsTab;
    private Activity ctx;
    private String couponsStr;
    private String imageUrl;

    public ItemDetailsViewHolder(Handler handler) {
        super(handler);
    }

    @Override
    public View getView() {
        return detailsView;
    }

    @Override
    public int getViewId() {
        return VIEW_DETAILS;
    }

    /**
     * Must be called before setData, which uses the tabs, list and activity set up here.
     */
    @Override
    public void initialize(Activity ctx) {
        this.ctx = ctx;
        detailsView = LayoutInflater.from(ctx).inflate(R.layout.listitem_details, null);
        couponsStr = ctx.getString(R.string.coupons);
        productTab = (TextView) detailsView.findViewById(R.id.product_tab);
        couponsTab = (TextView) detailsView.findViewById(R.id.coupons_tab);
        productTab.setOnClickListener(this);
        couponsTab.setOnClickListener(this);
        toggleViewFlipper = (ToggleViewFlipper) detailsView.findViewById(R.id.view_flipper);
        toggleViewFlipper.setWillNotCacheDrawing(true);
        productTab.setSelected(true);
        list = (ListView) detailsView.findViewById(R.id.list);
        detailsView.findViewById(R.id.visit_store_details).setOnClickListener(this);
        detailsView.findViewById(R.id.save_store_details).setOnClickListener(this);
        detailsView.findViewById(R.id.add_product).setOnClickListener(this);
        detailsView.findViewById(R.id.item_image).setOnClickListener(this);
    }

    @Override
    public void show() {
    }
    
    @Override
    public void setData(Object data) {
        super.setData(data);
        // Anything other than a JSONObject, null included, clears the product.
        if (data instanceof JSONObject) {
            productItem = (JSONObject) data;
        } else {
            productItem = null;
        }
        
        // With no product or no coupons array, the tab reads "No " plus the coupons label and any
        // existing list is emptied.
        if ((productItem == null) || (productItem.optJSONArray("coupons") == null)) {
            couponsTab.setText("No " + couponsStr);
            if (couponsAdapter != null) {
                couponsAdapter.changeCursor(null);
            }
        } else {
            try {
                String[] columns = {"_id", "description", "title", "source", "couponcode", "titleurl"};
                JSONArray couponsArr = productItem.getJSONArray("coupons");
                SimpleJSONCursor couponsCursor = new SimpleJSONCursor(columns, couponsArr);
                // An empty array shows the "No" label; three coupons show the label followed by "
                // (3)".
                if ((couponsArr == null) || (couponsArr.length() <= 0)) {
                    couponsTab.setText("No " + couponsStr);
                } else {
                    couponsTab.setText(couponsStr + " (" + couponsArr.length() + ")");
                }
                // The adapter is built once and kept, and later products only swap its cursor. Its
                // bindView reads merchant_name from whichever product is current at bind time and
                // puts it in each coupon row's store field.
                if (couponsAdapter == null) {
                    couponsAdapter = new ListViewAdapter(ctx, R.layout.listitem_coupon, couponsCursor, coupons_from, coupons_to) {
                        @Override
                        public void bindView(View view, Context context, Cursor cursor) {
                            super.bindView(view, context, cursor);
                            String storeName = null;
                            try {
                                storeName = productItem.getString("merchant_name");
                            } catch (JSONException ex) {
                            }
                            ((TextView) view.findViewById(R.id.item_store)).setText(storeName);
                        }
                    };
                    list.setAdapter(couponsAdapter);
                } else {
                    couponsAdapter.changeCursor(couponsCursor);
                }
            } catch (JSONException ex) {
            }
        }
        // Product fields are bound after the coupons on every call, even when the product is null.
        bindView();
    }

    public void bindView() {
      View v;
      // Cleared first so a product without an image leaves no stale URL for the image tap.
      imageUrl = null;
      for (int i = 0; i < to.length; i++) {
          try {
              v = detailsView.findViewById(to[i]);
              // Store details are rebound on each pass, before the null-view check; if productItem
              // is null this call throws, the catch skips the pass, and every view keeps its
              // previous content.
              bindStoreDetails(detailsView, productItem);
              if (v == null) {
                  continue;
              }
              // HTML in the value is rendered to plain text, so entities like "&amp;" show as "&".
              String s = Html.fromHtml(productItem.getString(from[i])).toString();
              // A missing key makes getString above throw, so the loop's catch leaves that view
              // unchanged.
              if (s == null) {
                  s = "";
              }
              if (v instanceof TextView) {
                  if (v.getId() == R.id.item_price) {
                      try {
                          // The price is read as a number, so 12.5 or "12.5" shows as $12.50; a
                          // value getDouble cannot parse is shown as the raw string.
                          Double price = productItem.getDouble(from[i]);
                          ((TextView) v).setText("$" + new DecimalFormat("#0.00").format(price));
                      } catch (Exception ex) {
                          ((TextView) v).setText(productItem.getString(from[i]));
                      }
                  } else {
                      ((TextView) v).setText(s);
                  }
              } else if (v instanceof ImageView) {
                  ImageView image = (ImageView) v;
                  // One AsyncDrawable is installed per image view and reused on later binds, and
                  // the URL is kept for the image tap message.
                  if (!(image.getDrawable() instanceof AsyncDrawable)) {
                      image.setImageDrawable(new AsyncDrawable(image
                              .getContext()));
                  }
                  AsyncDrawable drawable = (AsyncDrawable) image.getDrawable();
                  imageUrl = s;
                  drawable.loadImage(s, Constants.BIG_THUMBNAIL_HEIGHT, Constants.BIG_THUMBNAIL_WIDTH);
              }
          } catch (Exception ex) {
          }
      }
    }

    private void bindStoreDetails(View view, JSONObject productItem) {
        TextView address = (TextView) view.findViewById(R.id.item_address);
        if (address != null) {
            // optString yields an empty string for a missing key, so absent parts are skipped.
            // Street, city and state are joined with commas and the zip follows after a space, so
            // "1 Main St", "Springfield", "IL" and "62701" give "1 Main St, Springfield, IL
            // 62701".
            String street = productItem.optString("store_streetaddr");
            String city = productItem.optString("store_city");
            String state = productItem.optString("store_state");
            String zip = productItem.optString("store_zip");
            String locationInfo = "";
            if ((street != null) && (street.length() > 0)) {
                locationInfo += street;
            }
            if ((city != null) && (city.length() > 0)) {
                locationInfo += (locationInfo.length() > 0 ? ", " : "") + city;
            }
            if ((state != null) && (state.length() > 0)) {
                locationInfo += (locationInfo.length() > 0 ? ", " : "") + state;
            }
            if ((zip != null) && (zip.length() > 0)) {
                locationInfo += " " + zip;
            }
            address.setText(locationInfo);
            // The address line is hidden when no part is present.
            address.setVisibility(((locationInfo != null) && (locationInfo.length() > 0)) ? View.VISIBLE : View.GONE);
        }
        
        // A coordinate stays null when its key is missing, which hides the directions button.
        String lon = null;
        try {
            lon = productItem.getString("store_lon");
        } catch (Exception ex) {
        }
        String lat = null;
        try {
            lat = productItem.getString("store_lat");
        } catch (Exception ex) {
        }
            
        if (view.findViewById(R.id.directions_btn) != null) {
            if ((lon == null) || (lat == null)) {
                view.findViewById(R.id.directions_btn).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.directions_btn).setVisibility(View.VISIBLE);
                final String storeLon = lon;
                final String storeLat = lat;
                view.findViewById(R.id.directions_btn).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDirections(ctx, storeLat, storeLon);
                            }
                        });
            }
        }

        if (view.findViewById(R.id.call_btn) != null) {
            String phone = null;
            try {
                phone = productItem.getString("store_phone");
            } catch (Exception ex) {
            }
            if ((phone == null) || (phone.length() <= 0)) {
                view.findViewById(R.id.call_btn).setVisibility(View.GONE);
            } else {
                // The phone number is appended on a new line under the address text; visibility
                // was already set from the location text alone.
                if (address != null) {
                    address.setText(address.getText().toString() + "\n" + phone );
                }
                view.findViewById(R.id.call_btn).setVisibility(View.VISIBLE);
                final String phoneString = phone;
                view.findViewById(R.id.call_btn).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // call
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + phoneString));
                                // A negative request code asks for no result, so this behaves like
                                // startActivity.
                                ctx.startActivityForResult(callIntent, -1);
                            }
                        });
            }
        }
    }

    /**
     * Uses the location kept in Settings when present, converting microdegrees to degrees
     * (37774929 becomes 37.774929), and otherwise the last known GPS fix. With neither it does
     * nothing; otherwise it fills DIRECTIONS_URL with current latitude, current longitude, store
     * latitude and store longitude, in that order, and opens it. Any exception is swallowed.
     */
    public static void showDirections(Activity ctx, String storeLat, String storeLon) {
        try {
            String currentLat = null;
            String currentLon = null;
            GeoPoint currentPoint = Settings.getInstance().getGeopoint();
            if (currentPoint == null) {
                LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    Location loc = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (loc != null) {
                        currentLat = Double.toString(loc.getLatitude());
                        currentLon = Double.toString(loc.getLongitude());
                    }
                }
            } else {
                currentLat = Double.toString(currentPoint.getLatitudeE6() / 1E6);
                currentLon = Double.toString(currentPoint.getLongitudeE6() / 1E6);
            }
            if ((!TextUtils.isEmpty(currentLon))
                    && (!TextUtils.isEmpty(currentLat))) {
                String url = String.format(Constants.DIRECTIONS_URL, currentLat, currentLon, storeLat, storeLon);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                ctx.startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception ex) {
        }
    }

    private void showProductTab() {
        // Acts only when the tab is not already selected, and flips only when the coupons list is
        // showing, so repeated calls are harmless.
        if (!productTab.isSelected()) {
            couponsTab.setSelected(false);
            productTab.setSelected(true);
            if (toggleViewFlipper.getCurrentView().equals(list)) {
                toggleViewFlipper.toggleViews();
            }
        }
    }

    @Override
    public boolean onBack() {
        // Switches to the product tab now and again 100 ms later, then returns the default false.
        showProductTab();
        detailsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showProductTab();
            }
        }, 100);
        return super.onBack();
    }

    private void showCouponsTab() {
        // Mirror of showProductTab: flips only when the list is not already showing.
        if (!couponsTab.isSelected()) {
            productTab.setSelected(false);
            couponsTab.setSelected(true);
            if (!toggleViewFlipper.getCurrentView().equals(list)) {
                toggleViewFlipper.toggleViews();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.item_image:
            if (handler != null) {
                // imageUrl is null when no image was bound for this product.
                handler.obtainMessage(MSG_SHOW_IMAGE, imageUrl).sendToTarget();
            }
            break;
        case R.id.product_tab:
            showProductTab();
            break;
        case R.id.coupons_tab:
            showCouponsTab();
            break;
        case R.id.add_product:
            try {
                if (handler != null) {
                    // The product goes out as is, possibly null.
                    handler.obtainMessage(MSG_ADD_PRODUCT, productItem).sendToTarget();
                }
            } catch (Exception ex) {
            }
            break;
        case R.id.visit_store_details:
            if (productItem != null) {
                try {
                    // Opens merchant_buyurl with ACTION_VIEW; a missing key or no matching
                    // activity is swallowed.
                    String url = productItem.getString("merchant_buyurl");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ctx.startActivity(browserIntent);
                } catch (Exception ex) {
                }
            }
            break;
        case R.id.save_store_details:
            Long storeId = 0L;
            try {
                // Only a positive merchant_uniqsiteid is sent. A missing or non-numeric id, a null
                // product or a null handler throws into the catch, and nothing is sent.
                storeId = productItem.getLong("merchant_uniqsiteid");
                if (storeId > 0) {
                    handler.obtainMessage(MSG_SAVE_STORE, storeId).sendToTarget();
                }
            } catch (Exception ex) {
            }
        default:
            break;
        }
    }
}
