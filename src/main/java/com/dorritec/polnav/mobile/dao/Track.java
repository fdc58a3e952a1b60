/*
 * Plain data holder for one track: six boxed fields with getters, setters and constructors, and no
 * logic. It extends TrackBase, which adds nothing.
 */
package com.dorritec.polnav.mobile.dao;

public class Track extends TrackBase {

    private Long trackId;
    private Integer pointCount;
    private Integer index;
    /**
     * A boxed Float, so it can be null, and unboxing it to float without a check throws a
     * NullPointerException.
     */
    private Float distance;
    private String label;
    /**
     * The Date object is stored and returned as given, so changes made to the returned object
     * change this track.
     */
    private java.util.Date timestamp;

    public Track() {
    }

    public java.util.Date getTimestamp() {
        return timestamp;
    }

    public Integer getPointCount() {
        return pointCount;
    }

    public Integer getIndex() {
        return index;
    }

    public Long getTrackId() {
        return trackId;
    }

    public Float getDistance() {
        return distance;
    }

    public String getLabel() {
        return label;
    }

    public void setTimestamp(java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setPointCount(Integer pointCount) {
        this.pointCount = pointCount;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setTrackId(Long trackId) {
        this.trackId = trackId;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Track(Long trackId) {
        this.trackId = trackId;
    }

    /**
     * The arguments follow field order. pointCount and index are both Integer, so swapping them
     * still compiles.
     */
    public Track(Long trackId, Integer pointCount, Integer index, Float distance, String label, java.util.Date timestamp) {
        this.trackId = trackId;
        this.pointCount = pointCount;
        this.index = index;
        this.distance = distance;
        this.label = label;
        this.timestamp = timestamp;
    }

}
