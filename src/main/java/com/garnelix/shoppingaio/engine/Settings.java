/*
 * Holds the app's process-wide session and location state in one eagerly created singleton and
 * persists part of it in the private "settings" shared preferences. loadSettings must run first
 * with a Context: it binds the preferences once and reads the session id, uid, cookies, location,
 * email and Facebook flag. saveSettings writes those same six values back and does nothing before
 * loading. User name, geopoint, login and offline flags live only in memory. The class also caches
 * SDK level checks and keeps a registry of location-change subscribers keyed by integer id.
 */
package com.garnelix.shoppingaio.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.maps.GeoPoint;
import com.garnelix.shoppingaio.utils.GeoCodingHelper.GeoPointData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Settings {
	private static final String TAG = Settings.class.getSimpleName();

	private static final String SESSION_ID = "SESSION_ID";
	private static final String UID = "UID";
	private static final String COOKIES = "COOKIES";
	private static final String LOCATION = "LOCATION";
	private static final String USER_EMAIL = "USER_EMAIL";
	private static final String IS_FB = "IS_FB";

	private String sessionId;
	private String uid;
	private String cookies;
	private String userName;
	private String location;
	private String email;	
	private Boolean isFB;

	private GeoPoint geopoint;
	private SharedPreferences settings;

	private boolean isLoggedIn = false;
	private boolean offline = false;
	private static boolean isAtleastEclair = false;
	private static boolean isAtleastFroyo = false;
	private static Settings instance = new Settings();
	/**
	 * Lock shared by loadSettings and saveSettings so that binding and writing the preferences do
	 * not interleave.
	 */
	private Object syncObj = new Object();

	/**
	 * Synchronized map, so subscribers can be added from several threads.
	 */
	private Map<Integer, IGeoPointLocationChanged> geoLocationSubscribers
			= Collections.synchronizedMap(new HashMap<Integer,Settings.IGeoPointLocationChanged>());

	private Settings()
	{
		try
		{
			// Eclair means any level above Donut. A VerifyError while reading the SDK level leaves
			// both flags false.
			isAtleastEclair = getSdkVersion() > Build.VERSION_CODES.DONUT;
			isAtleastFroyo = getSdkVersion() >= Build.VERSION_CODES.FROYO;
		}
		catch (VerifyError e)
		{
			isAtleastEclair = false;
			isAtleastFroyo = false;
		}
	}

	public interface IGeoPointLocationChanged{

		void onChanged(GeoPointData locationData, String query);

		void onFailed();
	}

	public static Settings getInstance()
	{
		return instance;
	}

	public static int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	public static boolean isAtleastEclair()
	{
		return isAtleastEclair;
	}

	public static boolean isAtleastFroyo()
	{
		return isAtleastFroyo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @param cookies the cookies to set
	 */
	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	/**
	* @return the cookies
	*/
	public String getCookies() {
		return cookies;
	}

	/**
	 * @param uid the uid to set
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	public String getLocation() {
		return location;
	}

	public String getEmail()
	{
		return this.email;
	}

	public Boolean isFB()
	{
		return isFB;
	}

	public void setFB(Boolean fb)
	{
		this.isFB = fb;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public GeoPoint getGeopoint()
	{
		return this.geopoint;
	}

	public void setGeopoint(GeoPoint geopoint)
	{
		this.geopoint = geopoint;
	}

	public GeoPointData createGeoPointData() {
		return new GeoPointData(geopoint, location);
	}

	/**
	 * Copies the name into location and the point into geopoint; createGeoPointData rebuilds the
	 * pair from these two fields.
	 */
	public void setGeoPointData(GeoPointData data) {
		setLocation(data.locationName);
		setGeopoint(data.geopoint);
	}

	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		isLoggedIn = loggedIn;
	}

	public void setOffline(boolean offline)
	{
		this.offline = offline;
	}

	public boolean isOffline()
	{
		return offline;
	}

	public void addGeoLocationSubscriber(int id, IGeoPointLocationChanged locationSubscriber)
	{
		// The first subscriber stored for an id stays; later ones with the same id are ignored.
		if (geoLocationSubscribers.get(id) == null)
			geoLocationSubscribers.put(id, locationSubscriber);
	}

	/**
	 * Returns the live synchronized map, not a copy, so iterating it needs a synchronized block on
	 * the map.
	 */
	public Map<Integer, IGeoPointLocationChanged> getGeoLocationSubscribers()
	{
		return geoLocationSubscribers;
	}

	public void loadSettings(Context context)
	{
		synchronized (syncObj) {
			// Loads only once: later calls, or calls with a null context, leave the in-memory
			// values untouched.
			if(settings == null && context != null)
			{
				settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

				this.sessionId = settings.getString(SESSION_ID, null);
				this.uid = settings.getString(UID, null);
				this.cookies = settings.getString(COOKIES, null);
				this.location = settings.getString(LOCATION, null);
				this.email = settings.getString(USER_EMAIL, null);
				// A missing flag reads as false, while missing string values read as null.
				this.isFB  = settings.getBoolean(IS_FB, false);
			}
		}
	}

	public void saveSettings()
	{
		synchronized (syncObj) {
			// Before loadSettings has bound the preferences, this call saves nothing.
			if(settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				editor.putString(SESSION_ID, this.sessionId);
				editor.putString(UID, this.uid);
				editor.putString(COOKIES, this.cookies);
				editor.putString(LOCATION, this.location);
				editor.putString(USER_EMAIL, this.email);
				editor.putBoolean(IS_FB, isFB);
				// commit writes synchronously and blocks the calling thread until the values are
				// stored.
				editor.commit();
			}
		}
	}
}
