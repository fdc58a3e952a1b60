package com.dorritec.polnav.mobile.comm;

import java.io.Serializable;

/**
 * One TripAdvisor place as the list reads it from the location search; handed to the detail
 * screen in a Bundle ("trip_info_obj").
 */
public class TripInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String locationId;
    /** The list's segment (TripAdvListActivity.TYPE_HOTELS, TYPE_RESTAURANTS, TYPE_RENTALS). */
    public int category;
    public String name;
    public String ranking;
    public String rating;
    public String reviewCount;
    /** Cuisine or place type, comma separated. */
    public String type;
    public String distance;
    public String openHours;
    public String address;
    public String phone;
    public String latitude;
    public String longitude;
    public String webUrl;
    /** The "write a review" page, stored in the navigation log. */
    public String message;

    public TripInfo(String locationId, int category, String name, String ranking, String rating,
                    String reviewCount, String type, String distance, String openHours, String address,
                    String phone, String latitude, String longitude, String webUrl, String message) {
        this.locationId = locationId;
        this.category = category;
        this.name = name;
        this.ranking = ranking;
        this.rating = rating;
        this.reviewCount = reviewCount;
        this.type = type;
        this.distance = distance;
        this.openHours = openHours;
        this.address = address;
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.webUrl = webUrl;
        this.message = message;
    }
}
