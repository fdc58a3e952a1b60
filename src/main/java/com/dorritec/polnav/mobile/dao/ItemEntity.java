package com.dorritec.polnav.mobile.dao;

import com.dorritec.polnav.mobile.manager.BusinessPartnerManager;
import com.dorritec.polnav.mobile.manager.FeatureGate;
import com.dorritec.polnav.mobile.manager.LuxgenVipManager;

import java.util.Date;
import java.util.List;

/**
 * Purchase row that can be attached to a DaoSession. While it is detached, update, refresh, delete
 * and a first getChildren call throw DaoException.
 */
public class ItemEntity extends TimestampedEntity {

    private Long id;
    private Integer kind;
    private Integer count;
    private String title;
    private Integer priority;
    private Float rating;
    private Integer fallback;
    private Integer state;
    private Date created;
    private Long timestamp;


    /** Used to resolve relations */
    transient private DaoSession daoSession;

    /** Used for active entity operations. */
    transient private PurchaseDao myDao;

    private List<ItemEntity> children;


    public ItemEntity() {
    }

    public ItemEntity(Long id) {
        this.id = id;
    }

    public ItemEntity(Long id, Integer kind, Integer count, String title, Integer priority, Float rating, Integer fallback, Integer state, Date created, Long timestamp) {
        this.id = id;
        this.kind = kind;
        this.count = count;
        this.title = title;
        this.priority = priority;
        this.rating = rating;
        this.fallback = fallback;
        this.state = state;
        this.created = created;
        this.timestamp = timestamp;
    }



    /** called by internal mechanisms, do not call yourself. */
    public void attach(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity again and clears both references together.
        myDao = daoSession != null ? daoSession.getPurchaseDao() : null;
    }

    public Integer getKind() {
        return kind;
    }

    public Integer getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public Integer getCount() {
        return count;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Float getRating() {
        return rating;
    }

    public Long getId() {
        return id;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<ItemEntity> getChildren() {
        // Once loaded, the list is reused until resetChildren sets it back to null. A detached
        // entity whose list is already loaded still returns it.
        if (children == null) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads may both query. Only the first
            // result is stored, and both callers return that same list.
            List<ItemEntity> childrenNew = daoSession.getPurchaseDao()._queryPurchase_PurchaseList(id);
            synchronized (this) {
                if(children == null) {
                    children = childrenNew;
                }
            }
        }
        return children;
    }

    public Date getCreated() {
        return created;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetChildren() {
        children = null;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // attach sets myDao together with daoSession, so this check matches the detached state
        // used in getChildren.
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /** Returns 1 when any of the managers unlocks the item, otherwise the stored fallback value. */
    public Integer getAvailability() {
        // The checks run in this order and stop at the first one that unlocks, so later managers
        // are not consulted once one returns true.
        if (FeatureGate.getInstance().isActive()) {
            return 1;
        }
        if (LuxgenVipManager.getInstance().isLayerAllowed(title, priority)) {
            return 1;
        }
        if (BusinessPartnerManager.getInstance().isItemEnabled(title, priority)) {
            return 1;
        }
        // Reached only when nothing unlocks. This is null if fallback was never set, so callers
        // that unbox the result must allow for that.
        return fallback;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Integer getPriority() {
        return this.priority;
    }

    public void setFallback(Integer fallback) {
        this.fallback = fallback;
    }

    /** The stored purchased flag, without the overrides of getAvailability. */
    public Integer getFallback() {
        return fallback;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

}
