package com.welvonex.vimobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Static helpers over private SharedPreferences files and over image files in the external cache
 * directory. The private constructor keeps the class from being instantiated.
 */
public class Cache {

	private final static String TAG = "Cache";

    /**
     * Prevents instantiation, since every member is static.
     */
    private Cache() { }

    /**
     * Returns a String value from the cache.
     * 
     * @param context
     *            the application's context.
     * @param preferencesName
     *            the name of the file that will contain the data.
     * @param key
     *            the name of the preference to retrieve.
     * @param defValue
     *            value to return if this preference does not exist.
     * @return the preference String value if it exists, or defValue.
     * 
     * @throws ClassCastException
     *             if there is a preference with this name that is not a
     *             String.
     */
    public static String getString(Context context, String preferencesName,
            String key, String defValue) {
        // Going through the application context means every caller reaches the same named
        // preferences file, whatever Activity or Service it passes in.
        SharedPreferences settings = context.getApplicationContext()
                .getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }
    
    /**
     * Stores a boolean value to the cache.
     * 
     * @param context
     *            the application's context.
     * @param preferencesName
     *            the name of the file that will contain the data.
     * @param key
     *            the key under which to store the value.
     * @param value
     *            the value to be saved.
     * @return true if the new values were successfully written to persistent
     *         storage.
     */
    public static boolean putBoolean(Context context, String preferencesName,
            String key, boolean value) {
        SharedPreferences.Editor settings = context.getApplicationContext()
                .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .edit();
        settings.putBoolean(key, value);
        // commit writes to disk synchronously and reports the outcome, so it blocks the calling
        // thread until the write ends.
        return settings.commit();
    }

    /**
     * Stores a String value to the cache.
     * 
     * @param context
     *            the application's context.
     * @param preferencesName
     *            the name of the file that will contain the data.
     * @param key
     *            the key under which to store the value.
     * @param value
     *            the String value to be saved.
     * @return true if the new values were successfully written to persistent
     *         storage.
     */
    public static boolean putString(Context context, String preferencesName,
            String key, String value) {
        SharedPreferences.Editor settings = context.getApplicationContext()
                .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .edit();
        settings.putString(key, value);
        return settings.commit();
    }

    /**
     * Stores an int value to the cache.
     * 
     * @param context
     *            the application's context.
     * @param preferencesName
     *            the name of the file that will contain the data.
     * @param key
     *            the key under which to store the value.
     * @param value
     *            the int value to be saved.
     * @return true if the new values were successfully written to persistent
     *         storage.
     */
    public static boolean putInt(Context context, String preferencesName,
            String key, int value) {
        SharedPreferences.Editor settings = context.getApplicationContext()
                .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .edit();
        settings.putInt(key, value);
        return settings.commit();
    }
    
    /**
     * Returns a boolean value from the cached data.
     * 
     * @param context
     *            the application's context.
     * @param preferencesName
     *            the name of the file that will contain the data.
     * @param key
     *            the name of the preference to retrieve.
     * @param defValue
     *            value to return if this preference does not exist.
     * @return the preference boolean value if it exists, or defValue.
     * 
     * @throws ClassCastException
     *             if there is a preference with this name that is not a boolean.
     */
    public static boolean getBoolean(Context context, String preferencesName,
            String key, boolean defValue) {
        SharedPreferences settings = context.getApplicationContext()
                .getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    /**
     * Returns an int value from the cached data.
     * 
     * @param context
     *            the application's context.
     * @param preferencesName
     *            the name of the file that will contain the data.
     * @param key
     *            the name of the preference to retrieve.
     * @param defValue
     *            value to return if this preference does not exist.
     * @return the preference int value if it exists, or defValue.
     * 
     * @throws ClassCastException
     *             if there is a preference with this name that is not an int.
     */
    public static int getInt(Context context, String preferencesName,
            String key, int defValue) {
        SharedPreferences settings = context.getApplicationContext()
                .getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    /**
     * Write bitmap image to disk. Use to build disk cache for bitmaps.
     * 
     * @param context
     * 		A valid context.
     * @param group
     * 		The group name.
     * @param key
     *      The key of the image.
     * @param bitmap
     *      Bitmap object to be written to disk.
     * @return
     *      true if successly wrote file; false, otherwise.
     */
    public static boolean putBitmap(Context context, String group, String key, Bitmap bitmap) {
    	// getBitmap must build exactly the same name. Group "THUMBNAIL_CACHE" with key "3" gives
    	// "THUMBNAIL_CACHE_3".
    	String filename = group + "_" + key;
    	// The platform may clear this cache directory when space runs low, so a missing file must
    	// be treated as an ordinary miss.
    	File file = new File(context.getApplicationContext().getExternalCacheDir(), filename);    	
    	
    	if (file.exists() == true) {
    		file.delete();
    	}
    	
    	boolean result = false;
    	
    	FileOutputStream ostream = null;
    	try {
	    	ostream = new FileOutputStream(file);
	    	// JPEG quality runs 0 to 100 and is set to 70 here. JPEG stores no alpha, so
	    	// transparent pixels are not kept.
	    	bitmap.compress(Bitmap.CompressFormat.JPEG, 70, ostream);
			ostream.flush();
			ostream.close();
			result = true;
    	}
    	catch (Exception ex) {
    		//do nothing;
    	}
    	finally {
    		// Also closes the file when compress or flush failed.
    		try {
    			if (ostream != null)
    				ostream.close();
    		}
    		catch (Exception ex) {
    			//do nothing;
    		}
    	}
    	
    	// This method never throws. Any failure while opening, compressing, flushing or closing
    	// comes back only as false.
    	return result;
    }
    
    /**
     * Get bitmap image from disk cache.
     * 
     * @param context
     * 		A valid context.
     * @param group
     * 		The group name.
     * @param key
     *      The key of the image.
     * @return
     *      The cached bitmap; null, otherwise.
     */
    public static Bitmap getBitmap(Context context, String group, String key) {
    	
    	String filename = group + "_" + key;    	
    	Bitmap bitmap  = null;
    
    	try {
	    	File file = new File(context.getApplicationContext().getExternalCacheDir(), filename);
	    	
	    	if (file.exists()) {
	    		// A missing file leaves the result null, and so does a file that cannot be decoded
	    		// or any exception on the way.
	    		bitmap = BitmapFactory.decodeFile(file.getPath());
	    	}
    	}
    	catch (Exception ex)
    	{
    		//do nothing as bitmap is already null
    	}
    	
    	return bitmap;
    }
}
