/*
 * A sliding drawer that shows two tabbed lists of the signed-in user's saved products and saved
 * stores, with a sign-in overlay in place of the lists while logged out. Each list's adapter is
 * built once, on login or reload, and registers a cache listener. The listener's callbacks move
 * onto the UI thread to hide the progress bar, switch between the list and its empty-state text,
 * and schedule a delayed close message. Row clicks, remove buttons, sign-in buttons and drawer
 * open/close events are all passed on as messages to the Handler given by setHandler. The
 * need2close flag is shared by reloadStores, reloadProducts, the onAdd callbacks and processClose,
 * so that a reload or add closes the drawer only once.
 */
package com.garnelix.shoppingaio.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.adapters.MyFindsAdapter;
import com.garnelix.shoppingaio.cursor.myfinds.MyFindsCacheListener;
import com.garnelix.shoppingaio.data.StoreData;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.provider.ListType;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.utils.LauncherUtil;
import com.garnelix.shoppingaio.widgets.MySlidingDrawer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFindsView extends MySlidingDrawer implements View.OnClickListener {
    private static final String TAG = MyFindsView.class.getSimpleName();

    /**
     * Sent with no payload when the drawer opens, and ON_MYFINDS_CLOSED when it closes, so the
     * handler can follow the drawer's state.
     */
    public static final int ON_MYFINDS_OPENED = 50089990;
    public static final int ON_MYFINDS_CLOSED = 50089991;

    /**
     * Sent only from setLoggedIn(true), after both adapters have been ensured.
     */
    public static final int ON_MYFINDS_CHANGED_DATA = 50089992;
    private View myfindsOverlay;
    private View myfindsContent;
    private FrameLayout productsPanel;
    private FrameLayout storesPanel;
    
    private TextView productsTab;
    private TextView storesTab;

    private TextView storeWarnField;
    private TextView productWarnField;
    
    private ListView productsList;
    private ListView storesList;

    private ProgressBar storesProgress;
    private ProgressBar productsProgress;


    private MyFindsAdapter productsAdapter;

    private MyFindsAdapter storesAdapter;
    private Handler handler;

    /**
     * One-shot request to close the drawer: set by reloadStores, reloadProducts or an onAdd
     * callback, and cleared by processClose once it has queued the close message.
     */
    private boolean need2close = false;

    /**
     * Kept between clicks: whatever LauncherUtil.redirect2TheFind returns replaces it and is
     * passed back in on the next register click.
     */
    private AlertDialog.Builder warnDialog;

    /**
     * Opening a saved product posts message 302 carrying a DataWrapper(9, product), then message
     * 300 with 9 after 100 ms, and then animates the drawer shut.
     */
    AdapterView.OnItemClickListener productsItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            try {
				JSONObject item = ((MyFindsAdapter)parent.getAdapter()).getItem(position);
				// Round-tripping through toString gives the message its own JSONObject, separate
				// from the one the adapter holds; if parsing throws, the catch leaves the drawer
				// open and sends nothing.
				final JSONObject product = new JSONObject(item.toString());
				Message msg = handler
						.obtainMessage(
								302,
								((MainActivity)getContext()).new DataWrapper(
										9, product));
				handler.sendMessage(msg);
				msg = handler.obtainMessage(
						300,
						9);
				// The 100 ms delay puts 300 behind 302 in the handler's queue, so the wrapped
				// product is handled first.
				handler.sendMessageDelayed(msg, 100);
				animateClose();
			} catch (JSONException e) {
				
			}
        }
    };

    public MyFindsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyFindsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setHandler(Handler handler){
    	this.handler = handler;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init looks up child views inside getContent(), so it can run only after inflation has
        // attached them.
        init();
    }

    private void init() {
        setOnDrawerOpenListener(new OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened () {
                // The handle's selected state mirrors the drawer's state: set here on open and
                // cleared on close.
                getHandle().setSelected(true);
                if (handler != null)
                	handler.sendEmptyMessage(ON_MYFINDS_OPENED);
            }
        });
        setOnDrawerCloseListener(new OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                getHandle().setSelected(false);
                if (handler != null)
                	handler.sendEmptyMessage(ON_MYFINDS_CLOSED);
                setTopOffset(0);
            }
        });
        TextView description = (TextView) getContent().findViewById(R.id.myfinds_description);
        // The ImageGetter resolves only the image source named "btn_plus.png"; any other source
        // gets null. The drawable's bounds are set to its intrinsic size so the inline image span
        // has a size to draw at.
        description.setText(Html.fromHtml(getContext().getResources().getString(R.string.myfinds_description), new Html.ImageGetter(){

			public Drawable getDrawable(String source) {
				Drawable d = null;
				if (source.equals("btn_plus.png")){
					d = getContext().getResources().getDrawable(R.drawable.button_plus_normal);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				}
				
				return d;
			}
        	
        }, null));


        myfindsOverlay = getContent().findViewById(R.id.myfinds_overlay);
        myfindsContent = getContent().findViewById(R.id.myfinds_content);
        
        
        productsList = (ListView) getContent().findViewById(R.id.products_list);
        productsList.setOnItemClickListener(productsItemClickListener);
        
        storesList = (ListView) getContent().findViewById(R.id.stores_list);
        storeWarnField = (TextView) getContent().findViewById(R.id.store_info);
        // Same inline-image pattern as the description, but it resolves "add_store_btn.png" to the
        // add-store drawable.
        storeWarnField.setText(Html.fromHtml(getContext().getResources().getString(R.string.myfinds_store_info),new Html.ImageGetter(){

			public Drawable getDrawable(String source) {
				Drawable d = null;
				if (source.equals("add_store_btn.png")){
					d = getContext().getResources().getDrawable(R.drawable.add_store_btn);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				}
				
				return d;
			}
		
        }, null));

        productWarnField = (TextView) getContent().findViewById(R.id.products_info);
        productWarnField.setText(Html.fromHtml(getContext().getResources().getString(R.string.myfinds_product_info),new Html.ImageGetter(){

            public Drawable getDrawable(String source) {
                Drawable d = null;
                if (source.equals("btn_plus.png")){
                    d = getContext().getResources().getDrawable(R.drawable.button_plus_normal);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                }
                
                return d;
            }
        
        }, null));
        
        // The three account buttons all go through onClick below.
        getContent().findViewById(R.id.sign_in_with_facebook).setOnClickListener(this);
        getContent().findViewById(R.id.sign_in_at_thefind).setOnClickListener(this);
        getContent().findViewById(R.id.register_at_thefind).setOnClickListener(this);
        
        productsPanel = (FrameLayout) getContent().findViewById(R.id.products_panel);
        
        storesPanel = (FrameLayout) getContent().findViewById(R.id.stores_panel);
        
        productsTab = (TextView) getContent().findViewById(R.id.products_tab);
        storesTab = (TextView) getContent().findViewById(R.id.stores_tab);
        
        productsProgress = (ProgressBar) getContent().findViewById(R.id.products_progress);
        storesProgress = (ProgressBar) getContent().findViewById(R.id.stores_progress);
        
        productsTab.setOnClickListener(this);
        storesTab.setOnClickListener(this);
        
        // Opens on the products tab with an emptiness check. No adapter exists yet, so the list is
        // hidden and its warning is shown unless the progress bar is visible.
        showProducts(true);
    }

    /**
     * Panels are swapped only when the stores tab is not already selected, so calling this again
     * does no work. onBeforeAdd passes checkEmpty=false, so the list state is not recomputed
     * before the new item arrives.
     */
    private void showStores(boolean checkEmpty){
    	if (!storesTab.isSelected()){
    		productsTab.setSelected(false);
    		storesTab.setSelected(true);
    		productsPanel.setVisibility(GONE);
    		storesPanel.setVisibility(VISIBLE);
    	}
    	if (checkEmpty)
    		checkStores();
    }

    /**
     * A list counts as empty when its adapter is null or has no rows. The warning is changed only
     * when the progress bar is hidden, so it never appears over a load in progress. Example: after
     * a load that returns 0 stores and hides the progress bar, the list becomes GONE and the
     * warning VISIBLE.
     */
    private void checkStores() {
    	boolean empty = (storesAdapter == null || storesAdapter.getCount() <= 0);
    	
    	storesList.setVisibility(empty?GONE:VISIBLE);
    	if (storesProgress.getVisibility() != View.VISIBLE)
    		storeWarnField.setVisibility(empty?VISIBLE:GONE);
	}

	private void showProducts(boolean checkEmpty){
    	if (!productsTab.isSelected()){
    		productsTab.setSelected(true);
    		storesTab.setSelected(false);
    		storesPanel.setVisibility(GONE);
    		productsPanel.setVisibility(VISIBLE);
    	}
    	if (checkEmpty)
    		checkProducts();
    }

    /**
     * Mirrors checkStores for the products list, its progress bar and its warning text.
     */
    private void checkProducts() {
    	boolean empty = (productsAdapter == null || productsAdapter.getCount() <= 0);
    	
    	productsList.setVisibility(empty?GONE:VISIBLE);
    	if (productsProgress.getVisibility() != View.VISIBLE)
    		productWarnField.setVisibility(empty?VISIBLE:GONE);
	}
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.products_tab:
            showProducts(true);break;
        case R.id.stores_tab:
            showStores(true);break;
            // The two sign-in buttons only post messages 305 and 308. The register button
            // delegates to LauncherUtil.
            case R.id.sign_in_with_facebook:
                handler.obtainMessage(305).sendToTarget();
                break;
            case R.id.sign_in_at_thefind:
                handler.obtainMessage(308).sendToTarget();
                break;
            case R.id.register_at_thefind:
                warnDialog = LauncherUtil.redirect2TheFind(warnDialog, getContext());
                break;
        }
    }

    /**
     * The stores tab is shown before the flag is stored. While logged in, setStoresAdapter builds
     * an adapter only if none exists, so with an existing adapter the close waits for a later
     * cache callback. While logged out, processClose queues the close at once if the flag is true.
     */
    public void reloadStores(boolean need2close) {
    	showStores(true);
    	this.need2close = need2close;
    	if (Settings.getInstance().isLoggedIn()) {
    		setStoresAdapter();
    	} else {
    		processClose();
    	}
    }
    

    /**
     * Same as reloadStores for products, except the flag is stored before the tab is switched.
     */
    public void reloadProducts(boolean need2close) {
    	this.need2close = need2close;
    	showProducts(true);
    	if (Settings.getInstance().isLoggedIn()) {
    		setProductsAdapter();
    	} else {
    		processClose();
    	}
    }

    /**
     * Logging out drops both adapters and their cache listeners, so the next login builds new ones
     * and registers new cache listeners; logging in keeps adapters that already exist.
     */
    public void setLoggedIn(boolean loggedIn) {
        if(loggedIn) {
        	setStoresAdapter();
        	setProductsAdapter();
            if (handler != null) {
                handler.sendEmptyMessage(ON_MYFINDS_CHANGED_DATA);
            }
        } else {
        	// Detaching the adapters from the lists before dropping them means neither list keeps
        	// drawing rows from a released adapter.
        	productsList.setAdapter(null);
        	storesList.setAdapter(null);
        	releaseAdapters();
            productsAdapter = null;
            storesAdapter = null;
            // Also empties the shared saved-items cache held by the service manager singleton, so
            // no saved data from the previous session is kept.
            TheFindServiceManager.INSTANCE.getMyFinds().clear();
        }
        // The overlay and the content are always opposite: the overlay shows when logged out, the
        // content when logged in.
        myfindsOverlay.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        myfindsContent.setVisibility(!loggedIn ? View.GONE : View.VISIBLE);
    }

    /**
     * Removes the adapters' cache listeners, when they are dropped or the activity is destroyed.
     */
    public void releaseAdapters() {
        if (productsAdapter != null)
            productsAdapter.unregisterMyFindsCacheListeners();
        if (storesAdapter != null)
            storesAdapter.unregisterMyFindsCacheListeners();
    }

    /**
     * Builds the products adapter at most once. The from keys map to the view ids by position:
     * product_title→item_title, product_price→item_price, merchant_name→item_site,
     * product_image→item_image.
     */
    private void setProductsAdapter() {
    	if (productsAdapter == null) {
        	String[] from = new String[]{"product_title", "product_price", "merchant_name", "product_image"};
        	productsAdapter = new MyFindsAdapter(getContext(), R.layout.listitem, ListType.SAVED_PRODUCTS, from, new int[]{R.id.item_title, R.id.item_price, R.id.item_site, R.id.item_image}){

				@Override
				public void bindView(int position, View view)
						throws JSONException {
					super.bindView(position, view);
					final JSONObject item = getItem(position);
					// Each row's button shows a minus image and carries the row's JSON as its tag,
					// so a click posts message 314 with that same object, which removeProduct can
					// later pass back to the adapter.
					final ImageView btn = (ImageView) view.findViewById(R.id.add_btn);
					btn.setTag(item);
					btn.setImageResource(R.drawable.button_minus);
					btn.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							if (handler != null && item != null){
							    handler.obtainMessage(314, v.getTag()).sendToTarget();
							}
						}
					});
				}
				
			};
		    // The progress bar stays up and the warning stays hidden until the listener's first
		    // onChange reports that the cache has loaded.
		    productsProgress.setVisibility(View.VISIBLE);
		    productWarnField.setVisibility(View.GONE);
		    
		    // Cache callbacks may arrive off the UI thread, so each one that touches views goes
		    // through runOnUiThread. onAdd touches no views and only posts to the handler.
		    productsAdapter.registerMyFindsCacheListener(new MyFindsCacheListener(ListType.SAVED_PRODUCTS){

				@Override
				public void onChange() {
					((Activity) getContext()).runOnUiThread(new Runnable(){
						@Override
						public void run() {
						    // The progress bar is hidden before checkProducts, because
						    // checkProducts leaves the warning alone while the progress bar is
						    // visible. In the other order, an empty result would show neither the
						    // list nor the warning.
						    productsProgress.setVisibility(View.GONE);
							checkProducts();
							processClose();
						}
					});
				}

				@Override
				public void onRemove(JSONObject data) {
					// After the base class handles the removal, emptiness is checked again:
					// removing the last item hides the list and shows the warning.
					super.onRemove(data);
					((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkProducts();
                        }
                    });
				}

                @Override
                public void onBeforeAdd() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            productWarnField.setVisibility(View.GONE);
                            // Switches to the products tab without an emptiness check, so the
                            // warning that was just hidden stays hidden until the add completes.
                            showProducts(false);
                        }
                    });
                }

                @Override
				public void onAdd(List<JSONObject> data) {
					// A successful add always asks for the drawer to close, whatever reload set
					// before.
					need2close = true;
					processClose();
				}
			});

			// The adapter is attached to the list only after its listener is registered.
			productsList.setAdapter(productsAdapter);
    	}
    }

    /**
     * Builds the stores adapter at most once, with one text field: store→item_title.
     */
    private void setStoresAdapter() {
    	if (storesAdapter == null) {
			String[] from = new String[]{"store"};
			int[] to = new int[]{R.id.item_title};
			storesAdapter = new MyFindsAdapter(getContext(), R.layout.listitem_myfinds_store_view,
					ListType.SAVED_STORES, from, to) {
				
				@Override
				public void bindView(int position, View view) throws JSONException {
					super.bindView(position, view);
					final JSONObject item = getItem(position);
					StoreData data = new StoreData();
					// getLong and getString throw JSONException when merchant_uniqsiteid or store
					// is missing, and that exception propagates out of bindView.
					data.id = item.getLong("merchant_uniqsiteid");
					data.name = item.getString("store");
					data.json = item;
					final ImageView btn = (ImageView) view.findViewById(R.id.remove_btn);
					// The tag is a StoreData that keeps the row's own JSON, so message 311 carries
					// everything removeStore needs.
					btn.setTag(data);
					btn.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							if (handler != null) {
								handler.obtainMessage(311, v.getTag()).sendToTarget();
							}
						}
					});
				}
			};
		    storesProgress.setVisibility(View.VISIBLE);
		    storeWarnField.setVisibility(View.GONE);
		    
			storesAdapter.registerMyFindsCacheListener(new MyFindsCacheListener(ListType.SAVED_STORES){

				@Override
				public void onChange() {
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
						    // Hides the progress bar before checkStores for the same reason as the
						    // products listener.
						    storesProgress.setVisibility(View.GONE);
							checkStores();
							processClose();
						}
					});
				}

				@Override
				public void onRemove(JSONObject data) {
					super.onRemove(data);
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							checkStores();
						}
					});
					
					
				}

                @Override
                public void onBeforeAdd() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            storeWarnField.setVisibility(View.GONE);
                            showStores(false);
                        }
                    });
                }

                @Override
                public void onAdd(List<JSONObject> data) {
                    // Same as the products onAdd: a successful add closes the drawer.
                    need2close = true;
                    processClose();
                }
			});

			storesList.setAdapter(storesAdapter);
    	}
    }

    /**
     * Consumes the flag and queues message 317 one second later. Removing any pending 317 first
     * collapses repeated requests: an add at t=0 queues 317 for t=1000, and another add at t=400
     * moves it to t=1400.
     */
    private void processClose(){
    	if (handler != null && need2close){
    		need2close = false;
    		handler.removeMessages(317);
    		handler.sendEmptyMessageDelayed(317, 1000l);
    	}
    }

    /**
     * The new product goes to the top at index 0, and the list scrolls there. With no adapter,
     * only the scroll runs.
     */
    public void addProduct(JSONObject jsonProduct) {
    	if (productsAdapter != null){
    	    productsAdapter.insert(jsonProduct, 0);
    	    productsAdapter.notifyDataSetChanged();
    	}
    	productsList.setSelection(0);
    }

    /**
     * Does nothing when the products adapter has not been built, for example while logged out.
     */
    public void removeProduct(JSONObject itemJson) {
    	if (productsAdapter != null){
    		productsAdapter.remove(itemJson);
    		productsAdapter.notifyDataSetChanged();
    	}
	}

	public void removeStore(StoreData data) {
    	if (storesAdapter != null){
    		// data.json is the object bindView read from this adapter's row.
    		storesAdapter.remove(data.json);
    		storesAdapter.notifyDataSetChanged();
    	}
	}

	/**
	 * Like addProduct: insert at the top when an adapter exists, then scroll the stores list to
	 * the top.
	 */
	public void addStore(JSONObject json) {
	    if (storesAdapter != null) {
	        storesAdapter.insert(json, 0);
	        storesAdapter.notifyDataSetChanged();
	    }
	    storesList.setSelection(0);
	}
}
