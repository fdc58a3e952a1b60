/*
 * Plain holder describing one backup: schema version, data size, device id, backup date, file name
 * and the compressed and complete flags, under a primary key. Every field is a boxed type, so each
 * one is null when a constructor or setter leaves it unset, and the getters return the stored
 * value unchanged.
 */
package com.dorritec.polnav.mobile.dao;

public class BackupMetaData {

    private Long primaryKey;
    private Integer schemaVersion;
    private Integer dataSize;
    private String deviceId;
    /**
     * The backup date is kept as a String rather than a Date, so no parsing or format check
     * happens here.
     */
    private String backupDate;
    private String fileName;
    /**
     * These are boxed Booleans, so null is a third state distinct from false, and callers must
     * handle null before unboxing them.
     */
    private Boolean compressed;
    private Boolean complete;

    public BackupMetaData() {
    }

    public Boolean getComplete() {
        return complete;
    }

    public Boolean getCompressed() {
        return compressed;
    }

    public String getFileName() {
        return fileName;
    }

    public Integer getSchemaVersion() {
        return schemaVersion;
    }

    public String getBackupDate() {
        return backupDate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Integer getDataSize() {
        return dataSize;
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public void setCompressed(Boolean compressed) {
        this.compressed = compressed;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSchemaVersion(Integer schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public void setBackupDate(String backupDate) {
        this.backupDate = backupDate;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDataSize(Integer dataSize) {
        this.dataSize = dataSize;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * Sets only the key, and all other fields stay null.
     */
    public BackupMetaData(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public BackupMetaData(Long primaryKey, Integer schemaVersion, Integer dataSize, String deviceId, String backupDate, String fileName, Boolean compressed, Boolean complete) {
        this.primaryKey = primaryKey;
        this.schemaVersion = schemaVersion;
        this.dataSize = dataSize;
        this.deviceId = deviceId;
        this.backupDate = backupDate;
        this.fileName = fileName;
        this.compressed = compressed;
        this.complete = complete;
    }

}
