/*
 * Holds one add-on purchase record, filled through the constructors or setters. The receipt,
 * purchase date, description, price and quantity have no getters or setters of their own apart
 * from setDescription, and are otherwise read and written only through the inherited EntryGroup
 * accessors, which map onto these fields under other names.
 */
package com.dorritec.polnav.mobile.dao;

public class AddOnPurchaseData extends EntryGroup {

    private Long primaryKey;
    private Integer status;
    private Integer type;
    private String productId;
    private String receipt;
    private java.util.Date purchaseDate;
    private Integer quantity;
    private Integer price;
    private String description;

    public AddOnPurchaseData() {
    }

    public Integer getStatus() {
        return status;
    }

    public String getProductId() {
        return productId;
    }

    public Integer getType() {
        return type;
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * The EntryGroup date is the purchase date, and setDate below writes the same field.
     */
    @Override
    public java.util.Date getDate() {
        return purchaseDate;
    }

    /**
     * The note is the description set by setDescription or the full constructor.
     */
    @Override
    public String getNote() {
        return description;
    }

    /**
     * Rank carries the price and score carries the quantity, so any caller using the EntryGroup
     * accessors reads and writes these two fields, and setRank and setScore below are their
     * writers.
     */
    @Override
    public Integer getRank() {
        return price;
    }

    @Override
    public Integer getScore() {
        return quantity;
    }

    /**
     * Every purchase reports group 0, whatever its fields hold.
     */
    @Override
    public Long getGroupId() {
        return 0L;
    }

    /**
     * The label is the receipt, which is set only by setLabel or the full constructor.
     */
    @Override
    public String getLabel() {
        return receipt;
    }

    @Override
    public void setDate(java.util.Date date) {
        purchaseDate = date;
    }

    @Override
    public void setRank(Integer value) {
        price = value;
    }

    @Override
    public void setScore(Integer value) {
        quantity = value;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Purchases keep no active flag, so the value passed in is discarded.
     */
    @Override
    public void setActive(Boolean value) {
        // Ignore
    }

    @Override
    public void setLabel(String label) {
        receipt = label;
    }

    public AddOnPurchaseData(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public AddOnPurchaseData(Long primaryKey, Integer status, Integer type, String productId, String receipt, java.util.Date purchaseDate, Integer quantity, Integer price, String description) {
        this.primaryKey = primaryKey;
        this.status = status;
        this.type = type;
        this.productId = productId;
        this.receipt = receipt;
        this.purchaseDate = purchaseDate;
        this.quantity = quantity;
        this.price = price;
        this.description = description;
    }

}
