/*
 * Answers lookups against XML configuration files bundled in the app's assets: brand icon ids for
 * a country, fuel and discount price, a language for a map directory, whether a map directory or a
 * point supports app link, and whether a motor or speed-camera map's version date is recent
 * enough. Each file is parsed with Simple XML's Persister into an ElementXMLConfigGroup tree the
 * first time a method needs it, then cached in a field of the one shared instance. A failed load
 * leaves the field null, so the next call tries the file again. Lookups walk the tree by element
 * value (findByValue) for keys such as country or map directory, and by element name (findByName)
 * for children such as version or bbox. Four of the checks return true at once while FeatureGate
 * is active, before any file is read.
 */
package com.dorritec.polnav.mobile.manager;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.quickdialog.ElementXMLConfig;
import com.dorritec.polnav.mobile.quickdialog.ElementXMLConfigGroup;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.core.Persister;

public class MapVersionConfig {
	
    /**
     * The *_KEY values are element names passed to findByName; the .xml values are asset paths
     * passed to loadConfig.
     */
    private static final String VERSION_KEY		  			= "version";
    private static final String EXPIRE_DATE_KEY			  	= "expireDate";
    private static final String MAP_DIR_NAME_KEY		  		= "map_dir_name";
    private static final String BBOX_KEY					  	= "bbox";
    private static final String LANGUAGE_KEY					= "PolnavLanguage";	
    private static final String BRAND_ICON_FILE			  	= "BrandIconList.xml";
    private static final String MOTOR_MAP_VERSION_FILE   	= "MotorMapVersion.xml";
    private static final String TRUCK_MAP_VERSION_FILE   	= "TruckMapVersion.xml";
    private static final String APP_LINK_SUPPORT_FILE  		= "AppLinkSupport.xml";
    private static final String APP_LINK_LANGUAGE_FILE = "AppLinkLanguage.xml";
    private static final String SPEED_CAMERA_MAP_VERSION_FILE = "EnhanceSpeedCameraMapVersion.xml";
    
    /**
     * Created on first getInstance call; the cached groups below live as long as this instance.
     */
    private static MapVersionConfig instance;
    
    /**
     * Each group stays null until its file loads successfully, so a missing or unparsable asset is
     * retried on every call that needs it.
     */
    private ElementXMLConfigGroup brandIconConfig = null;
    private ElementXMLConfigGroup motorMapConfig  = null; 
    private ElementXMLConfigGroup appLinkSupportConfig = null;
    private ElementXMLConfigGroup appLinkLanguageConfig = null;
    private ElementXMLConfigGroup speedCameraMapConfig = null;
    
    public static MapVersionConfig getInstance() {
    	if(instance == null) {
    		instance = new MapVersionConfig();
    	}
    	return instance;
    }
    private MapVersionConfig() {
    }
    
