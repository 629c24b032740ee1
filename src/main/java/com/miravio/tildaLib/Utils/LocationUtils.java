package com.miravio.tildaLib.Utils;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.miravio.tildaLib.Utils.Logger.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This utility class is the envelope for location. it handle all the location logic.
 *
 * It uses the Google fused location API when available, and falls back to the
 * ordinary system location API when the fused API is missing or fails.
 * New fixes are broadcast with {@link #GOT_LOCATION} and resolved to an address name.
 */
public class LocationUtils implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	LocationListener,
	android.location.LocationListener
{
	public static final String GOT_LOCATION = "LocationUtils.GotLocation";

	// Client for the fused location provider
	private GoogleApiClient mGoogleApiClient;

	// Parameters of the fused location updates
	private LocationRequest mLocationRequest;

	private static final String TAG = LocationUtils.class.getSimpleName();
	private static final Object syncObject = new Object();
	private static LocationUtils sInstance = null;
	private static final long TWO_MINUTES = 1000 * 60 * 2;
	private static long UPDATE_INTERVAL =
			TimeUnit.SECONDS.toMillis(10);

	private Location mLocation = null;
	private String mLocationName = null;
	private Context mContext = null;

	public static LocationUtils GetInstance(final Context context)
	{
		// Only the first caller's context is stored. Later calls get the same instance whatever
		// context they pass.
		synchronized (syncObject)
		{
			if(sInstance == null)
				sInstance = new LocationUtils(context);
		}
		return sInstance;
	}


	/**
	 * Two null providers match, one null does not, and case is ignored.
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equalsIgnoreCase(provider2);
	}
	/** Determines whether one Location reading is better than the current Location fix
	 *
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 * @return true if the new Location is better, based on recency and accuracy.
	 */
	protected static boolean isBetterLocation(Location location, Location currentBestLocation) {

		boolean retVal = false;
		// Only currentBestLocation may be null; location is read below in every other case.
		if (currentBestLocation == null) {
			// A new location is always better than no location
			retVal = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// TWO_MINUTES is 120000 ms. Past that in either direction, time alone decides.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
					.getAccuracy());
			// Unless the fix is significantly newer, accuracy that differs by less than 50 rejects
			// it as drift. The int cast truncates: accuracies 10.0 and 59.9 give a delta of 49,
			// which is refused.
			boolean isDrift = Math.abs(accuracyDelta) < 50; // kindof drift

			if (isDrift && !isSignificantlyNewer)
				retVal = false;
			// If it's been more than two minutes since the current location, use
			// the new location
			// because the user has likely moved.
			else if (isSignificantlyNewer)
				retVal = true;
			else if (isSignificantlyOlder)
				retVal = false; // If the new location is more than two minutes
			else
			{
				// older, it must be worse
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// && binds before ||. The fix wins if it is more accurate, or newer and not less
				// accurate, or newer, at most 200 worse and from the same provider.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of
				// timeliness,
				// and accuracy
				retVal = isMoreAccurate
								||
								// location is newer and not less accurate
								isNewer
								&& !isLessAccurate
								||
								// less accurate but within a reasonable range + location is
								// newer + from same provider.
								isNewer
								&& !isSignificantlyLessAccurate
								&& isFromSameProvider;
			}

		}
		return retVal;
	}

	private LocationUtils(final Context context)
	{
		mContext = context;

		try
		{
			mGoogleApiClient = new GoogleApiClient.Builder(context).
					addConnectionCallbacks(this).
					addOnConnectionFailedListener(this).
					addApi(LocationServices.API).
					build();

			// Create the LocationRequest object, with balanced power and accuracy.
			mLocationRequest = new LocationRequest();
			// Both intervals use the same 10 second value.
			mLocationRequest.setInterval(UPDATE_INTERVAL);
			mLocationRequest.setFastestInterval(UPDATE_INTERVAL);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

			mGoogleApiClient.connect();

		}
		catch(Throwable th) // No Fused location at all
		{
			// Any failure building or connecting the fused client switches to system providers.
			Logger.e(TAG, "NO FUSED LOCATION " + th.toString());
			connectToService();
		}
	}

	public Location getLocation()
	{
		return mLocation;
	}

	public String getLocationName()
	{
		return mLocationName;
	}

	public void Start()
	{
		// Stop first so listeners from an earlier start are removed before new ones are
		// registered.
		Stop();
		try
		{
			// Null after closeFuse, so once fused location has failed, Start uses the system
			// providers.
			if(mGoogleApiClient != null)
			{
				mGoogleApiClient.connect();
				return;
			}
		}
		catch(Throwable th){}

		connectToService();
	}

	public void Stop()
	{
		if(mGoogleApiClient != null)
		{
			try
			{
				mGoogleApiClient.disconnect();
			}
			catch(Throwable th1){}
			try
			{
				mGoogleApiClient.disconnect();
			}
			catch(Throwable th2){}
		}
		try
		{
			LocationManager lms = (LocationManager)mContext.
				getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			// Runs in both modes. Every exception is swallowed, so Stop never throws.
			lms.removeUpdates(this);
		}
		catch(SecurityException se) // No self permission
		{ // if cannot get the updates, what can i do...
		}
		catch(Throwable th2){} // see nothing
	}

	private void connectToService()
	{
		Location bestFix = null;

		try
		{
			LocationManager lms = (LocationManager)mContext.
				getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

			List<String> matchingProviders = lms.getProviders(true);
			for (String provider : matchingProviders)
			{
				// Every enabled provider gets this listener with a 10 second minimum time and no
				// minimum distance.
				lms.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this);

				Location loc = lms.getLastKnownLocation(provider);
				// Keeps the best last known fix across providers, skipping providers that have
				// none.
				if (loc != null && isBetterLocation(loc, bestFix))
				{
					bestFix = loc;
				}
			}
		}
		catch(SecurityException se) // No self permission
		{
			Logger.e(TAG, " onConnected " + se.toString());
		}
		catch(Throwable th2)
		{
			Logger.e(TAG, "connectToService onConnected " + th2.toString());
		}
		// This fix is broadcast even if a location is already known.
		if(bestFix != null)
		{
			broadcastLocation(bestFix);
			updateAddress(bestFix);
		}
	}


	private void broadcastLocation(Location loc)
	{
		Intent locationIntent = new Intent();
		locationIntent.setAction(GOT_LOCATION);
		// The action and the extra key are the same string.
		locationIntent.putExtra(GOT_LOCATION,loc);
		mContext.sendBroadcast(locationIntent );
	}

	@Override
	public void onConnected(Bundle connectionBundle)
	{
		try
		{
			Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			// mLocation is set only when an address lookup finishes, so every fix that arrives
			// before that is broadcast.
			if(location != null && mLocation == null)
			{
				broadcastLocation(location);
			}
			if(location != null && isBetterLocation(location, mLocation))
			{
				updateAddress(location);
			}// else noop...(broadcast only first time of no updates)

			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient,
					mLocationRequest,
					this);
			// Reaching the code below means fused location failed and is dropped for good.
			return;
		}
		catch(SecurityException se)
		{
			Logger.e(TAG,"FUSED LOCATION onConnected " + se.toString());
		}
		catch(Throwable th2)
		{
			Logger.e(TAG, "FUSED LOCATION onConnected " + th2.toString());
		}

		closeFuse();
		connectToService();
	}

	@Override
	public void onConnectionSuspended(int i)
	{
	}

	private void closeFuse()
	{
		try
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
		catch(Throwable th1){}
		try
		{
			mGoogleApiClient.disconnect();
		}
		catch(Throwable th2){}
		finally
		{
			// Null marks fused location as abandoned, so Start then goes to the system providers.
			mGoogleApiClient = null;
		}
	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		Logger.e(TAG, "FUSED LOCATION FAILED " + connectionResult);
		closeFuse();
		connectToService();
	}


	@Override
	public void onLocationChanged(Location location)
	{
		// Same rule as in onConnected: until a lookup completes, each fix is broadcast.
		if(mLocation == null)
		{
			broadcastLocation(location);
		} // else noop...(broadcast only first time of no updates)

		if(isBetterLocation(location,  mLocation))
		{
			updateAddress(location);
		}
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}


	@Override
	public void onProviderEnabled(String provider)
	{
	}


	@Override
	public void onProviderDisabled(String provider)
	{
	}

	private void updateAddress(final Location location)
	{
		// Read on the calling thread and shared by all three lookups.
		final Locale currentLocale = mContext.getResources().getConfiguration().locale;
		SystemUtils.startTask(new AsyncTask<Void, Void, Void>()
		{
			List<Address> addresses = null;

			private void appendAddr(StringBuilder sb, String str)
			{
				if (!TextUtils.isEmpty(str)) {
					// Skips text already present anywhere in the builder. For example, locality
					// "Springfield" is dropped after the line "1 Main St, Springfield".
					if (sb.indexOf(str) == -1) {
						if (sb.length() > 0)
							sb.append(", ");
						sb.append(str);
					}
				}
			}

			private String processList(List<Address> addresses1)
			{
				String retVal = null;
				if (addresses1 != null && addresses1.isEmpty() == false)
				{
					int count = addresses1.size();
					for(int i=0;i<count; i++)
					{
						final Address address = addresses1.get(i);
						final StringBuilder sb = new StringBuilder();
						// This is -1 when the address has no lines, so the loop is skipped.
						final int linesCount = address.getMaxAddressLineIndex();
						for(int j=0; j<=linesCount; j++)
							appendAddr(sb, address.getAddressLine(j));
						appendAddr(sb, address.getLocality());
						appendAddr(sb, address.getPostalCode());
						appendAddr(sb, address.getCountryName());
						retVal = sb.toString();
						// The first address that yields text wins. Otherwise the last, empty,
						// string is returned, or null when there are no addresses.
						if(TextUtils.isEmpty(retVal) == false)
							break;
					}
				}
				return retVal;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				synchronized (syncObject)
				{
					// Location and name are set together on the main thread. The location becomes
					// current even when every lookup failed and the name is null.
					mLocation = location;
					mLocationName = processList(addresses);
				}
			}
			@Override
			protected Void doInBackground(Void... params)
			{
				Geocoder geocoder = new Geocoder(mContext, currentLocale);
				try
				{
					addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				}
				catch(Throwable th)
				{
					Logger.e(TAG, "Geocoder " + th.toString()); // and move to other places
				}
				// fall back to the web geocoding services
				if((addresses == null) || (addresses.size() == 0))
				{
					// Order is the platform Geocoder, then Google web, then Baidu. Each runs only
					// if the previous one gave null or an empty list.
					addresses = getAddressFromGoogle(location.getLatitude(), location.getLongitude(), currentLocale);
					if((addresses == null) || (addresses.size() == 0))
					{
						addresses = getAddressFromBaidu(location.getLatitude(), location.getLongitude(), currentLocale);
						if((addresses == null) || (addresses.size() == 0))
						{
						}
					}
				}
				return null;
			}
		});
	}


	public static List<Address> getAddressFromBaidu(double latitude, double longitude, final Locale currentLocale)
	{
		String baiduStationUrl ="http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&callback=renderReverse&output=json&location=%1$f,%2$f";
		// Locale.ENGLISH keeps '.' as the decimal separator in the coordinates.
		String addressStr = String.format(Locale.ENGLISH,baiduStationUrl,latitude,longitude);
		String place = HttpUtils.doHttpUrlConnectionAction(addressStr,null,null,null);
		List<Address> addresses = null;
		// Null means no response or unparseable JSON. An empty list means it parsed but had no
		// formatted_address.
		if(TextUtils.isEmpty(place) == false)
		{
			// 29 is the length of this prefix. Removing it and the trailing ')' leaves bare JSON.
			if(place.startsWith("renderReverse&&renderReverse("))
				place = place.substring(29);
			if(place.endsWith(")"))
				place = place.substring(0,place.length()-1);
			try
			{
				JSONObject jo = new JSONObject(place);
				JSONObject result = jo.getJSONObject("result");
				String addrStr = result.optString("formatted_address");
				addresses = new ArrayList<Address>();
				if(TextUtils.isEmpty(addrStr) == false)
				{
					Address adr = new Address(Locale.CHINESE);
					adr.setAddressLine(0,addrStr);
					addresses.add(adr);
				}
			}
			catch(Throwable th)
			{
				addresses = null;
			}
		}
		return addresses;
	}


	public static List<Address> getAddressFromGoogle(double latitude, double longitude,final Locale currentLocale)
	{
		String googleStationUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true";
		String addressStr = String.format(Locale.ENGLISH,googleStationUrl,latitude,longitude);
		// The locale's toString form is appended, for example "en_US".
		addressStr = addressStr + "&language=" + currentLocale;
		String formattedAddress ;
		String place = HttpUtils.doHttpUrlConnectionAction(addressStr,null,null,null);
		List<Address> addresses = null;
		if(TextUtils.isEmpty(place) == false)
		{
			try
			{
				JSONObject jo = new JSONObject(place);

				addresses = new ArrayList<Address>();
				String status = jo.getString("status");
				// A status other than OK gives an empty list, not null. Only the first result is
				// used, and an OK reply with no results throws and yields null.
				if("OK".equalsIgnoreCase(status))
				{
					JSONArray results = jo.getJSONArray("results");
					JSONObject stat = results.getJSONObject(0);
					formattedAddress = stat.getString("formatted_address");
					Address adr = new Address(Locale.getDefault());
					adr.setAddressLine(0,formattedAddress);
					addresses.add(adr);
				}
			}
			catch(Throwable th)
			{
				addresses = null;
			}
		}
		return addresses;
	}
}
