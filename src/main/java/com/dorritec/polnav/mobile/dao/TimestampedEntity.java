/*
 * Holds a modified date for subclasses, starting at the epoch, Date(0), instead of null.
 */
package com.dorritec.polnav.mobile.dao;

import java.util.Date;

public abstract class TimestampedEntity {

    Date modified = new Date(0);

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

}
