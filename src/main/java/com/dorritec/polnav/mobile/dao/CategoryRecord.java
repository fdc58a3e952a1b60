/*
 * Plain holder for a category row: a Long id, a name, and Integer kind and rank. All four are
 * nullable and are set through constructors or setters without checks.
 */
package com.dorritec.polnav.mobile.dao;

public class CategoryRecord {

    private Long id;
    private String name;
    private Integer kind;
    private Integer rank;


    public CategoryRecord() {
    }

    public CategoryRecord(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow field order: id, name, kind, rank. The other constructors leave the unset
     * fields null.
     */
    public CategoryRecord(Long id, String name, Integer kind, Integer rank) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.rank = rank;
    }

    public Long getId() {
        return id;
    }

    public Integer getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public Integer getKind() {
        return kind;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }
}
