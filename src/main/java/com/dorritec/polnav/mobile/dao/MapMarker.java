/*
 * Abstract base for map markers. Subclasses store the persisted columns behind abstract accessors,
 * while this class keeps position, a type and list-selection flags, and derives the pin icon and
 * the display label from getIndex(). copyFrom fills a marker from a PoiMarker by calling each
 * abstract setter with the matching getter, so it works for any subclass that stores what those
 * setters receive. Position, type, selected and selectState are not part of that copy.
 */
package com.dorritec.polnav.mobile.dao;

import com.dorritec.polnav.mobile.R;

import java.util.Date;

public abstract class MapMarker {

    /**
     * getIconResId and getDisplayLabel compare these against getIndex(), not against the type
     * field.
     */
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_11 = 11;
    public static final int TYPE_12 = 12;
    public static final int TYPE_13 = 13;
    public static final int TYPE_14 = 14;
    public static final int TYPE_15 = 15;

    /**
     * Package-private, defaults to 0, and unrelated to the index that picks icons.
     */
    int type = 0;
  
    /**
     * Coordinates are primitive floats that start at 0 and are set independently of each other.
     */
    private float longitude;
    private float latitude;
    /**
     * Kept separate from selectState; copyFrom copies neither.
     */
    private boolean selected = false;
    /** Not stored: edit-list selection, -1 selected, 0 not. */
    private int selectState = 0;

    /**
     * getIndex, getLabel, getSortOrder and getPriority also drive getIconResId and getDisplayLabel
     * below.
     */
    public abstract Integer getScore();
    public abstract Integer getPriority();
    public abstract Integer getSortOrder();
    public abstract String getAddress();
    public abstract Integer getLevel();
    public abstract Integer getIndex();
    public abstract String getLabel();
    public abstract String getAlias();

    public abstract void setAddress(String address);
    public abstract void setCategory(Integer value);
    public abstract void setIconName(String value);
    public abstract void setId(Long value);
    public abstract void setIndex(Integer index);
    public abstract void setName(String value);
    public abstract void setPhone(String value);
    public abstract void setProvider(String value);
    public abstract void setSortOrder(Integer value);
    public abstract void setPriority(Integer value);
    public abstract void setRating(Integer value);
    public abstract void setWebsite(String value);
    public abstract void setDescription(String value);
    public abstract void setOpeningHours(String value);
    public abstract void setAlias(String value);
    public abstract void setLabel(String value);
    public abstract void setGroupId(Long value);
    public abstract void setUpdatedAt(Date date);

    public abstract void setVersion(Integer value);
    public abstract void setSubtitle(String value);
    public abstract void setTitle(String value);
    
    public abstract void setTag(String value);
    public abstract void setWeight(Integer w);

    public abstract void setScore(Integer value);
    public abstract void setLevel(Integer value);
    public abstract void setSummary(String value);
    public abstract void setImageUrl(String value);
    public abstract void setPopularity(Integer value);

    /**
     * Each abstract setter is called once with the matching PoiMarker getter, so references such
     * as the Date are shared and nulls pass through. The id is copied too, so the target takes the
     * source's identity.
     */
    public void copyFrom(PoiMarker other) {
        Integer count;
        setId(other.getId());
        setVersion(other.getVersion());
        setCategory(other.getCategory());
        setAddress(other.getAddress());
        setIndex(other.getIndex());
        setSortOrder(other.getSortOrder());
        setPriority(other.getPriority());
        setLevel(other.getLevel());
        setScore(other.getScore());
        setSummary(other.getSummary());
        setName(other.getName());
        setProvider(other.getProvider());
        setIconName(other.getIconName());
        setImageUrl(other.getImageUrl());
        setSubtitle(other.getSubtitle());
        setTitle(other.getTitle());
        setPopularity(other.getPopularity());
        setDescription(other.getDescription());
        setRating(other.getRating());
        setLabel(other.getLabel());
        setPhone(other.getPhone());
        setAlias(other.getAlias());
        setTag(other.getTag());
        count = other.getWeight();
        setWeight(count);
        setWebsite(other.getWebsite());
        setUpdatedAt(other.getUpdatedAt());
        setOpeningHours(other.getOpeningHours());
        setGroupId(other.getGroupId());
    }

    public int getType() {
        return type;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    /**
     * getIndex() is unboxed for the switch, so a null index throws NullPointerException. Any value
     * no case matches leaves resId at 0.
     */
    public int getIconResId() {
        int resId = 0;

        switch (getIndex()) {
            case TYPE_1:
                resId = R.drawable.map_pin_c1;
                break;
            case TYPE_2:
                resId = R.drawable.map_pin_c2;
                break;
            case TYPE_3:
                resId = R.drawable.map_pin_c3;
                break;
            case TYPE_4:
                resId = R.drawable.map_pin_c4;
                break;
            case TYPE_5:
            case TYPE_8:
            case TYPE_14:
                resId = R.drawable.map_pin_c5;
                break;
            // Indexes 6 and 7 share one resource, given as a literal value instead of an
            // R.drawable name.
            case TYPE_6:
            case TYPE_7:
                resId = 2131231109;
                break;
            case TYPE_9:
                resId = R.drawable.map_pin_car_charging;
                break;
            case TYPE_10:
                resId = R.drawable.map_pin_gas_station;
                break;
            case TYPE_11:
                resId = R.drawable.map_pin_restaurant;
                break;
            case TYPE_12:
                resId = R.drawable.map_pin_parking;
                break;
            case TYPE_13:
                resId = R.drawable.map_pin_hotel;
                break;
            // TYPE_0, TYPE_15 and any value outside 1 to 14 fall through to here and return 0.
            default:
                break;
        }

        return resId;
    }

    public String getDisplayLabel() {
        // Only index 6 builds its text from sortOrder and priority: 3 and 7 give "3 , 7", and a
        // null prints as "null". Every other index returns getLabel(). A null index throws here
        // when it is unboxed for the comparison.
        return (getIndex() != MapMarker.TYPE_6) ? getLabel() : (getSortOrder() + " , " + getPriority());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setType(int value) {
        type = value;
    }

    public void setLongitude(float value) {
        longitude = value;
    }

    public void setLatitude(float value) {
        latitude = value;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public int getSelectState() {
        return selectState;
    }

    public void setSelectState(int value) {
        selectState = value;
    }
}
