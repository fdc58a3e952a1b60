/*
 * Concrete map marker that holds the persisted point-of-interest values as nullable wrapper and
 * String fields, plus four unstored fields: status, active, distance and azimuth. It implements
 * every abstract accessor of MapMarker with a plain field read or write. That is what lets
 * MapMarker.copyFrom duplicate one marker into another, and lets getIconResId and getDisplayLabel
 * read the index, label, sort order and priority. Getters such as getVersion, getCategory and
 * getName are declared only here, and copyFrom reads them from its PoiMarker argument.
 */
package com.dorritec.polnav.mobile.dao;

import java.util.Date;

public class PoiMarker extends MapMarker {

    /**
     * Null until a constructor or setId assigns it. copyFrom copies it as well, so a copied marker
     * carries the source id.
     */
    private Long id;
    private Integer version;
    private Integer category;
    private String address;
    /**
     * Drives the pin icon and the display label in MapMarker. Those methods unbox it, so it must
     * be non-null before they run.
     */
    private Integer index;
    /**
     * Together with priority, this forms the display label text when the index is 6.
     */
    private Integer sortOrder;
    private Integer priority;
    private Integer level;
    private Integer score;
    private String summary;
    private Long groupId;
    private String name;
    private String provider;
    private String iconName;
    private String imageUrl;
    private String subtitle;
    private String title;
    private Integer popularity;
    private String description;
    private Integer rating;
    private String tag;
    private String phone;
    private String website;
    private String openingHours;
    /**
     * Used as the display label for every index other than 6.
     */
    private String label;
    private String alias;
    /**
     * setUpdatedAt stores the given Date reference, so later changes to that object show through
     * getUpdatedAt.
     */
    private Date updatedAt;
    private Integer weight;
    /** Not stored: 0 found in the history, 2 new, 3 the oldest row reused (findOrCreate...). */
    private int status;
    /** Not stored: set on restored history rows (active) and from the car position (distance, azimuth). */
    private boolean active;
    private float distance;
    private float azimuth;

    /**
     * Leaves every persisted field null and the unstored primitives at 0 or false.
     */
    public PoiMarker() {
    }

    public PoiMarker(Long id) {
        this.id = id;
    }

    /**
     * The order differs from the field declarations: groupId comes last instead of after summary,
     * and label, phone, alias, tag, weight, website, updatedAt, openingHours follow rating in that
     * order. Positional calls must match this list, and many adjacent String parameters still
     * compile when swapped. The unstored status, active, distance and azimuth are not parameters
     * and keep their defaults.
     */
    public PoiMarker(Long id, Integer version, Integer category, String address, Integer index, Integer sortOrder, Integer priority, Integer level, Integer score, String summary, String name, String provider, String iconName, String imageUrl, String subtitle, String title, Integer popularity, String description, Integer rating, String label, String phone, String alias, String tag, Integer weight, String website, Date updatedAt, String openingHours, Long groupId) {
        this.id = id;
        this.version = version;
        this.category = category;
        this.address = address;
        this.index = index;
        this.sortOrder = sortOrder;
        this.priority = priority;
        this.level = level;
        this.score = score;
        this.summary = summary;
        this.name = name;
        this.provider = provider;
        this.iconName = iconName;
        this.imageUrl = imageUrl;
        this.subtitle = subtitle;
        this.title = title;
        this.popularity = popularity;
        this.description = description;
        this.rating = rating;
        this.label = label;
        this.phone = phone;
        this.alias = alias;
        this.tag = tag;
        this.weight = weight;
        this.website = website;
        this.updatedAt = updatedAt;
        this.openingHours = openingHours;
        this.groupId = groupId;
    }

    /**
     * The setters below implement MapMarker's abstract ones and store each argument as given, null
     * included; copyFrom calls each of them once.
     */
    @Override
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    @Override
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    @Override
    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public void setCategory(Integer category) {
        this.category = category;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours;
    }

    @Override
    public void setRating(Integer rating) {
        this.rating = rating;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public void setScore(Integer score) {
        this.score = score;
    }

    @Override
    public void setLevel(Integer level) {
        this.level = level;
    }

    @Override
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    @Override
    public void setIndex(Integer index) {
        this.index = index;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public void setProvider(String provider) {
        this.provider = provider;
    }

    @Override
    public void setPopularity(Integer popularity) {
        this.popularity = popularity;
    }

    /**
     * Getters return the stored wrapper values, so unset fields come back null rather than 0 or an
     * empty string.
     */
    public Long getId() {
        return id;
    }

    public Integer getVersion() {
        return version;
    }

    public Integer getCategory() {
        return category;
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Overrides the MapMarker getter that chooses the icon; a null here makes getIconResId throw.
     */
    @Override
    public Integer getIndex() {
        return index;
    }

    @Override
    public Integer getSortOrder() {
        return sortOrder;
    }

    @Override
    public Integer getPriority() {
        return priority;
    }

    @Override
    public Integer getLevel() {
        return level;
    }

    @Override
    public Integer getScore() {
        return score;
    }

    public String getSummary() {
        return summary;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getProvider() {
        return provider;
    }

    public String getIconName() {
        return iconName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public Integer getPopularity() {
        return popularity;
    }

    public String getDescription() {
        return description;
    }

    public Integer getRating() {
        return rating;
    }

    public String getTag() {
        return tag;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * copyFrom reads this into a local before passing it to setWeight on the target.
     */
    public Integer getWeight() {
        return weight;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Primitive, so a new marker reports 0 until setStatus runs. copyFrom does not carry it, nor
     * active, distance or azimuth.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Distance and azimuth are stored as given, with no range or unit checks.
     */
    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }
}
