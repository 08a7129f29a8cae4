package com.garnelix.shoppingaio.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.cursor.myfinds.MyFindsCache;
import com.garnelix.shoppingaio.cursor.myfinds.MyFindsCacheListener;
import com.garnelix.shoppingaio.provider.ListType;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.widgets.AsyncDrawable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Array-backed list of JSON items for one ListType, kept in step with MyFindsCache through a
 * listener. Binding follows SimpleAdapter: JSON key from[i] fills the view with id to[i].
 */
public class MyFindsAdapter extends ArrayAdapter<JSONObject> {

	private final int resource;
	private LayoutInflater mInflater;
	private ViewBinder viewBinder;
	private final ListType listType;
	private final List<MyFindsCacheListener> listeners = new ArrayList<MyFindsCacheListener>();

	public ViewBinder getViewBinder() {
		return viewBinder;
	}

	public void setViewBinder(ViewBinder viewBinder) {
		this.viewBinder = viewBinder;
	}

	public interface ViewBinder {
		/**
		 * Binds an Object to a View.
		 * 
		 * @param view
		 *            The view to bind the data to
		 * @param data
		 *            The data to bind to the view
		 * @param name
		 *            The column name to be bound to the view
		 * 
		 * @return true if the binder handled the view
		 */
		boolean setViewValue(View view, JSONObject data, String name) throws JSONException;
	}

	/**
	 * Parallel arrays. bindView loops over to.length, so from must be at least that long.
	 */
	private final String[] from;
	private final int[] to;

	public MyFindsAdapter(Context context, int resource, ListType type, String[] from, int[] to) {
		super(context, resource);
		listType = type;
		// Drop-down rows use the main layout until setDropDownViewResource is called.
		ddResource = this.resource = resource;
		this.from = from;
		this.to = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		MyFindsCacheListener listener = new MyFindsCacheListener(type) {

			
			// Cache callbacks can arrive off the UI thread, so list changes are posted to it.
			// getContext() must be an Activity, or the cast throws.
			public void onRemove(final JSONObject data) {
				((Activity)getContext()).runOnUiThread(new Runnable() {					
					
					public void run() {
						remove(data);		
					}
				});
			}

			
			// Appends without clearing; loadData posts to the UI thread itself.
			public void onDataLoaded(List<JSONObject> data) {
				loadData(data);
			}

			
			// Deduplicates by "itemKEY": existing copies are removed, then the new item is
			// inserted at position 0. Within a batch, later items end up above earlier ones. An
			// item whose key lookup throws is skipped and the rest continue.
			public void onAdd(final List<JSONObject> data) {
				((Activity)getContext()).runOnUiThread(new Runnable() {				
					
					public void run() {
						for (JSONObject d : data) {									
							try {
								// remove all consists items by key itemKEY before add
								List<JSONObject> items = getById(d.getString("itemKEY"));
								for(JSONObject item : items){
									remove(item);
								}			
								insert(d, 0);
							} catch (JSONException e) {
							}
						}
					}
				});
			}
		};
		// Registered before the initial read, so changes made in the meantime are still delivered.
		MyFindsCache myFinds = TheFindServiceManager.INSTANCE.getMyFinds();
		myFinds.addCacheListener(listener);
		listeners.add(listener);
		try {
			List<JSONObject> items = myFinds.get(type);
			if(items != null){
				// Items appear on a later UI loop turn, not when the constructor returns, because
				// loadData posts the adds.
				clear();
				loadData(items);						
			}
		} catch (Exception e) {
		}

		setViewBinder(new ViewBinder() {

			
			public boolean setViewValue(View view, JSONObject data, String name) throws JSONException {
				boolean result = false;
				if (view instanceof ImageView) {
					String s = data.getString(name);
					ImageView imageView = (ImageView) view;
					if (!(imageView.getDrawable() instanceof AsyncDrawable)) {
						imageView.setImageDrawable(new AsyncDrawable(imageView.getContext()));
					}
					AsyncDrawable async = (AsyncDrawable) imageView.getDrawable();
					async.loadImage(s, Constants.THUMBNAIL_HEIGHT, Constants.THUMBNAIL_WIDTH);
					result = true;
				} else if (view instanceof TextView && view.getId() == R.id.item_price) {
					try {
						Double price = data.getDouble(name);
						String sPrice = "$" + new DecimalFormat("#0.00").format(price);
						((TextView) view).setText(sPrice);
					} catch (Exception e) {
						((TextView) view).setText(data.getString(name));
					}
					result = true;
				} else if (view instanceof TextView && view.getId() == R.id.item_code) {
					String couponCode = data.getString(name);
					if (couponCode != null && couponCode.length() > 0) {
						((TextView) view).setText(getContext().getString(R.string.use_coupon_code) + " " + couponCode);
						view.setVisibility(View.VISIBLE);
					} else {
						((TextView) view).setText("");
						view.setVisibility(View.INVISIBLE);
					}
					result = true;
				}
				return result;
			}

		});

	}

