package com.dorritec.polnav.mobile.adapters.context;

/**
 * The turn list of the planned route, under the name the list screens look it up by
 * (ListItemAdapterContext.directionWithEventContextName); MapNaviTripInfoListItemAdapterContext
 * builds its rows.
 */
public class DirectionWithEventAdapterContext extends MapNaviTripInfoListItemAdapterContext {
}
