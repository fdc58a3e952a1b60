/*
 * Plain holder for a contact row with a Long id, Integer type and count, and String name, phone,
 * email, address and remark. Every field is a nullable wrapper or String, written by the
 * constructors or setters without checks.
 */
package com.dorritec.polnav.mobile.dao;

public class ContactRecord {

    private Long id;
    private String name;
    private String phone;
    private String email;
    private String address;
    private Integer type;
    private Integer count;
    private String remark;


    public ContactRecord() {
    }

    /**
     * Sets only the id; every other field stays null until its setter runs.
     */
    public ContactRecord(Long id) {
        this.id = id;
    }

    /**
     * Argument order differs from field order: id, type, count, name, address, remark, phone,
     * email. Positional calls must follow this list, not the declarations, because swapping two
     * String arguments still compiles.
     */
    public ContactRecord(Long id, Integer type, Integer count, String name, String address, String remark, String phone, String email) {
        this.id = id;
        this.type = type;
        this.count = count;
        this.name = name;
        this.address = address;
        this.remark = remark;
        this.phone = phone;
        this.email = email;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public Integer getType() {
        return type;
    }

    public Integer getCount() {
        return count;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String address) {
        this.address = address;
    }

}