	/**
	 * Linear scan over the current adapter contents. Throws JSONException if any item lacks
	 * "itemKEY".
	 */
	private List<JSONObject> getById(String itemId) throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int idx = 0; idx < getCount(); idx++) {
			// add items from cache, not from local resuyt variable
			JSONObject item = getItem(idx);
			String anotherId = item.getString("itemKEY");
			if(itemId.equals(anotherId))
				result.add(item);
		}
		return result;	
	}
	
	private void loadData(final List<JSONObject> data) {
		
		((Activity)getContext()).runOnUiThread(new Runnable() {			
			
			public void run() {
				for (JSONObject d : data) {
					add(d);					
				}
			}
		});

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, resource);
	}

	private int ddResource;

	@Override
	public void setDropDownViewResource(int resource) {
		this.ddResource = resource;
		super.setDropDownViewResource(resource);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, ddResource);
	}

	/**
	 * Reuses convertView when given. The layout comes from the resource argument, so list and
	 * drop-down rows can differ.
	 */
	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View v;
		if (convertView == null) {
			v = mInflater.inflate(resource, parent, false);
		} else {
			v = convertView;
		}
		try {
			// A missing key stops this row's binding at that view, leaving the views after it with
			// stale recycled content. IllegalStateException is not caught here.
			bindView(position, v);
		} catch (JSONException e) {
		}
		return v;
	}

	/**
	 * Called by bindView() to set the image for an ImageView but only if there
	 * is no existing ViewBinder or if the existing ViewBinder cannot handle the
	 * binding.
	 * 
	 * This method is called instead of {@link #setViewImage(ImageView, String)}
	 * if the value passed to bindView is an integer.
	 * 
	 * @param v
	 *            ImageView to receive an image
	 * @param value
	 *            the value retrieved from the item
	 */
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	/**
	 * Called by bindView() to set the image for an ImageView but only if there
	 * is no existing ViewBinder or if the existing ViewBinder cannot handle the
	 * binding.
	 * 
	 * By default, the value will be treated as an image resource. If the
	 * value cannot be used as an image resource, the value is used as an image
	 * Uri.
	 * 
	 * @param v
	 *            ImageView to receive an image
	 * @param value
	 *            the value retrieved from the item
	 */
	public void setViewImage(ImageView v, String value) {
		try {
			// A numeric string such as "42" is used as resource id 42. Anything else is parsed as
			// a Uri.
			v.setImageResource(Integer.parseInt(value));
		} catch (NumberFormatException nfe) {
			v.setImageURI(Uri.parse(value));
		}
	}

	/**
	 * Called by bindView() to set the text for a TextView but only if there is
	 * no existing ViewBinder or if the existing ViewBinder cannot handle the
	 * binding.
	 * 
	 * @param v
	 *            TextView to receive text
	 * @param text
	 *            the text to be set for the TextView
	 */
	public void setViewText(TextView v, String text) {
		v.setText(text);
	}

	public void bindView(int position, View view) throws JSONException {
		final JSONObject item = getItem(position);

		if (item == null) {
			return;
		}

		final ViewBinder binder = viewBinder;
		final String[] from = this.from;
		final int[] to = this.to;
		final int count = to.length;

		for (int i = 0; i < count; i++) {
			final View v = view.findViewById(to[i]);
			if (v != null) {
				boolean bound = false;
				final String id = from[i];
				if (binder != null) {
					bound = binder.setViewValue(v, item, id);
				}

				if (!bound) {
					// get throws for a missing key, so data is never null here. A JSON null is
					// JSONObject.NULL, whose text is "null".
					Object data = item.get(id);
					String text;
					if (data == null) {
						text = "";
					} else {
						text = data.toString();
					}
					if (text == null) {
						text = "";
					}

					if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked((Boolean) data);
						} else if (v instanceof TextView) {
							// Note: keep the instanceof TextView check at the
							// bottom of these
							// ifs since a lot of views are TextViews (e.g.
							// CheckBoxes).
							setViewText((TextView) v, text);
						} else {
							throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean, not a "
									+ (data == null ? "<unknown type>" : data.getClass()));

						}
					} else if (v instanceof TextView) {
						setViewText((TextView) v, text);
					} else if (v instanceof ImageView) {
						if (data instanceof Integer) {
							setViewImage((ImageView) v, (Integer) data);
						} else {
							setViewImage((ImageView) v, text);
						}
					} else {
						// Unchecked, so it propagates out of getView.
						throw new IllegalStateException(v.getClass().getName() + " is not a " + " view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}

	public ListType getListType() {
		return listType;
	}
	
	/**
	 * Adds a further listener. The one registered in the constructor stays in place until
	 * unregisterMyFindsCacheListeners.
	 */
	public void registerMyFindsCacheListener(MyFindsCacheListener listener) {
		MyFindsCache myFinds = TheFindServiceManager.INSTANCE.getMyFinds();
		myFinds.addCacheListener(listener);
		listeners.add(listener);
	}

	/**
	 * Removes every listener of this adapter from the cache, once the adapter is dropped.
	 */
	public void unregisterMyFindsCacheListeners() {
		MyFindsCache myFinds = TheFindServiceManager.INSTANCE.getMyFinds();
		for (MyFindsCacheListener listener : listeners) {
			myFinds.removeCacheListener(listener);
		}
	}

}
