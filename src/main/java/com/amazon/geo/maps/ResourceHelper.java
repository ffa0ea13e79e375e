/*
 * Loads drawables and bitmaps from the resources of the installed "com.amazon.platform" package
 * rather than the calling app. Both loaders first fetch that package's Resources through
 * getAmazonPlatformResource. They return null when the package is absent or the resource yields
 * nothing, and they bump a metrics counter on each such failure.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

public class ResourceHelper {

	private static final String TAG = "Map-ResourceHelper";
	private static final boolean DEBUG = false;
	
	public static Drawable loadDrawable(Context context, int amznResourceID) {

		Drawable d = null;
		
		Resources res = getAmazonPlatformResource(context);
		
		if (null != res) {	            
            d = res.getDrawable(amznResourceID);
            if (null == d) {
            	MetricsHelper.incrementGlobalAndPerAppCounters("logWTF.ResourceHelper.loadDrawable.resourceNotFound");           	
            } else {
            	//we set the right drawable dimension to be drawered with the center of the image that coincide with point of the geopoint
            	int hWidth = d.getIntrinsicWidth()/2;
            	int hHeight = d.getIntrinsicHeight()/2;
            	// Centres the bounds on the origin, so drawing after translating the canvas to a
            	// point centres the image on it; a 40x30 image gets bounds (-20,-15,20,15), and an
            	// odd width of 41 still becomes 40 through integer division.
            	d.setBounds(-hWidth, -hHeight, hWidth, hHeight);
            }
        }
		
		return d;

	}
	
	public static Bitmap loadBitmap(Context context, int amznResourceID) {

		Bitmap b = null;

		
		Resources res = getAmazonPlatformResource(context);
		
		if (null != res) {	            
            // BitmapFactory returns null when the resource cannot be decoded, which the next check
            // counts.
            b = BitmapFactory.decodeResource(res, amznResourceID);

            if (null == b) {
            	MetricsHelper.incrementGlobalAndPerAppCounters("logWTF.ResourceHelper.loadBitmap.resourceNotFound");            	
            }
        }
			
			
		return b;
	}

	
	public static Resources getAmazonPlatformResource(Context context) {
		
		PackageManager pm = context.getPackageManager();
		
		Resources res = null;
		try {			
            res = pm.getResourcesForApplication("com.amazon.platform");
		}
		catch (PackageManager.NameNotFoundException e) {
			// A missing package is reported as null, so both loaders skip loading and return null.
			res = null;
			// Metrics counter
        	MetricsHelper.incrementGlobalAndPerAppCounters("logWTF.ResourceHelper.getAmazonPlatformResource.amazonPlatformApkNotFound");
		}		
		return res;		
	}
	
}
