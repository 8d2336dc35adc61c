package net.galmevel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Bitmap manager collects bitmaps during your application,
 * it implements finalize to cleanup all bitmap data when it is
 * is garbage collected, you can call freeAll when bitmaps are no 
 * longer needed.
 * 
 *
 */
public class BitmapManager {

	/**
	 * freeAll does not empty this list, so a later call, including from finalize, recycles the
	 * same bitmaps again.
	 */
	ArrayList<Bitmap> mBitmaps = null;

	public BitmapManager() {
		mBitmaps  = new ArrayList<Bitmap>();
	}

	public void join(Bitmap bitmap) 
	{
		mBitmaps.add(bitmap);
	}

	public void freeAll() 
	{

		// cleanup
		for (Bitmap b : mBitmaps) {
			if (b!=null) { 
				b.recycle();
			}
		}
	}

	@Override
	protected void finalize () throws Throwable {
		freeAll();
		super.finalize();
	}

	public static Bitmap decodeMinimumDataFromFile(String pathname, int minimumSize)  {

		File f = new File(pathname);
		FileInputStream in = null;

		// scale if too large
		try {

			//decode image size only
			BitmapFactory.Options o = new BitmapFactory.Options();
			// First pass reads only the dimensions, so no pixel memory is allocated.
			o.inJustDecodeBounds = true;
			in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			int size = 0;
			// Worked example: a 4000 px wide image with minimumSize 500 starts at size 2000.
			// Halving gives 1000, then 500, so scale is 4 and the decoded width is 1000.
			if (o.outWidth > o.outHeight) {
				//  landscape, use width
				size = o.outWidth/2;
			} else {
				// portrait use height
				size = o.outHeight/2;
			}

			//Find the correct scale value. It should be the power of 2.
			int scale=1;
			while(size > minimumSize) { 
				scale*=2;
				size /=2;
			}

			//decode with larger inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			if (Config.TESTMODE) Log.i("GalmeVel", "BitmapManager scale="+scale);
			in = new FileInputStream(f);
			return BitmapFactory.decodeStream(in, null, o2);

		} catch (Exception e) {
			Log.e("GalmeVel", "error reading picture file: " + e.toString()); 
		} catch (Throwable e) { // oom
			Log.e("GalmeVel", "error reading picture file: " + e.toString()); 
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
		}
		return null;
	}

}
