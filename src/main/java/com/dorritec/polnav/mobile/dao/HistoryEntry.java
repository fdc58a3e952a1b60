/*
 * Plain data holder for one history record: fourteen boxed fields with getters, setters and
 * constructors, and no logic. A new instance from the no-argument constructor has every field
 * null.
 */
package com.dorritec.polnav.mobile.dao;

public class HistoryEntry extends HistoryEntryBase{

    /**
     * Every field is a boxed type, so any of them can be null, and unboxing one without a null
     * check throws a NullPointerException.
     */
    private Long recordId;
    private String title;
    private String address;
    private Integer count;
    private Integer rank;
    private Integer level;
    /**
     * The three dates are stored and returned as the very Date objects callers pass in, so
     * changing a returned Date changes this entry.
     */
    private java.util.Date startDate;
    private java.util.Date endDate;
    private java.util.Date modifiedDate;
    private Integer priority;
    private Integer flags;
    private String note;
    private Boolean enabled;
    private String tag;

    public HistoryEntry() {
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public java.util.Date getEndDate() {
        return endDate;
    }

    public Integer getRank() {
        return rank;
    }

    public String getAddress() {
        return address;
    }

    public Integer getFlags() {
        return flags;
    }

    public Integer getCount() {
        return count;
    }

    public Long getRecordId() {
        return recordId;
    }

    public String getTag() {
        return tag;
    }

    public Integer getPriority() {
        return priority;
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    public java.util.Date getModifiedDate() {
        return modifiedDate;
    }

    public Integer getLevel() {
        return level;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setEndDate(java.util.Date endDate) {
        this.endDate = endDate;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public void setModifiedDate(java.util.Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public HistoryEntry(Long recordId) {
        this.recordId = recordId;
    }

    /**
     * The arguments come in a different order from the fields: rank and count come before title
     * and address. rank and count are both Integer, and title and address are both String, so a
     * swap within either pair still compiles and stores the wrong values.
     */
    public HistoryEntry(Long recordId, Integer rank, Integer count, String title, String address, Integer level, java.util.Date startDate, java.util.Date endDate, java.util.Date modifiedDate, Integer priority, Integer flags, String note, Boolean enabled, String tag) {
        this.recordId = recordId;
        this.rank = rank;
        this.count = count;
        this.title = title;
        this.address = address;
        this.level = level;
        this.startDate = startDate;
        this.endDate = endDate;
        this.modifiedDate = modifiedDate;
        this.priority = priority;
        this.flags = flags;
        this.note = note;
        this.enabled = enabled;
        this.tag = tag;
    }

}
