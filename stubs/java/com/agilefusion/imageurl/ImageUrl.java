// Replacement for the agilefusion ImageUrl resize helper: the image URL with w and h query parameters,
// which the replacement server honours on its own image URLs.
package com.agilefusion.imageurl;

public class ImageUrl {

	public static String generate(String url, int width, int height) {
		if (url == null)
			return null;
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "w=" + width + "&h=" + height;
	}
}
