/*
 * Plain holder for an app link record: a primary key, package name, URL, status and sort order,
 * each with a getter and setter and no logic between them.
 */
package com.dorritec.polnav.mobile.dao;

public class ApplinkData {

    private Long primaryKey;
    private String packageName;
    private String url;
    private Integer status;
    private Integer sortOrder;

    public ApplinkData() {
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getUrl() {
        return url;
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public Integer getStatus() {
        return status;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Sets only the key, and the other fields stay null until set.
     */
    public ApplinkData(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * Fills all five fields, taking the arguments in declaration order.
     */
    public ApplinkData(Long primaryKey, String packageName, String url, Integer status, Integer sortOrder) {
        this.primaryKey = primaryKey;
        this.packageName = packageName;
        this.url = url;
        this.status = status;
        this.sortOrder = sortOrder;
    }

}
