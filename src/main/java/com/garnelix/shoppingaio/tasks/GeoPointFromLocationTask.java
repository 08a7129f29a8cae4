/*
 * Geocodes a typed location and reports the result to one listener and, optionally, to every
 * subscriber registered in Settings. A static flag shared by all instances lets only one lookup
 * run at a time; a task started during another's lookup returns at once and notifies no one. The
 * optional handler gets message 320 when this task takes the flag and 321 when it releases it.
 */
package com.garnelix.shoppingaio.tasks;

import android.os.Handler;

import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.utils.GeoCodingHelper;

import java.util.Iterator;
import java.util.Map;

public class GeoPointFromLocationTask extends DefaultTask
{
	public final static String TAG = GeoPointFromLocationTask.class.getSimpleName();
	
	private Handler handler;
	private String locationText;	
	private static Boolean isLoading = false;
	// isLoading is reassigned, so the threads lock this one object instead
	private static final Object loadingLock = new Object();
	private Settings.IGeoPointLocationChanged listener;
	private boolean globalNotification = false;
	
	public GeoPointFromLocationTask(String locText, Handler handler, Settings.IGeoPointLocationChanged listener)
	{
		this(locText, handler, listener, false);
	}
	
    public GeoPointFromLocationTask(String locText, Handler handler)
    {
    	this(locText, handler, null);
    }

    /**
     * globalNotification decides whether all Settings subscribers are told as well as listener.
     */
    public GeoPointFromLocationTask(String locText, Handler handler, Settings.IGeoPointLocationChanged listener, boolean globalNotification)
    {
    	this.listener = listener;
    	locationText = locText;
    	this.handler = handler;
    	this.globalNotification = globalNotification;
    }
    
    public boolean isGlobalNotification() 
    {
		return globalNotification;
	}

	public void setGlobalNotification(boolean globalNotification) 
	{
		this.globalNotification = globalNotification;
	}
    
    /**
     * Clears the shared flag at once, so another task may start while this one's lookup is still
     * returning.
     */
    protected void onCanceled()
	{
		synchronized(loadingLock)
		{
            isLoading = false;
		}
	}
    
    protected void performaTask() throws Exception	    
    {    	    	    
    	synchronized (loadingLock) 			
    	{
    		if(isLoading)
    			return;
    		
    		if(handler != null)
    			handler.sendEmptyMessage(320);
    		
			isLoading = true;
		}    		    		     	  	
    	
    	if(!isCanceled())
    	{
			// Empty or null text clears the stored location and geopoint and reports data with
			// both fields null, so listeners get onChanged, not onFailed.
			if(locationText != null && locationText.length() > 0)
			{			
				GeoCodingHelper.GeoPointData data = GeoCodingHelper.ValidateLocation(locationText, getHttpClient());
				// When validation gives nothing, the raw text is reported with no point, so
				// listeners still get onChanged.
				if(data == null)
				{
					data = new GeoCodingHelper.GeoPointData(null, locationText);
				}

			    if(!isCanceled())			
			    	notifyLocationChanges(data, getLocationText());
			}
			else
			{
				Settings.getInstance().setLocation(null);
				Settings.getInstance().setGeopoint(null);
				
				//fire event for other listeners
				notifyLocationChanges(new GeoCodingHelper.GeoPointData(null, null), "");
			}
    	}
				
		// Runs even after a cancel, so the flag is released and 321 still reaches the handler.
		synchronized (loadingLock) 			
    	{    			
			isLoading = false;				
			if(handler != null)
    			handler.sendEmptyMessage(321);
		}    				
	}
    
    private void notifyLocationChanges(GeoCodingHelper.GeoPointData data, String locationText)
    {
    	if(listener != null)
    		notifyLocationChanges(listener, data, locationText);
    	
    	if(globalNotification)
    		notifyLocationChangesGlobal(data, locationText);    
    }
 			
	/**
	 * A null subscriber map is ignored.
	 */
	public static void notifyLocationChangesGlobal(GeoCodingHelper.GeoPointData data, String locationText)
    {
		Map<Integer, Settings.IGeoPointLocationChanged> listeners = Settings.getInstance().getGeoLocationSubscribers();
		if(listeners != null)
		{
			Iterator<Settings.IGeoPointLocationChanged> iterator = listeners.values().iterator();
			while(iterator.hasNext())
				notifyLocationChanges(iterator.next(), data, locationText);			
		}
    }
	
	/**
	 * onFailed fires only for null data; performaTask always passes non-null data.
	 */
	public static void notifyLocationChanges(Settings.IGeoPointLocationChanged listener, GeoCodingHelper.GeoPointData data, String locationText)
    {
		if(data != null)	
			listener.onChanged(data, locationText);	
		else		
			listener.onFailed();
    }

	public String getLocationText()
	{
		return locationText;
	}    	    	
}
