/*
 * Itinerary entity that holds its own columns and, once attached to a DaoSession, can update,
 * delete or refresh itself and load its RouteItem destinations on demand. update, delete and
 * refresh throw a DaoException while no DAO is attached, and getItems does the same while its list
 * is not yet loaded. getArrivedIndex builds on getItems, so counting arrivals can trigger the
 * first query.
 */
package com.dorritec.polnav.mobile.dao;

import java.util.List;

public class Itinerary extends PositionedItem {

    private Long itineraryId;
    private String name;
    private Integer totalCount;
    private Integer elapsedTime;
    private Boolean archived;
    private Boolean pinned;
    private Integer priority;
    private Boolean visible;
    private Boolean locked;
    private Boolean shared;
    private Boolean hidden;
    private Boolean starred;
    private java.util.Date createdDate;

    /**
     * transient keeps the session and the DAO out of Java serialization, so a deserialized copy
     * has no DAO until attach is called again.
     */
    private transient DaoSession daoSession;
    private transient ItineraryDao itineraryDao;
    /**
     * Null until getItems loads it; later calls to getItems return this same list object.
     */
    private List<RouteItem> items;

    public Itinerary() {
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setElapsedTime(Integer elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setItineraryId(Long itineraryId) {
        this.itineraryId = itineraryId;
    }

    public void setCreatedDate(java.util.Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void update() {
        if (itineraryDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        itineraryDao.update(this);
    }


    public void attach(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity: the DAO becomes null, so update, delete and refresh
        // throw until attach is called with a session.
        itineraryDao = daoSession != null ? daoSession.getItineraryDao() : null;
    }


    public void delete() {
        if (itineraryDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        itineraryDao.delete(this);
    }

    public Boolean getLocked() {
        return locked;
    }

    public Boolean getShared() {
        return shared;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Boolean getStarred() {
        return starred;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<RouteItem> getItems() {
        // The outer check skips the lock once the list is loaded. The query runs outside the lock,
        // so two threads may both query; the inner check under the lock keeps only the first list
        // assigned, and both callers then return that one list.
        if (items == null) {
            // Throws only when the list is not loaded yet, so a list loaded before detaching is
            // still returned.
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }

            List<RouteItem> itemsNew = daoSession.getDestinationDao().findByItineraryId(itineraryId);
            synchronized (this) {
                if(items == null) {
                    items = itemsNew;
                }
            }
        }
        return items;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public Boolean getPinned() {
        return pinned;
    }

    public Boolean getArchived() {
        return archived;
    }

    public String getName() {
        return name;
    }

    public Integer getElapsedTime() {
        return elapsedTime;
    }

    public Long getItineraryId() {
        return itineraryId;
    }

    public java.util.Date getCreatedDate() {
        return createdDate;
    }

    public Integer getPriority() {
        return priority;
    }

    public void refresh() {
        if (itineraryDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        itineraryDao.refresh(this);
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */

    public synchronized void resetItems() {
        items = null;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Itinerary(Long itineraryId) {
        this.itineraryId = itineraryId;
    }

    /**
     * The arguments follow the field declaration order from itineraryId to createdDate. The items
     * list and the session are left unset, so the entity starts detached.
     */
    public Itinerary(Long itineraryId, String name, Integer totalCount, Integer elapsedTime, Boolean archived, Boolean pinned, Integer priority, Boolean visible, Boolean locked, Boolean shared, Boolean hidden, Boolean starred, java.util.Date createdDate) {
        this.itineraryId = itineraryId;
        this.name = name;
        this.totalCount = totalCount;
        this.elapsedTime = elapsedTime;
        this.archived = archived;
        this.pinned = pinned;
        this.priority = priority;
        this.visible = visible;
        this.locked = locked;
        this.shared = shared;
        this.hidden = hidden;
        this.starred = starred;
        this.createdDate = createdDate;
    }


    /** Number of destinations already reached (isArrived, kept in RouteItem.visible). */
    public int getArrivedIndex() {
        // Items whose visible is null or FALSE are not counted; visible values of TRUE, null,
        // FALSE, TRUE give 2.
        int arrived = 0;
        for (RouteItem item : getItems()) {
            if (Boolean.TRUE.equals(item.getVisible())) {
                arrived++;
            }
        }
        return arrived;
    }
}
