/*
 * Groups helpers for Android resources and strings, each obtaining the application context from
 * MobileApplication when it needs one. Name-based lookups go through getResourceId, which yields 0
 * for an unknown name. getDrawable treats 0 as "not found" and returns null, while
 * getLocalizedString returns the name itself. The turn helpers cut a file path down to its base
 * name, between the last separator and the last dot, and add a prefix to form a resource name.
 * Instances come from the lazily created singleton returned by getInstance.
 */
package com.dorritec.polnav.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.app.MobileApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ResourceHelper {
    private static final String TAG = "l0";
    private static ResourceHelper instance;

	private ResourceHelper() {
		
	}
	
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getCause());
		}
	}
	
    public static ResourceHelper getInstance()
    {
        if (instance == null)
        {
            instance = new ResourceHelper();
        }
        return instance;
    } 
	
    /**
     * Returns the stream's text decoded as UTF-8 with line breaks removed, or an empty string for
     * a null stream. The stream is closed afterwards, and an IOException yields whatever was read
     * before it.
     */
    public String convertInputStreamToString(InputStream inputStream) {
 
        StringBuilder result = new StringBuilder();

        try {
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                try {
                    String inputStr;
                    while ((inputStr = bufferedReader.readLine()) != null)
                    	result.append(inputStr);
                } finally {
                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();
                }
            }
        
        } catch (IOException ignored) {
            AppLogger.debug2(TAG, "convertInputStreamToString exception.");
        }
 
        return result.toString();
    }

    /**
     * Converts a drawable to a bitmap that can be drawn
     *
     * @param drawable The drawable to convert
     * @return The newly converted bitmap
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable gives back its own bitmap. Any other drawable is rendered at its
        // intrinsic size onto a new ARGB bitmap, which also resets the drawable's bounds.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        } else {
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }    
    
    public int parseCoordinate(String coordinate) {
    	float flatOrLon;
		try {
			flatOrLon = Float.valueOf(coordinate);
		} catch (NumberFormatException e) {
			flatOrLon = 0;
			AppLogger.debug2(TAG, "getCoordinateFromApp exception. coordinate:" + coordinate);
		}
		
		// Converts decimal degrees to whole units of 1e-5 degree; "121.56789" gives 12156789, and
		// unparsable text yields 0.
		return Math.round(flatOrLon * 100000);
    }
    
    public Drawable getDrawable(int resource) {
    	if (0 == resource)
    		return null;
    	
    	Context context = MobileApplication.getInstance().getAppContext();
    	context.getResources();
    	Drawable drawable = null;
    	try {
    		drawable = ContextCompat.getDrawable(context, resource);
    		// Bounds are set to the minimum size so the drawable can be drawn without further
    		// sizing; a missing resource or any other failure is logged and null is returned.
    		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		} catch (Exception e) {
			AppLogger.debug2(TAG, "getDrawable exception:" + e.getMessage());
		}
    	
    	return drawable;
    }
    
    public Drawable getDrawableByName(String resourceName){
    	return getDrawable(getResourceId(resourceName, "drawable"));
    }
    
    public int getResourceId(String name, String defType){
    	if (name == null || defType == null)
    		return 0;
    	
    	Context context = MobileApplication.getInstance().getAppContext();
    	int id = 0;
    	try {
    		// getIdentifier returns 0 when the app package has no resource of that name and type.
    		id = context.getResources().getIdentifier(name, defType, context.getPackageName());
		} catch (Exception e) {
			AppLogger.debug2(TAG, "getResourceIdFromString name:" + name + " defType:" + defType + " exception:" + e.getMessage());
		}
    	
    	return id;
    }
    
    public String getString(int resource){
    	Context context = MobileApplication.getInstance().getAppContext();
    	String str = "";
    	try {
    		str = context.getString(resource); 
		} catch (Exception e) {
			AppLogger.debug2(TAG, "getString exception:" + e.getMessage());
		}
    	
    	return str;
    }
    
    public int getStringId(String resourceName){
    	return getResourceId(resourceName, "string");
    }
    
    public String getTurnIconName(String resourceName){
    	// A backslash takes priority as the separator, and the last slash is used only when none
    	// exists; when neither is found, the name starts at index 0. For example, "icons\turn
    	// left.png" becomes "turnlist_turn_left".
    	int sIdx = resourceName.lastIndexOf('\\');
		sIdx = sIdx == -1 ? resourceName.lastIndexOf('/') : sIdx;	// 檔名字尾開始到 '.' 之間的文字
		int eIdx =  resourceName.lastIndexOf('.');
		String name = "turnlist_" + resourceName.substring(sIdx + 1, eIdx).replace(" ", "_");
		
		return name;
    }    
    
    public int getTurnResourceId(String resourceName, String typrPrefix) {
    	int sIdx = resourceName.lastIndexOf('\\');
		sIdx = sIdx == -1 ? resourceName.lastIndexOf('/') : sIdx;	// 檔名字尾開始到 '.' 之間的文字
		int eIdx =  resourceName.lastIndexOf('.');
		String name;
		try {
			name = typrPrefix + resourceName.substring(sIdx + 1, eIdx).replace(" ", "_");
		} catch (StringIndexOutOfBoundsException e) {
			AppLogger.debug2("TurnResourceId", "name=" + resourceName);
			return 0;
		}
		
		return getResourceId(name, "drawable");
    }
    
    public String getTurnResourceName(String resourceName, String typrPrefix) {
    	int sIdx = resourceName.lastIndexOf('\\');
		sIdx = sIdx == -1 ? resourceName.lastIndexOf('/') : sIdx;	// 檔名字尾開始到 '.' 之間的文字
		int eIdx =  resourceName.lastIndexOf('.');
		String name;
		try {
			name = typrPrefix + resourceName.substring(sIdx + 1, eIdx).replace(" ", "_");
		} catch (StringIndexOutOfBoundsException e) {
			AppLogger.debug2("TurnResourceId", "name=" + resourceName);
			return "null";
		}
		
		return name;
    }    
     
    public String getLocalizedString(String textName) {
    	int stringId = getStringId(textName);
    	// An unknown key is returned unchanged instead of a localized string.
    	return stringId == 0? textName: getString(stringId);
    }
      
    public boolean isNumeric(String string) {
    	int i = string.length();
    	
     	// Accepts only unsigned decimal digits without a leading zero: "0" and "120" pass, "012"
     	// and "-1" fail, and an empty string passes because the loop never runs.
     	if (i > 1 && string.startsWith("0"))
     		return false;
     	      
    	while (--i >= 0)  
    		if (!Character.isDigit(string.charAt(i)))  
    				return false; 
    	
    	return true;  
    }
}
