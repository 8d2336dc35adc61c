package net.galmevel;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import net.galmevel.act.NoteDisplayActivity;

/**
 * Base for adapters that supply the location manager. Here getLocation returns null and
 * stopUpdates does nothing.
 */
public class AbstractLocAdapter {

	/**
	 * Never assigned in this class. It must be set before addProximityAlert is called, or that
	 * call throws NullPointerException.
	 */
	protected LocationManager mLocationManager;
	
	public static final String INTENT_LOCATION_ALERT = "LocationAlert"; // don't change
	public static final String LATITUDE_E6 = "LATITUDE";
	public static final String LONGITUDE_E6 = "LONGITUDE";
	public static final String ACCURACY = "ACCURACY";

	public static class NoLocationException extends Exception {

		private static final long serialVersionUID = 5116942647677666071L;
		@Override
		public String toString() {
			return "location is not set";
		}
		
	}

	/**
	 * 10 * 60 * 1000 = 600,000 ms.
	 */
	protected static final long TEN_MINUTES = 10*60*1000;
	
	/**
	 * Constructor
	 * @param context
	 */
	public AbstractLocAdapter(Context context) {

	}

	/**
	 * get the location manager that is being managed by the sub-class
	 * @return
	 */
	public LocationManager getLocationManager() {
		return mLocationManager;
	}

	/**
	 * request a location proximity alert for a note
	 * @param context
	 * @param noteId
	 * @param latitude
	 * @param longitude
	 * @param radius
	 */
	public void addProximityAlert(Context context, long noteId, double latitude, double longitude, float radius) {

		Intent intent = new Intent();
		intent.setClass(context, NoteDisplayActivity.class);
		Bundle bundle=new Bundle();                                      
		bundle.putLong(BaseColumns._ID, noteId);                     
		bundle.putString(INTENT_LOCATION_ALERT, INTENT_LOCATION_ALERT);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Extras are not part of PendingIntent matching. The note id cast to int is the request
		// code, giving one PendingIntent per note with that note's extras.
		PendingIntent proximityIntent = PendingIntent.getActivity(context, (int)noteId, intent, 0);        
		// An expiration of -1 means the alert does not expire.
		getLocationManager().addProximityAlert(latitude, longitude, radius, -1, proximityIntent);

	}

	public static void openGoogleMaps(Context context, double latitude,
			double longitude, String caption) throws NoLocationException {

		// Exactly 0,0 is treated as "not set", so that point itself cannot be opened. caption must
		// be non-null, since it is trimmed below.
		if (latitude==0 && longitude==0) {
			throw new NoLocationException();
		}

		// use Google Maps to show the location
		context.startActivity (
				new Intent(
						android.content.Intent.ACTION_VIEW, 
						Uri.parse("geo:0,0?q="+latitude+","+longitude+ " (" +caption.trim()+")")
						)
				);

	}

	public android.location.Location getLocation() {
		return null;
	}

	public void stopUpdates() {
		
	}

}
