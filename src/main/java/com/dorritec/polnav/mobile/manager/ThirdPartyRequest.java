/*
 * Holds one shared external location request: a query string, which parseQuery splits into two
 * integer coordinates or searchPoint uses as a name. Alongside it sit enabled, paused, valid,
 * error and state flags that callers set and read. After setQuery and parseQuery, resolvePoint,
 * searchPoint, hasMapInfo and getAddress pass the coordinates to PolnavAndroidApplication, always
 * in y, x order. A failed parse keeps the previous coordinates and only sets the error flag.
 */
package com.dorritec.polnav.mobile.manager;

import android.graphics.Point;
import android.util.Log;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class ThirdPartyRequest {
	private static ThirdPartyRequest instance = null;
	

	/**
	 * Only these two state values are defined here. parseQuery resets state to STATE_IDLE, and
	 * hasMapInfo treats STATE_READY as already resolved.
	 */
	public static final int STATE_IDLE       = 0;
	public static final int STATE_READY      = 2;
	

	
	private boolean enabled = true;
	private boolean paused = false;
	
	private int xCoord = 0;
	private int yCoord = 0;
	
	private String query = null;
	
	private boolean valid = false;
	private boolean error = false;
	
	private int state = STATE_IDLE;
	
	private ThirdPartyRequest() {
		
	}
	
	public static ThirdPartyRequest getInstance() {
		if (instance == null) {
			instance = new ThirdPartyRequest();
		}

		return instance;
	}
	
    /**
     * Accepts anything Float.parseFloat accepts, including "1e3", "NaN" and values with
     * surrounding spaces.
     */
    private boolean isNumeric(String str)   
    {   
		  Log.d("3rdRequest", "isCoordinate");
	  	  try   
	  	  {   
			  Float.parseFloat(str);
			  Log.d("3rdRequest", "mName = "+str);
		      return true;   
	  	  }   
		  catch (NumberFormatException e)   
		  {   
			 return false;   
		  }
     } 
    
    // query is expected as two comma separated numbers
    public void parseQuery()
    {	
    	// A null query only sets error; valid and state are left as they were.
    	if (query == null ) {
    		error = true;
    		return;
    	}
    	
    	if (query.contains(",")) {
			// The -1 limit keeps trailing empty fields, so "12.5," yields ["12.5", ""] and the
			// second field fails isNumeric. Fields after the second are ignored, so "1,2,3" still
			// parses.
			String[] coordStr = query.split(",", -1);
			if (isNumeric(coordStr[0]) && isNumeric(coordStr[1])) {
				error = false;
				state = STATE_IDLE;
				// The first field becomes x and the second y, each converted to an integer
				// coordinate by ResourceHelper.
				xCoord = ResourceHelper.getInstance().parseCoordinate(coordStr[0]);
				yCoord = ResourceHelper.getInstance().parseCoordinate(coordStr[1]);
	   		} else {
				valid = false;								
				error = true;
			}
		} else {
			// Text without a comma is an error here, although searchPoint can still use the raw
			// query as a name.
			error = true;
		}
    }
    
    public PoiMarker resolvePoint(PolnavAndroidApplication app) {
		PoiMarker remoteRec = app.findOrCreateHistoryRecord(this.getYCoord(), this.getXCoord());
		
		// Only records with status 2 or 3 are filled from the point; others are returned as
		// found.
		if (remoteRec.getStatus() == 2 || remoteRec.getStatus() == 3) {
    		app.fillRecordFromPoint(remoteRec, new Point(this.getYCoord(), this.getXCoord()), 5);
		}
	  
		return remoteRec;
    }
    
    public PoiMarker searchPoint(PolnavAndroidApplication app) {
		// Finds or creates a record from the query text, the constant 14 and the stored point,
		// then fills it as resolvePoint does.
		PoiMarker remoteRec = app.findOrCreateNamedRecord(this.getQuery(), 14, this.getYCoord(), this.getXCoord());
		
		if (remoteRec.getStatus() == 2 || remoteRec.getStatus() == 3) {
    		app.fillRecordFromPoint(remoteRec, new Point(this.getYCoord(), this.getXCoord()), 5);
		}
	  
		return remoteRec;
    }
    
	public boolean isEnabled() {
		return enabled;
	}
	public boolean isError() {
		return error;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public boolean hasMapInfo(PolnavAndroidApplication app) {
		if (app == null)
			return false;
		
		// The lookup runs on every call, but its result only decides the outcome when state is not
		// ready and no query is set. A hit then also resets state to STATE_IDLE.
		WCharPointer mapInfo = app.getDbFinder().GetMapInfoAt(this.getYCoord(), this.getXCoord());

		if (state == STATE_READY) {
			return true;
		}
	
		if (query != null) {
			return true;
		}
		
		if (mapInfo != null) {
			state = STATE_IDLE;
			return true;
		}
		
		return false;
	}
	
	public int getXCoord() {
		return xCoord;
	}
	
	public int getYCoord() {
		return yCoord;
	}
	
	public String getQuery() {
		return query;
	}
	
	public String getAddress(PolnavAndroidApplication app) {
		return app.formatCoordinatePair(this.getYCoord(), this.getXCoord());
	}
	
	public int getState() {
		return state;
	}
	
	public void setEnabled(boolean v) {
		enabled = v;
	}
	
	public void setError(boolean v) {
		error = v;
	}
	
	public void setPaused(boolean v) {
		paused = v;
	}

	public void setValid(boolean v) {
		valid = v;
	}
	
	public void setXCoord(int x) {
		xCoord = x;
	}
	
	public void setYCoord(int y) {
		yCoord = y;
	}
	
	public void setQuery(String s) {
		query = s;
	}
	
	/**
	 * Returns the value just stored, so callers can set and test it in one expression.
	 */
	public int setState(int s) {
		state = s;
		return state;
	}

	
}
