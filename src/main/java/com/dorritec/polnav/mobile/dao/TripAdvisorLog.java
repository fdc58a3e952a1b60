/*
 * Plain holder for one logged entry with a type, status, timestamp, URL, title and message under a
 * primary key. Unlike Voice and AddOnPurchaseData it extends nothing, so its fields are reached
 * only through their own getters and setters.
 */
package com.dorritec.polnav.mobile.dao;

public class TripAdvisorLog {

    private Long primaryKey;
    private Integer type;
    private Integer status;
    /**
     * The Date passed in is stored as a reference, so changing that object later also changes this
     * entry's timestamp.
     */
    private java.util.Date timestamp;
    private String url;
    private String title;
    private String message;

    public TripAdvisorLog() {
    }

    public java.util.Date getTimestamp() {
        return timestamp;
    }

    public Integer getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }
    
    public String getMessage() {
        return message;
    }

    public void setTimestamp(java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sets only the key, and the other six fields stay null.
     */
    public TripAdvisorLog(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * The arguments follow field order, key first.
     */
    public TripAdvisorLog(Long primaryKey, Integer type, Integer status, java.util.Date timestamp, String url, String title, String message) {
        this.primaryKey = primaryKey;
        this.type = type;
        this.status = status;
        this.timestamp = timestamp;
        this.url = url;
        this.title = title;
        this.message = message;
    }

}
