/*
 * Adds reads of the finder's intersection list and a locally held selection index to street input.
 * getIntersectionPoint and getCenter both overwrite and return the same inherited centerPoint
 * object.
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;
import android.graphics.Point;

import com.googlecode.javacpp.WCharPointer;

public class PolnavSmartInputIntersectionStreet extends PolnavSmartInputStreet {

	/**
	 * Stays -1 until setSelectedIndex is called, and getSelectedIntersection passes it to the
	 * finder as it stands.
	 */
	int selectedIndex = -1;
	
	public PolnavSmartInputIntersectionStreet(Context context) {
		super(context);
	}
	
	public String getIntersectionAt(int index) {
		WCharPointer intersection = core.getDbFinder().GetIntersectionAt(index);
		return intersection != null ? intersection.getString() : "";
	}
	
	public int getIntersectionCount() {
		return core.getDbFinder().GetIntersectionCount();
	}
	
	public Point getIntersectionPoint(int index) {
		core.getDbFinder().GetIntersectionPt(index, centerXPtr, centerYPtr);
		centerPoint.set(centerXPtr.get(), centerYPtr.get());
		return centerPoint;
	}
	
	public String getSelectedIntersection() {
		return getIntersectionAt(selectedIndex);
	}
	
	/**
	 * @return the selectedIndex
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}
	/**
	 * @param selectedIndex the selectedIndex to set
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	@Override
	public Point getCenter() {
		// With two or more intersections no single centre is given and null is returned; with zero
		// or one, the street centre is used.
		if (1 < core.getDbFinder().GetIntersectionCount())
			return null;
		core.getDbFinder().GetStreetCenter(centerXPtr, centerYPtr);
		centerPoint.set(centerXPtr.get(), centerYPtr.get());
		return centerPoint;
	}

	@Override
	public String getClassName() {
		return intersectionClassName;
	}	
}
