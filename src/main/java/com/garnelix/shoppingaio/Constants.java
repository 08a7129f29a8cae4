/*
 * Compile-time settings shared across the app: HTTP retry, timeout and pool limits, thumbnail
 * sizes, service endpoints grouped in nested classes, and URL templates filled in elsewhere.
 */
package com.garnelix.shoppingaio;

public class Constants {
	public static final int RETRY_COUNT = 3;
	/**
	 * Milliseconds, as MainApp passes it to HttpConnectionParams; 30000 is 30 seconds, and the
	 * socket timeout below is 15 seconds.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;
	public static final int SOCKET_TIMEOUT = 15000;
	/**
	 * MainApp applies this as the limit for each route, not as a limit on the whole pool.
	 */
	public static final int MAX_TOTAL_CONNECTIONS = 15;
	public static final String THE_FIND_URL = "http://www.shopsite.example";
	/**
	 * The list adapters pass these to AsyncDrawable.loadImage as the size for row thumbnails.
	 */
	public static final int THUMBNAIL_WIDTH = 90;
	public static final int THUMBNAIL_HEIGHT = 90;
	public static final int BIG_THUMBNAIL_WIDTH = 130;
	public static final int BIG_THUMBNAIL_HEIGHT = 130;
	/** Show debug information for all components */
	public static final boolean DBG = false;

	public static class TheFind {
		public static final String NEW_API_URL = "http://api.shopsite.example/";
		public static final String API_KEY = "YOUR_API_KEY";
		public static final String API_VERSION = "0.1";
		public static final String LOGIN_API_URL = "https://api.shopsite.example/user/login.js";
		/**
		 * Built from NEW_API_URL when the class initializes, so it is NEW_API_URL followed by
		 * user/info.js.
		 */
		public static final String ACCOUNT_INFO = Constants.TheFind.NEW_API_URL + "user/info.js";
		public static final String LOGOUT_API_URL = "http://api.shopsite.example/user/logout.js";
	}

	public static class FB {
		public static final String THEFIND_AUTHORITY = "api.shopsite.example";
		public static final String CONNECT_CANCEL = "fbconnect:cancel";
		public static final String FLUID = "fl-uid";
		public static final String FLSID = "flsid";
	}
	
	public static class Analitics{
		public static final String HOME_SCREEN = "/virt_home/androidapp/";
	}
	
	public static final String AD = "ad";
	public static final String HIDE_PRICE = "hideprice";
	
	/**
	 * Uses FB.THEFIND_AUTHORITY as the host, so both constants must name the same server.
	 */
	public static final String LOGIN_URL = "http://" + Constants.FB.THEFIND_AUTHORITY + "/user/login?" +
            "step=auth&authmethod=facebook&fbargs[sdk]=ios&fbargs[type]=user_agent";

    /**
     * A String.format template with four positional arguments: the first pair fills saddr and the
     * second pair fills daddr.
     */
    public static final String DIRECTIONS_URL = "http://maps.google.com/maps?saddr=%1$s,%2$s&daddr=%3$s,%4$s";
    
    public static final String PRIVACY_URL = "http://www.shopsite.example/main/PrivacyPolicy.fhtml";

    /** 10 km */
    public static final int DISTANCE_FOR_MAP_REQUERY = 10000;
}
