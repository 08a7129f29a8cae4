/*
 * Client for the catalog web API. Most request methods build URLs from a shared parameter set
 * carrying the session id, and every request goes through readData. readData adds the stored
 * cookie, retries, parses the JSON body and saves any returned session id to Settings for later
 * requests. Operation listeners hear when each URL is requested, answered or failed, and a single
 * timeout listener hears of socket failures and offline mode. The last scan search result is kept
 * behind its own lock.
 */
package com.garnelix.shoppingaio.provider;

import android.net.Uri;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.cursor.ScanSearchResult;
import com.garnelix.shoppingaio.cursor.myfinds.MyFindsCache;
import com.garnelix.shoppingaio.engine.Settings;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TheFindServiceManager {
    public static TheFindServiceManager INSTANCE = new TheFindServiceManager();	
	private final static String TAG = TheFindServiceManager.class.getSimpleName();

	private static final String QUERY_SEPARATOR = "?";


	public static final String SEARCH_URL = "http://api.catalog.example/search/new.js";

	public static final String MYFIND_API_URL = "http://api.catalog.example/myfinds/list.js";

	private static final String ACCOUNT_INFO = "http://api.catalog.example/user/info.js";

    private static final String NEW_API_URL = "http://api.catalog.example/";
    private static final String MYFIND_ADD_API_URL = NEW_API_URL + "myfinds/add.js";
    private static final String MYFIND_REMOVE_API_URL = NEW_API_URL + "myfinds/remove.js";	
	
	/**
	 * Read and written only under scanResultLock, through the accessors below.
	 */
	private ScanSearchResult scansLastResult;
	
	/**
	 * Both values are milliseconds and feed createHttpClient: 25 s to wait for data on an open
	 * socket, 30 s to open a connection.
	 */
	public final static int	SOCKET_TIMEOUT = 25000;
	public final static int CONNECTION_TIMEOUT = 30000;
	/**
	 * Applied in createHttpClient as the per-route connection cap, not as an overall limit.
	 */
	public final static int	MAX_TOTAL_CONNECTIONS = 15;
	   
    /**
     * Built once per instance from the pooled thread-safe client below, so concurrent readData
     * calls share its connections.
     */
    private HttpClient httpClient = createHttpClient();
    private Object scanResultLock;    
    private ISocketTimeoutListener socketTimeoutListener;    
    private MyFindsCache myFindsCache = new MyFindsCache();
	
    public interface ISocketTimeoutListener
    {
       public void onSocketTimeout();
    }
     	
    public void setSocketTimeoutListener(ISocketTimeoutListener listener)
    {
       socketTimeoutListener = listener;
    }
		
	public TheFindServiceManager()	
	{	
		scanResultLock = new Object();
	}
	
	/**
	 * A set, so adding the same listener twice has no effect; notification order follows the hash
	 * set and is not defined.
	 */
	private Set<IServiceOperationListener> operationListeners = new HashSet<IServiceOperationListener>();

	public MyFindsCache getMyFinds()
	{
		return myFindsCache;
	}

	public void addServiceOperationListener(IServiceOperationListener listener)
	{
		operationListeners.add(listener);
	}
		
	public void removeServiceOperationListener(IServiceOperationListener listener)
	{
		operationListeners.remove(listener);
	}

	private void fireRequestOperation(String url)
	{
		for(IServiceOperationListener listener: operationListeners)
			listener.requested(url);
	}

	private void fireResponseOperation(String url)
	{
		for(IServiceOperationListener listener: operationListeners)
			listener.responsed(url);
	}
	
	private void fireFailedOperation(String url)
	{
		for(IServiceOperationListener listener: operationListeners)
			listener.failed(url);
	}
	
	public ScanSearchResult getScansLastResult() {
		synchronized(scanResultLock)
		{
			return scansLastResult;	
		}
	}

	public void setScansLastResult(ScanSearchResult scansLastResult) {
		synchronized(scanResultLock)
		{
			this.scansLastResult = scansLastResult;			
		}
	}

	/**
	 * Parses apiUrl and replaces its query with the encoded one built from queryParams; with null
	 * params the URL is returned unchanged.
	 */
	private Uri createUri(String apiUrl,
			Map<String, Object> queryParams)
	{
		Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon();
		
		if(queryParams != null)
		{
			String query = buildQueryFromMap(queryParams);			
			uriBuilder.encodedQuery(query);
		}
		
		return uriBuilder.build();
	}
	
	/**
	 * Joins non-null entries as key=value with '&', encoding only the values, so keys must already
	 * be URL-safe. {q: "red shoes", page: null} yields "q=red%20shoes"; an empty map yields "".
	 * Order follows the map's iteration.
	 */
	public static String buildQueryFromMap(Map<String, Object> queryParameters)
	{
		StringBuffer queryBuf = new StringBuffer();
		boolean first = true;
		for(Map.Entry<String, Object> keyVal : queryParameters.entrySet())
		{
			Object val = keyVal.getValue();
			if(val == null)
				continue;			
			
			if(first)			
				first = false;			
			else
				queryBuf.append("&");
					
			String key = keyVal.getKey();					
			queryBuf.append(key);
			queryBuf.append("=");
			
			String value = Uri.encode(val.toString());			
			queryBuf.append(value);				
		}
				
		return queryBuf.toString();
	}

	/**
	 * Base parameters for account requests: API version, filter version and the current session
	 * id, which readData may have refreshed. A new mutable map each call, so callers can add keys.
	 */
	private Map<String, Object> createMyFindsParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(ServiceConstants.API_VERSION_KEY, ServiceConstants.API_VERSION_VALUE);
		params.put(ServiceConstants.APP_FILTER_VERSION_KEY, ServiceConstants.APP_FILTER_VERSION_VALUE);
		params.put(ServiceConstants.SESSION_ID_KEY, Settings.getInstance().getSessionId());
		return params;
	}
	
	/**
	 * Returns null when offline, on a non-200 status, or when every attempt fails.
	 */
	public JSONObject loadMyFindsList(ListType listType) throws Exception {

		Map<String, Object> params = createMyFindsParams();
		params.put(ServiceConstants.LIST_TYPE, listType.getName());
		Uri uri = createUri(TheFindServiceManager.MYFIND_API_URL, params);

		return readData(uri.toString());
	}

	public JSONObject loadAccountInfo() throws Exception {

		Map<String, Object> params = createMyFindsParams();
		Uri uri = createUri(ACCOUNT_INFO, params);
		return readData(uri.toString());
	}
	
	/**
	 * Shared body of addToList and removeFromList, which differ only in the endpoint; the item
	 * type goes out as the string form of its numeric value.
	 */
	private JSONObject listOperation(String url, ListType listType, ProductType itemType, String itemId) throws Exception {
		Map<String, Object> params = createMyFindsParams();
		params.put(ServiceConstants.LIST_TYPE, listType.getName());
		params.put(ServiceConstants.ITEM_TYPE, String.valueOf(itemType.getValue()));
		params.put(ServiceConstants.ITEM_ID, itemId);

		Uri uri = createUri(url, params);

		return readData(uri.toString());
	}

	/**
	 * Returns the first value whose itemid equals itemId, or null. Each value must be a JSON
	 * object with an itemid string, else JSONException; itemId must not be null.
	 */
	public JSONObject findMyFindsListItem(JSONObject listJson, String itemId) throws JSONException {
		Iterator<String> iterator = listJson.keys();
		while(iterator.hasNext()) {
			JSONObject item = listJson.getJSONObject(iterator.next());
			if(itemId.equals(item.getString("itemid"))) {
				return item;
			}
		}
		return null;
	}

	public String findMyFindsListItemKey(JSONObject listJson, String itemId) throws JSONException {
		Iterator<String> iterator = listJson.keys();
		while(iterator.hasNext()) {
			String key = iterator.next();
			JSONObject item = listJson.getJSONObject(key);
			if(itemId.equals(item.getString("itemid"))) {
				return key;
			}
		}
		return null;
	}
	
	public JSONObject addToList(ListType listType, ProductType itemType, String itemId) throws Exception {
		return listOperation(MYFIND_ADD_API_URL, listType, itemType, itemId);
	}
	
	public JSONObject removeFromList(ListType listType, ProductType itemType, String itemId) throws Exception {
		return listOperation(MYFIND_REMOVE_API_URL, listType, itemType, itemId);
	}
	
	/**
	 * The query is appended after '?' as is, so the caller must pass it already encoded, for
	 * example from buildQueryFromMap.
	 */
	public JSONObject search(String query) throws Exception
	{
		String url = SEARCH_URL + QUERY_SEPARATOR + query;
		return readData(url);
	}
	
	/**
	 * A non-200 status returns null at once, with no retry and no failed event. Any other
	 * exception fires a failed event and tries again, so one call can fire several.
	 */
	private JSONObject readData(String url) throws Exception {
		HttpGet httpGet = new HttpGet(url);

		// The stored cookie string, when set, is sent on every request this method makes.
		String cookie = Settings.getInstance().getCookies();
		if(cookie != null) {
			httpGet.addHeader("Cookie", cookie);
		}
		fireRequestOperation(url);

		// Offline mode skips the network and reports like a socket failure.
		if(!Settings.getInstance().isOffline())
		{			
				// up to three attempts; a socket failure or a timeout stops retrying
				for(int i = 0; i < Constants.RETRY_COUNT; i++)
				{												
					HttpEntity entity = null;
					try {
						try {
							HttpResponse response = httpClient.execute(httpGet);
							entity = response.getEntity();
		
							if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
								return null;
							}

							byte[] byteEntity = EntityUtils.toByteArray(entity);
		
							fireResponseOperation(url);	
							
							String strEntity = new String(byteEntity);
		
							JSONObject responseJson = new JSONObject(strEntity);
		
							// A session id in any response replaces the stored one, so requests
							// built later by createMyFindsParams carry it.
							if(responseJson.has(ServiceConstants.SESSION_ID_KEY)) {
								Settings.getInstance().setSessionId(responseJson.getString(ServiceConstants.SESSION_ID_KEY));
							}

							return responseJson;
						}
						finally
						{
							// Consuming the entity releases the pooled connection on the early
							// null return and on exceptions too; without it the per-route pool
							// could run dry.
							if(entity != null)
								entity.consumeContent();
						}
					}
               catch(SocketException se)
               {
                  fireFailedOperation(url);     
                  
                  if(socketTimeoutListener != null)
                     socketTimeoutListener.onSocketTimeout();

                  break;
               }					
               catch(InterruptedIOException te)
               {
                  // a connect or read timeout, as a socket failure
                  fireFailedOperation(url);
                  if(socketTimeoutListener != null)
                     socketTimeoutListener.onSocketTimeout();
                  break;
               }
					catch (Exception e)
					{
						// Other failures, such as a JSON parse error, fall through to the next
						// attempt.
						fireFailedOperation(url);
					}
				}		
		}
		else     
		{					
			fireFailedOperation(url);	
			
			if(socketTimeoutListener != null)
		       socketTimeoutListener.onSocketTimeout();
		}
		
		return null;
	}
	
    public static HttpClient createHttpClient() 
    {    	
    	HttpParams basicParams = new BasicHttpParams();    	
    	// Every route gets the same cap; the overall connection total is left at the library
    	// default.
    	ConnManagerParams.setMaxConnectionsPerRoute(basicParams, new ConnPerRoute() {
    	            @Override
    	            public int getMaxForRoute( HttpRoute route ) {
    	                return MAX_TOTAL_CONNECTIONS;
    	            }					
    	        });    	
    	HttpConnectionParams.setConnectionTimeout(basicParams, CONNECTION_TIMEOUT);
    	HttpConnectionParams.setSoTimeout(basicParams, SOCKET_TIMEOUT);
    	
    	// With stale checking off, a pooled connection the server has closed is not tested before
    	// reuse; its failure shows up as an exception in the request.
    	HttpConnectionParams.setStaleCheckingEnabled(basicParams, false);
    	
    	
    	HttpClientParams.setAuthenticating(basicParams, false);
    	HttpClientParams.setRedirecting(basicParams, true);
    	
    	SchemeRegistry schemeRegistry = new SchemeRegistry();    	
    	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	
        schemeRegistry.register(
        		new Scheme("https", SSLSocketFactory.getSocketFactory(), 443)); 
    	
    	// The thread-safe manager lets several threads call execute on this one client at once.
    	ClientConnectionManager manager = new ThreadSafeClientConnManager(basicParams, schemeRegistry);    	    	    	    	
    	return new DefaultHttpClient(manager, basicParams);
    }		
}
