package com.dorritec.polnav.mobile.activities.itinerary;

/**
 * Empty final class that declares no members.
 */
public final class ItineraryHolderB {
}
