package com.garnelix.shoppingaio.utils;

import java.util.HashMap;

public class DataMap extends HashMap<Integer, Object>{
	/*
	 * Helper class to keep additional data in data_map for adapters
	 */
	private static final long serialVersionUID = -742934109084673384L;
	/**
	 * Integer keys for this map's entries. FILTER and DATA must keep distinct values.
	 */
	public static final int FILTER = 1;
	public static final int DATA = 2;
}