    /**
     * Opens the named asset and deserializes its root into an ElementXMLConfigGroup. Any exception
     * while opening or reading is printed and swallowed, so callers get null instead of an
     * exception. The stream is closed in finally whether or not parsing succeeded.
     */
    private ElementXMLConfigGroup loadConfig(String mapVerConfigXml) {
    	ElementXMLConfigGroup mapVersionConfig = null;
    	InputStream inFile = null;
    	try {
    		inFile = MobileApplication.getInstance().getContext().getAssets().open(mapVerConfigXml);
    		Persister serializer = new Persister();
    		
			mapVersionConfig = serializer.read(ElementXMLConfigGroup.class, inFile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inFile != null) {
				try {
					inFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return mapVersionConfig;
    }
    
    /**
     * Appends the integer value of every child found under the path country, then fuelId, then
     * discountPriceId. For example, fuelId 3 and discountPriceId 1 look for the group valued "3"
     * inside the country's group, then the group valued "1" inside that. Returns with brandIcons
     * unchanged if the file did not load, brandIcons is null, or any step is not a group.
     */
    public void getBrandIcons(String country, int fuelId, int discountPriceId, ArrayList<Integer> brandIcons) {
        if(brandIconConfig == null) {
			brandIconConfig = loadConfig(BRAND_ICON_FILE);
        }

        if(brandIconConfig == null || brandIcons == null)
            return ;

        ElementXMLConfig countryElement = brandIconConfig.findByValue(country);
        if(!(countryElement instanceof ElementXMLConfigGroup)) {
            return ;
        } 

        ElementXMLConfig fuelIdElement = ((ElementXMLConfigGroup)countryElement).findByValue(String.valueOf(fuelId));
        if(!(fuelIdElement instanceof ElementXMLConfigGroup)) {
            return ;
        }
		ElementXMLConfig priceIdElement = ((ElementXMLConfigGroup)fuelIdElement).findByValue(String.valueOf(discountPriceId));
        if(!(priceIdElement instanceof ElementXMLConfigGroup)) {
            return ;
        }
        List<ElementXMLConfig> iconElements = ((ElementXMLConfigGroup)priceIdElement).getElements();
        if(iconElements == null)
        	return;
        
        for(ElementXMLConfig iconElement : iconElements) {
        	if(iconElement == null)
        		continue;
        	// A non-numeric icon value makes Integer.valueOf throw NumberFormatException; icons
        	// added before it stay in the list.
        	brandIcons.add(Integer.valueOf(iconElement.getValue()));
        }
    }
    
    /**
     * Returns the text of the PolnavLanguage child of the group whose value equals mapDir. Returns
     * null when the file did not load, mapDir is null, the entry is missing or not a group, or it
     * has no such child.
     */
    public String getPolnavLanguage(String mapDir) {
        if(appLinkLanguageConfig == null) {
        	appLinkLanguageConfig = loadConfig(APP_LINK_LANGUAGE_FILE);
        }

        if(appLinkLanguageConfig == null || mapDir == null)
            return null;

        ElementXMLConfig mapDirElement = appLinkLanguageConfig.findByValue(mapDir);
        if(!(mapDirElement instanceof ElementXMLConfigGroup)) {
        	// unsupported map, no language
        	AppLogger.debug2("InitialLog", "getPolnavLanguage has no language:" + mapDir);
        	return null;
        } 

        ElementXMLConfig languageElement = ((ElementXMLConfigGroup)mapDirElement).findByName(LANGUAGE_KEY);
        if(languageElement == null) {
            return null;
        }

        return languageElement.getValue();
    }
    
    /**
     * Returns true when mapDir matches a top-level entry, or when (x, y) falls inside the bbox of
     * any top-level group. Returns false when the file did not load or mapDir is null, even if the
     * point would lie in a bbox.
     */
    public boolean isAppLinkSupported(String mapDir, int x, int y) {
        if (FeatureGate.getInstance().isActive()) {
            return true;
        }

        if(appLinkSupportConfig == null) {
        	appLinkSupportConfig = loadConfig(APP_LINK_SUPPORT_FILE);
        }

        if(appLinkSupportConfig == null || mapDir == null)
            return false;

        // Any element with this value counts, whether or not it is a group.
        ElementXMLConfig mapDirElement = appLinkSupportConfig.findByValue(mapDir);
        if(mapDirElement != null) {
            AppLogger.debug2("InitialLog", "isSupportAppLink mapDir found, true.");
            return true;
        } 
        
        // otherwise check whether the location lies in a supported map's bounding box
        for(ElementXMLConfig mapElement : appLinkSupportConfig.getElements()) {
        	if(!(mapElement instanceof ElementXMLConfigGroup))
        		continue;
        	
        	//check bbox
        	ElementXMLConfig bboxElement = ((ElementXMLConfigGroup)mapElement).findByName(BBOX_KEY);
        	if(bboxElement == null) 
        		continue;
        	
        	try {
        		// The bbox text is "left,top,right,bottom" and every bound is inclusive:
        		// "10,20,30,40" contains (10, 40) but not (31, 25). A bbox with fewer than four
        		// fields or a non-numeric field throws; the exception is printed and the loop
        		// moves on to the next map.
        		String[] bboxCoords = bboxElement.getValue().split(",");
        		int left =  Integer.parseInt(bboxCoords[0]);
        		int top = Integer.parseInt(bboxCoords[1]);
        		int right = Integer.parseInt(bboxCoords[2]);
        		int bottom = Integer.parseInt(bboxCoords[3]);
        		
        		if(x >= left && x <= right && y >= top && y <= bottom) {
        			AppLogger.debug2("InitialLog", "isSupportAppLink in bbox, true.");
        			return true;
        		}
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        } 
        
        return false;
    }
    
    /**
     * Reads the country's version child as yyyy/MM/dd and returns true when verDate is not before
     * that day's midnight, so a verDate exactly equal to it counts as up to date. Returns false on
     * missing data, a null argument, or a date that fails to parse.
     */
    public boolean isMotorMapUpToDate(String country, Date verDate) {
        if (FeatureGate.getInstance().isActive()) {
            return true;
        }

		if(motorMapConfig == null) {
			motorMapConfig = loadConfig(MOTOR_MAP_VERSION_FILE);
        }

        if(motorMapConfig == null || country == null || verDate == null)
            return false;

        ElementXMLConfig countryElement = motorMapConfig.findByValue(country);
        if(!(countryElement instanceof ElementXMLConfigGroup)) {
            return false;
        } 

        ElementXMLConfig versionElement = ((ElementXMLConfigGroup)countryElement).findByName(VERSION_KEY);
        if(versionElement == null) {
            return false;
        }

        try {
        	String date = versionElement.getValue();
	        // Locale.US keeps the pattern's parsing independent of the device locale; the result
	        // is midnight in the default time zone.
	        SimpleDateFormat parser = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        	return  !verDate.before(parser.parse(date));
        } catch(ParseException exception) {
        	exception.printStackTrace();
        }
        return false;
    }

    /**
     * Applies the same version-date test to the speed-camera file, which has its own cache field.
     */
    public boolean isSpeedCameraMapUpToDate(String country, Date verDate) {
        if (FeatureGate.getInstance().isActive()) {
            return true;
        }

        if(speedCameraMapConfig == null) {
        	speedCameraMapConfig = loadConfig(SPEED_CAMERA_MAP_VERSION_FILE);
        }

        if(speedCameraMapConfig == null || country == null || verDate == null)
            return false;

        ElementXMLConfig countryElement = speedCameraMapConfig.findByValue(country);
        if(!(countryElement instanceof ElementXMLConfigGroup)) {
            return false;
        } 

        ElementXMLConfig versionElement = ((ElementXMLConfigGroup)countryElement).findByName(VERSION_KEY);
        if(versionElement == null) {
            return false;
        }

        try {
        	String date = versionElement.getValue();
	        SimpleDateFormat parser = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        	return  !verDate.before(parser.parse(date));
        } catch(ParseException exception) {
        	exception.printStackTrace();
        }
        return false;
    }
    
    /**
     * Runs the same lookup and date test as isMotorMapUpToDate on the same cached motorMapConfig,
     * so both give the same answer for the same inputs.
     */
    public boolean isMotorMapCurrent(String country, Date verDate) {
        if (FeatureGate.getInstance().isActive()) {
            return true;
        }

		if(motorMapConfig == null) {
			motorMapConfig = loadConfig(MOTOR_MAP_VERSION_FILE);
        }

        if(motorMapConfig == null || country == null || verDate == null)
            return false;

        //check motor map version
        ElementXMLConfig countryElement = motorMapConfig.findByValue(country);
        if(!(countryElement instanceof ElementXMLConfigGroup)) {
            //not a motor map
            return false;
        } 

        ElementXMLConfig versionElement = ((ElementXMLConfigGroup)countryElement).findByName(VERSION_KEY);
        if(versionElement == null) {
            return false;
        }

        try {
        	String date = versionElement.getValue();
	        SimpleDateFormat parser = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        	return  !verDate.before(parser.parse(date));
        } catch(ParseException exception) {
        	exception.printStackTrace();
        }
        return false;
    }
}
