/*
 * Converts between GeoPoint and Location, turns place names, zip codes and coordinates into points
 * or names, and reads the last known device location. Lookups send a GET through the caller's
 * HttpClient, parse the body into a JSONObject and read the first Placemark entry. Errors are
 * swallowed, so callers get an empty object, a (0,0) point, a null name or an empty string instead
 * of an exception.
 */
package com.garnelix.shoppingaio.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.garnelix.shoppingaio.R;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoCodingHelper {

    /**
     * Prints the raw micro-degree integers, not degrees: a point at 37.422006, -122.084095 gives
     * "37422006, -122084095".
     */
    public static String toString(GeoPoint p) {
        int lat = p.getLatitudeE6();
        int lon = p.getLongitudeE6();
        return String.valueOf(lat) + ", " + lon;
    }

    public static Location convert(GeoPoint p) {
        // Dividing by one million gives degrees again, e.g. 37422006 becomes 37.422006.
        double lat = p.getLatitudeE6() / 1E6;
        double lon = p.getLongitudeE6() / 1E6;
        Location result = new Location("");
        result.setLatitude(lat);
        result.setLongitude(lon);
        return result;
    }

    public static GeoPoint convert(Location l) {
        double lat = l.getLatitude();
        double lon = l.getLongitude();
        // The int cast truncates toward zero, so 37.4220069 becomes 37422006; digits past the
        // sixth decimal are lost.
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    /**
     * Returns the parsed response, or an empty JSONObject (never null) when the request, the read
     * or the parse fails.
     */
    private static JSONObject getJsonFromZip(String param, HttpClient httpClient) {
        HttpGet httpget = new HttpGet("http://maps.google.com/maps/geo?q=" + Uri.encode(param) + "&output=json&oe=utf-8&sensor=false&key=" + R.string.map_api_key + "gl=us");
        StringBuilder builder = new StringBuilder();

        HttpResponse response = null;
        HttpEntity entity = null;
        try {
            response = httpClient.execute(httpget);
            entity = response.getEntity();
            InputStream content = entity.getContent();
            int ch;
            while ((ch = content.read()) != -1) {
                builder.append((char) ch);
            }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (entity != null) {
                    // Consuming the entity in finally frees the response content even when reading
                    // failed.
                    entity.consumeContent();
                }
            } catch (IOException e) {
            }
        }


        // Starting empty means a partial or empty body that fails to parse leaves an object with
        // no Placemark key.
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(builder.toString());

        } catch (JSONException e) {
        }
        return json;
    }

    private static GeoPoint parseJsonForGeoPoint(JSONObject json) {
        Double longitude = new Double(0);
        Double lattitude = new Double(0);
        try {
            // The coordinates array holds longitude first, then latitude, so [-122.08, 37.42, 0]
            // gives GeoPoint(37420000, -122080000); if the path is missing, both stay 0 and the
            // result is the point (0,0).
            longitude = ((JSONArray) (json.get("Placemark"))).getJSONObject(0).getJSONObject("Point").getJSONArray("coordinates").getDouble(0);
            lattitude = ((JSONArray) (json.get("Placemark"))).getJSONObject(0).getJSONObject("Point").getJSONArray("coordinates").getDouble(1);
        } catch (JSONException e) {
        }
        return new GeoPoint((int)(lattitude * 1E6), (int)(longitude * 1E6));
    }

    private static String parseJsonForName(JSONObject json) {
        String lName = null;
        try {
            // Null here is what ValidateLocation treats as an unknown place.
            lName = ((JSONArray) (json.get("Placemark"))).getJSONObject(0).getString("address");
        } catch (JSONException e) {
        }
        return lName;
    }

    /**
     * No validity check: an unknown name yields the point (0,0), not null.
     */
    public static GeoPoint getLocationPointFromName(String locationName, HttpClient httputils) {
        JSONObject json = getJsonFromZip(locationName, httputils);
        return parseJsonForGeoPoint(json);
    }

    public static class GeoPointData {
        public GeoPoint geopoint;
        public String locationName;

        public GeoPointData(final GeoPoint geoPoint, final String name) {
            geopoint = geoPoint;
            locationName = name;
        }
    }

    public static GeoPointData ValidateLocation(String locationName, HttpClient httputils) {
        GeoPointData valid_location = null;
        Integer int_name = null;
        try {
            int_name = new Integer(locationName);
        } catch (NumberFormatException e) {
        }
        // Exactly five characters that parse as an int are sent as a zip code, text that does not
        // parse is sent as a place name, and other numbers such as "1234" return null without any
        // request; "12345678901" is beyond int range, fails to parse and takes the place-name
        // route.
        if (int_name != null && locationName.length() == 5) {
            JSONObject json = getJsonFromZip(locationName, httputils);
            String name = parseJsonForName(json);
            if (name != null) {
                valid_location = new GeoPointData(parseJsonForGeoPoint(json), name);
            }
        } else if (int_name == null) {  // Valid city name or whatsoever
            JSONObject json = getJsonFromZip(locationName, httputils);
            String name = parseJsonForName(json);
            if (name != null) {
                valid_location = new GeoPointData(parseJsonForGeoPoint(json), name);
            }
        }
        return valid_location;
    }

    public static String getAdressFromLocation(GeoPoint location, HttpClient httputils) {
        JSONObject json = getJsonFromLocation(location, httputils);
        return getPointAdress(json);
    }

    private static JSONObject getJsonFromLocation(GeoPoint location, HttpClient httputils) {
        double lat = location.getLatitudeE6() / 1E6;
        double lon = location.getLongitudeE6() / 1E6;
        // The query uses decimal degrees, e.g. "37.422006,-122.084095", scaled down from the
        // point's micro-degrees.
        String param = "http://maps.google.com/maps/geo?q=" + Uri.encode(String.valueOf(lat) + "," + String.valueOf(lon)) + "&output=json&oe=utf-8&sensor=false&key=" + R.string.map_api_key + "gl=us";
        HttpGet httpget = new HttpGet(param);
        StringBuilder builder = new StringBuilder();

        HttpResponse response = null;
        HttpEntity entity = null;
        try {
            response = httputils.execute(httpget);
            entity = response.getEntity();
            InputStream content = entity.getContent();
            int ch;
            while ((ch = content.read()) != -1) {
                builder.append((char) ch);
            }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (entity != null) {
                    entity.consumeContent();
                }
            } catch (IOException e) {
            }
        }


        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(builder.toString());

        } catch (JSONException e) {
        }
        return json;
    }

    private static String getPointAdress(JSONObject json) {
        String adress = "";
        try {
            // Every level down to SubAdministrativeArea and Locality must be present; otherwise
            // the result stays the empty string.
            adress = ((JSONArray) (json.get("Placemark"))).getJSONObject(0).getJSONObject("AddressDetails").getJSONObject("Country").getJSONObject("AdministrativeArea").getJSONObject("SubAdministrativeArea").getJSONObject("Locality").getString("LocalityName");
        } catch (JSONException e) {
        }
        return adress;
    }

    public static GeoPointData getLocationFromGPS(Activity ctx) {
        Location loc = null;
        LocationManager locM = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locM != null) {
            Criteria c = new Criteria();
            c.setAccuracy(Criteria.ACCURACY_COARSE);
            // Passing true restricts the choice to enabled providers, so null means none meets the
            // coarse-accuracy criteria.
            String best_provider = locM.getBestProvider(c, true);
            if (best_provider != null) {
                // Only the cached last fix is read and no update is requested, so this is null
                // when the provider has no fix yet.
                loc = locM.getLastKnownLocation(best_provider);
            }
        }
        // The name is null because no address lookup is done for GPS results.
        return loc != null ? new GeoPointData(new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6)), null) : null;
    }
}
