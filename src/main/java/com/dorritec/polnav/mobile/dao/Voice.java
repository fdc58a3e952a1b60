/*
 * Holds one voice entry. Its stored fields are the key, name, version, zip version, installed and
 * download states and file name, and it also has a listed version and a download date that the
 * constructors never set. Through the EntryGroup accessors the label is the stored version, the
 * rank is the download state, the score is the installed state and the note is the file name, and
 * VoiceDao reads and writes the table through exactly those accessors.
 */
package com.dorritec.polnav.mobile.dao;

public class Voice extends EntryGroup {

    private Long primaryKey;
    private String name;
    private String version;
    private String downloadZipVersion;
    private Integer installedState;
    private Integer downloadState;
    private String downloadFilename;
    /** The version and date the update server's voice list gives; not stored. */
    private String listedVersion;
    /**
     * Like listedVersion, this field is touched only by its own two accessors.
     */
    private String downloadDate;

    public Voice() {
    }

    /**
     * Returns listedVersion, not the version field. A Voice loaded by the full constructor returns
     * null here until setVersion is called, while its stored version is read with getLabel.
     */
    public String getVersion() {
        return listedVersion;
    }

    public void setVersion(String version) {
        listedVersion = version;
    }

    public String getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(String date) {
        downloadDate = date;
    }

    public String getDownloadZipVersion() {
        return downloadZipVersion;
    }

    public String getName() {
        return name;
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setDownloadFilename(String downloadFilename) {
        this.downloadFilename = downloadFilename;
    }

    public void setDownloadZipVersion(String downloadZipVersion) {
        this.downloadZipVersion = downloadZipVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * No date is kept, so this always returns null and setDate discards its argument.
     */
    @Override
    public java.util.Date getDate() {
        return null;
    }

    @Override
    public String getNote() {
        return downloadFilename;
    }

    @Override
    public Integer getRank() {
        return downloadState;
    }

    @Override
    public Integer getScore() {
        return installedState;
    }

    /**
     * Every voice reports group 0.
     */
    @Override
    public Long getGroupId() {
        return 0L;
    }

    @Override
    public String getLabel() {
        return version;
    }

    @Override
    public void setDate(java.util.Date date) {
        // Ignore
    }

    @Override
    public void setRank(Integer value) {
        downloadState = value;
    }

    @Override
    public void setScore(Integer value) {
        installedState = value;
    }

    /**
     * No active flag is stored.
     */
    @Override
    public void setActive(Boolean value) {
        // Ignore
    }

    @Override
    public void setLabel(String label) {
        version = label;
    }

    public Voice(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Voice(Long primaryKey, String name, String version, String downloadZipVersion, Integer installedState, Integer downloadState, String downloadFilename) {
        this.primaryKey = primaryKey;
        this.name = name;
        this.version = version;
        this.downloadZipVersion = downloadZipVersion;
        this.installedState = installedState;
        this.downloadState = downloadState;
        this.downloadFilename = downloadFilename;
    }

}
