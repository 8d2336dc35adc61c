package net.galmevel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.util.List;

/**
 * feature switches depending on the plan and A/B tests
 */
public class Feature {
	public static boolean showAds(Context context ){
		if( AdManager.sBlockAdsAfterUpgradeTransaction ){
			return false;
		}
		if( Config.getMyPlan( context ) == Plan.FREE ){
			// hide ads in the first 2 weeks after installation
			if( "always".equals( ABTesting.getTestVariant(context, "Ads" )  ) ){
				return true;
			}
			long firstrun = PreferenceManager.getDefaultSharedPreferences(context).getLong("first_run_time", 0);
			if( firstrun <= 0 ){
				return true;
			} else {
				long weeks_used = ( (System.currentTimeMillis() - firstrun) / 1000 /60 / 60 / 24 / 7) ;
				return weeks_used >= 2;
			}
			
		} else {
			return false;
		}
	}
	
	public static boolean suggestFirstNoteCreation( Context context ){
		// do not start for "simple" intro
		if( "simple".equals( ABTesting.getTestVariant(context, "Intro" ) )  ){
			return false;
		}
		long lastShown = PreferenceManager.getDefaultSharedPreferences(context).getLong("first_notes_shown", 0);
		return lastShown <= 0;
	}
	
	public static boolean encryptionEnabled( Context context ){
		return Config.getMyPlan( context ) != Plan.FREE;
	}
	
	public static boolean gestureSearchEnabled( Context context ){
		return Config.getMyPlan( context ) != Plan.FREE;
	}
	
	public static boolean highResFotosCloudEnabled( Context context ){
		return Config.getMyPlan( context ) == Plan.PREMIUM;
	}
	
	public static boolean fullCloudSyncEnabled( Context context ){
		return Config.getMyPlan( context ) == Plan.PREMIUM;
	}
	
	
	public static long allowedMemoryUsage( Context context ){
		switch( Config.getMyPlan( context ) ){
		case PRO:
			return 5 * 1024 * 1024;
		case PREMIUM:
			return 200 * 1024 * 1024;
		default:
			// free
			return 5 * 1024 * 1024;
		}
	}
	
	/**
	 * note: this only shows if this plan can just increase
	 * cloud storage usage with the running storage policy
	 * for the COMPLETE USER ACCOUNT ( including complete cloud storage usage )
	 */
	public static boolean memoryUsageOkInPlan( Context context ){
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences( context );
		return    defaultSharedPreferences.getLong("cloud_used_s3_mem", 0 ) 
				+ defaultSharedPreferences.getLong("cloud_used_aws_mem", 0 ) <= allowedMemoryUsage( context )	;
				
	}
	
	public static boolean canHandleCameraIntent( Context context ){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
		return list.size() > 0;
	}
	
	
}
