/*
 * Application subclass that owns a fixed pool of five threads for background tasks and a separate
 * looper thread that feeds page views to the Google Analytics tracker. On creation it starts the
 * analytics thread, builds the pool, and queues a one-off task that stores a geopoint in Settings
 * from the last known coarse location if none is set. trackPage may be called from any thread at
 * any time: until the analytics handler exists, pages wait in a static queue and are replayed once
 * the looper is ready. onTerminate stops the tracker, quits the looper and shuts down the pool.
 */
package com.garnelix.shoppingaio;

import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.tasks.BaseTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MainApp extends Application {

	private static final int THREADS_COUNT = 5;
	
	private static final String TAG = MainApp.class.getSimpleName();

	/**
	 * Created in onCreate; addTask swallows any exception, so a task handed in before creation or
	 * after shutdown is dropped without a signal.
	 */
	private ExecutorService execSvc;

	/** BEGIN - Google Analytics */

    protected static final int CMD_INIT = 0;
	protected static final int CMD_EXIT = 1;
	protected static final int CMD_PAGEVIEW = 2;
	protected static final int CMD_DISPATCH = 3;
	
	/**
	 * Static so the static trackPage can reach it; it is null until the analytics looper is
	 * prepared and again after onTerminate, and trackPage treats null as the cue to queue the
	 * page.
	 */
	private static AnalyticsHandler analytcsHandler = null;
	/**
	 * A concurrent queue, because trackPage may run on any thread while setupAnalycticsHandler
	 * drains it on the analytics thread.
	 */
	private static ConcurrentLinkedQueue<String> pagesWhileAnalyticsIsDown = new ConcurrentLinkedQueue<String>();
	
	/** END - Google Analytics */

	public String getUa(){
		return getString(R.string.ua);		
	}
	

	public void addTask(BaseTask t){
		try {
			execSvc.execute(t);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Its handler is installed from onLooperPrepared on the new thread, so analytics setup
		// runs alongside the rest of onCreate.
		AnalyticsThread t = new AnalyticsThread();
		t.start();
		try{
			execSvc = Executors.newFixedThreadPool(THREADS_COUNT);
		}catch(Exception e){
		}
		execSvc.submit(new Runnable() {
			
			public void run() {
				try {
					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
					Criteria c = new Criteria();
					c.setAccuracy(Criteria.ACCURACY_COARSE);
					c.setAltitudeRequired(false);
					c.setBearingRequired(false);
					c.setSpeedRequired(false);
					String p = lm.getBestProvider(c, true);
					Location location = lm.getLastKnownLocation(p);
					if (location != null) {
						// Only fills an empty geopoint, so a value already stored in Settings is
						// kept.
						if (Settings.getInstance().getGeopoint() == null) {
							// GeoPoint takes integer microdegrees: a latitude of 48.858 becomes
							// 48858000.
							GeoPoint geopoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
							Settings.getInstance().setGeopoint(geopoint);
						}
					}					
					// try to get GPS location
					location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				}catch(Throwable tr){
				}
			}
		});
	}

	public void setupAnalycticsHandler(Looper looper){
		// Runs on the analytics thread. The handler is set before the drain, so new trackPage
		// calls post directly, and each queued page is sent again through trackPage, which now
		// posts it.
		analytcsHandler = new AnalyticsHandler(looper);
		if (pagesWhileAnalyticsIsDown != null) {
			while (!pagesWhileAnalyticsIsDown.isEmpty()) {
				String s = pagesWhileAnalyticsIsDown.poll();
				trackPage(s);
			}
		}
	}
	public static final void trackPage(final String page){		
		if(analytcsHandler != null){
			analytcsHandler.obtainMessage(CMD_PAGEVIEW, page).sendToTarget();
		}else{
			pagesWhileAnalyticsIsDown.offer(page);
		}
	}
	
	@Override
	public void onTerminate() {
		// Clearing the static reference after CMD_EXIT makes later trackPage calls queue their
		// pages instead of posting to a looper that is quitting.
		if(analytcsHandler != null){
			analytcsHandler.sendEmptyMessage(CMD_EXIT);
			analytcsHandler = null;
		}
		super.onTerminate();
		try{
			execSvc.shutdown();
		}catch(Exception e){
		}
	}
	
	private static HttpClient createHttpClient(){
		HttpParams params = new BasicHttpParams();
		// Every route gets the same cap of MAX_TOTAL_CONNECTIONS, which is 15.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
			public int getMaxForRoute(HttpRoute route) {
				// max connection for every route
				return Constants.MAX_TOTAL_CONNECTIONS;
			}
		});
		HttpConnectionParams.setConnectionTimeout(params, Constants.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, Constants.SOCKET_TIMEOUT);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpClientParams.setAuthenticating(params, false);
		HttpClientParams.setRedirecting(params, true);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// ThreadSafeClientConnManager lets the returned client serve requests from several threads
		// at once.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(cm, params);
	}
	
	
	private class AnalyticsThread extends HandlerThread{
		public AnalyticsThread(){
			// The second argument is the thread priority that HandlerThread applies to the new
			// thread.
			super("Analytics", 1);
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			// Called on the new thread once its looper exists, the earliest point at which a
			// Handler can be bound to it.
			setupAnalycticsHandler(getLooper());
		}
	}
	
	private class AnalyticsHandler extends Handler{
		private GoogleAnalyticsTracker tracker;
		private String ua;
		
		public AnalyticsHandler(Looper looper){
			super(looper);
			// CMD_INIT is queued before any page view can be posted, and messages run in order, so
			// the tracker is started before the first CMD_PAGEVIEW is handled.
			ua = getUa();
			sendEmptyMessage(CMD_INIT);
		}
		@Override
		public void handleMessage(Message msg) {
 			switch (msg.what) {
 			case CMD_INIT:
 				init();
				break;
			case CMD_PAGEVIEW:
				// A message with no tracker or a null page is dropped.
				if(tracker != null){
					String s = (String) msg.obj;
					if(s != null)
						tracker.trackPageView(s);					
				}
				break;
			case CMD_EXIT:
				if(tracker != null)
					tracker.stop();
				// Quitting the looper ends the analytics thread and discards any pending delayed
				// CMD_DISPATCH.
				getLooper().quit();
				break;
			case CMD_DISPATCH:
				if(tracker != null)
					tracker.dispatch();
				// Each dispatch schedules the next one, giving a 20-second cycle that begins in
				// init and lasts until the looper quits.
				rescheduleDispatch();
				break;
			default:
				break;
			}
		}
		
		private void init(){
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start(ua, MainApp.this.getBaseContext());
			rescheduleDispatch();
		}
	
		private void rescheduleDispatch(){
 			sendEmptyMessageDelayed(CMD_DISPATCH, 20*1000);
		}
	}
	
	
}
