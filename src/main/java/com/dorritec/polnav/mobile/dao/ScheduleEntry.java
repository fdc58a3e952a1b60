/*
 * Concrete EntryGroup for a stored schedule row. It keeps id, kind, status, code, label, date,
 * group id, score, rank, note, active flag and owner id in nullable fields and implements the
 * group's abstract accessors over them. The inherited part holds the parsed entries, total,
 * offset, tag and start date. EntryGroup.setDateText routes its parsed value into this class's
 * date field through setDate.
 */
package com.dorritec.polnav.mobile.dao;

import java.util.Date;

public class ScheduleEntry extends EntryGroup {

    private Long id;
    private Integer kind;
    private Integer status;
    private String code;
    private String label;
    /**
     * Written fully qualified, but it is the same type as the imported Date.
     */
    private java.util.Date date;
    private Long groupId;
    private Integer score;
    private Integer rank;
    private String note;
    private Boolean active;
    private Long ownerId;
    /** The package checksum the installed package reports; not stored. */
    private String checksum;


    /**
     * Sets only the unstored checksum. No constructor touches it, so it is null until this runs.
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public ScheduleEntry() {
    }

    public ScheduleEntry(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the field declarations; checksum is not a parameter.
     */
    public ScheduleEntry(Long id, Integer kind, Integer status, String code, String label, Date date, Long groupId, Integer score, Integer rank, String note, Boolean active, Long ownerId) {
        this.id = id;
        this.kind = kind;
        this.status = status;
        this.code = code;
        this.label = label;
        this.date = date;
        this.groupId = groupId;
        this.score = score;
        this.rank = rank;
        this.note = note;
        this.active = active;
        this.ownerId = ownerId;
    }

    public Integer getKind() {
        return kind;
    }

    public String getCode() {
        return code;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getId() {
        return id;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    /**
     * A boxed Boolean, so it may be null as well as true or false; callers that unbox it must
     * check.
     */
    public Boolean getActive() {
        return active;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Not an override: EntryGroup declares only getGroupId, so this setter exists on ScheduleEntry
     * alone.
     */
    public void setGroupId(Long id) {
        groupId = id;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public Integer getRank() {
        return rank;
    }

    @Override
    public Integer getScore() {
        return score;
    }

    @Override
    public Long getGroupId() {
        return groupId;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setDate(Date d) {
        date = d;
    }

    @Override
    public void setRank(Integer r) {
        rank = r;
    }

    @Override
    public void setScore(Integer s) {
        score = s;
    }

    /**
     * Implements the abstract setActive. EntryGroup has no matching abstract getter, so getActive
     * above belongs to this class only.
     */
    @Override
    public void setActive(Boolean bool) {
        active = bool;
    }

    @Override
    public void setLabel(String lbl) {
        label = lbl;
    }

}
