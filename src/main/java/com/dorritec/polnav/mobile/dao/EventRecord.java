/*
 * Plain holder for an event row: a Long id, Integer kind, flag and level, a Date, and the text
 * fields title, subtitle, code, summary, note and url. The fields are read and written only
 * through the constructors and accessors, with no validation.
 */
package com.dorritec.polnav.mobile.dao;

import java.util.Date;

public class EventRecord {

    private Long id;
    private Integer kind;
    private Date date;
    private String title;
    private String subtitle;
    private String code;
    private String summary;
    private String note;
    private String url;
    /**
     * Like kind and level, this is null rather than 0 until set, so callers that unbox it must
     * check first.
     */
    private Integer flag;
    private Integer level;


    public EventRecord() {
    }

    /**
     * Sets only the id; all other fields remain null.
     */
    public EventRecord(Long id) {
        this.id = id;
    }

    /**
     * Parameters run id, kind, flag, level, date, then title, subtitle, code, summary, note, url,
     * which is not the declaration order. The six String parameters are adjacent, so a misordered
     * call still compiles.
     */
    public EventRecord(Long id, Integer kind, Integer flag, Integer level, Date date, String title, String subtitle, String code, String summary, String note, String url) {
        this.id = id;
        this.kind = kind;
        this.flag = flag;
        this.level = level;
        this.date = date;
        this.title = title;
        this.subtitle = subtitle;
        this.code = code;
        this.summary = summary;
        this.note = note;
        this.url = url;
    }

    public Long getId() {
        return id;
    }

    public Integer getKind() {
        return kind;
    }

    public Date getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCode() {
        return code;
    }

    public String getSummary() {
        return summary;
    }

    public String getNote() {
        return note;
    }

    public String getUrl() {
        return url;
    }

    public Integer getFlag() {
        return flag;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that object show through
     * getDate.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

}
