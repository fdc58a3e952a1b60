/*
 * Gives subclasses, Itinerary among them, an int position that starts at 0.
 */
package com.dorritec.polnav.mobile.dao;

public abstract class PositionedItem {
	int position=0;

    public int getPosition(){
		return position;
	}
    public void setPosition(int value){
		this.position=value;
	}

}
