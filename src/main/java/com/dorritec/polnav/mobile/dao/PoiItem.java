/*
 * Point-of-interest entity that extends MapMarker with thirty nullable columns plus some unstored
 * fields for list display, sync and sorting relative to the car. MapMarker's abstract getters and
 * setters are implemented on these same columns, so a value written through a MapMarker name can
 * be read back through the column's own getter, and the reverse. Several MapMarker setters share a
 * column with a setter of this class, for example setPriority and setLevel both write level, and
 * the last write wins.
 */
package com.dorritec.polnav.mobile.dao;

public class PoiItem extends MapMarker {

    /**
     * Every column is a boxed type, so each one may be null. The no-argument constructor leaves
     * all of them null, and the id-only constructor sets only itemId.
     */
    private Long itemId;
    private Integer typeCode;
    private Integer sequence;
    private String name;
    private Integer count;
    private Integer flag;
    private Integer level;
    private Integer mode;
    private Integer status;
    private String title;
    private String subtitle;
    private String phone;
    private String category;
    private String icon;
    private String road;
    private String startAddress;
    private Integer sortOrder;
    private String fileName;
    private Integer distance;
    private String url;
    private String memo;
    private String description;
    private String iconUrl;
    private Integer duration;
    private String extra;
    /**
     * setUpdatedAt writes this same field, and the Date object is stored and returned as given,
     * not copied.
     */
    private java.util.Date date;
    private Integer rank;
    private Integer elapsed;
    private String note;
    private Long timestamp;
    /** Not stored: list state (-1 none, 0 unselected, ...; 2 new and 3 replacing after a cloud restore). */
    private int state;
    /** Not stored: restored from the cloud backup, with its sync and comment types. */
    private boolean synced;
    /**
     * Like state and synced, these are not constructor arguments, so they keep the Java defaults
     * of 0, false and 0.0f until they are set.
     */
    private int syncType;
    private int commentType;
    /** Not stored: distance and azimuth from the car, for sorting the list. */
    private float carDistance;
    private float carAzimuth;
    private boolean marked;

    public PoiItem() {
    }

    @Override
    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    @Override
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getRoad() {
        return road;
    }

    public Integer getTypeCode() {
        return typeCode;
    }

    public Integer getElapsed() {
        return elapsed;
    }

    public String getPhone() {
        return phone;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getDescription() {
        return description;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    public String getCategory() {
        return category;
    }

    public Integer getSequence() {
        return sequence;
    }

    public String getMemo() {
        return memo;
    }

    public String getExtra() {
        return extra;
    }

    public String getFileName() {
        return fileName;
    }

    public String getNote() {
        return note;
    }

    public Integer getDistance() {
        return distance;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public java.util.Date getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Integer getDuration() {
        return duration;
    }

    public Integer getRank() {
        return rank;
    }

    @Override
    public Integer getLevel() {
        return level;
    }

    public Integer getFlag() {
        return flag;
    }

    public String getName() {
        return name;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getMode() {
        return mode;
    }

    public Integer getCount() {
        return count;
    }

    public void setElapsed(Integer elapsed) {
        this.elapsed = elapsed;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    public void setTypeCode(Integer typeCode) {
        this.typeCode = typeCode;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public PoiItem(Long itemId) {
        this.itemId = itemId;
    }

    /**
     * The arguments follow the field declaration order from itemId to timestamp, and the unstored
     * fields are not among them. Many neighbours share a type: subtitle, phone, category, icon,
     * road and startAddress are all String, so a misplaced argument still compiles.
     */
    public PoiItem(Long itemId, Integer typeCode, Integer sequence, String name, Integer count, Integer flag, Integer level, Integer mode, Integer status, String title, String subtitle, String phone, String category, String icon, String road, String startAddress, Integer sortOrder, String fileName, Integer distance, String url, String memo, String description, String iconUrl, Integer duration, String extra, java.util.Date date, Integer rank, Integer elapsed, String note, Long timestamp) {
        this.itemId = itemId;
        this.typeCode = typeCode;
        this.sequence = sequence;
        this.name = name;
        this.count = count;
        this.flag = flag;
        this.level = level;
        this.mode = mode;
        this.status = status;
        this.title = title;
        this.subtitle = subtitle;
        this.phone = phone;
        this.category = category;
        this.icon = icon;
        this.road = road;
        this.startAddress = startAddress;
        this.sortOrder = sortOrder;
        this.fileName = fileName;
        this.distance = distance;
        this.url = url;
        this.memo = memo;
        this.description = description;
        this.iconUrl = iconUrl;
        this.duration = duration;
        this.extra = extra;
        this.date = date;
        this.rank = rank;
        this.elapsed = elapsed;
        this.note = note;
        this.timestamp = timestamp;
    }

    // MapMarker's abstract accessors, each on the column it stands for in ZRECORD (see PoiMarker).
    // setName/setPhone/setSortOrder/setDescription/setSubtitle/setTitle/setLevel, getSortOrder and
    // getLevel keep this entity's own column: the names are taken by its own fields.
    @Override
    public Integer getScore() { return status; }
    /**
     * getPriority and getLevel both return level, so the two names always agree.
     */
    @Override
    public Integer getPriority() { return level; }
    /**
     * getAddress returns name, the field that both setName and setAddress write.
     */
    @Override
    public String getAddress() { return name; }
    /**
     * getIndex returns count, just as getCount does, and setIndex and setCount write that same
     * field.
     */
    @Override
    public Integer getIndex() { return count; }
    /**
     * getLabel returns url, so it matches getUrl.
     */
    @Override
    public String getLabel() { return url; }
    /**
     * getAlias returns description, the field written by both setAlias and setDescription.
     */
    @Override
    public String getAlias() { return description; }
    @Override
    public void setAddress(String value) { name = value; }
    /**
     * setCategory is overloaded by argument type: an Integer goes to sequence and a String goes to
     * category. A bare null literal does not compile, because both overloads match it.
     */
    @Override
    public void setCategory(Integer value) { sequence = value; }
    /**
     * setIconName writes category, so it and setCategory(String) overwrite each other.
     */
    @Override
    public void setIconName(String value) { category = value; }
    /**
     * setId writes itemId, the same field that setItemId writes.
     */
    @Override
    public void setId(Long value) { itemId = value; }
    @Override
    public void setIndex(Integer value) { count = value; }
    /**
     * setProvider writes phone, just as setPhone does.
     */
    @Override
    public void setProvider(String value) { phone = value; }
    @Override
    public void setPriority(Integer value) { level = value; }
    /**
     * setRating writes distance, which is read back through getDistance.
     */
    @Override
    public void setRating(Integer value) { distance = value; }
    /**
     * setWebsite writes extra, which is read back through getExtra.
     */
    @Override
    public void setWebsite(String value) { extra = value; }
    /**
     * setOpeningHours writes note, which is read back through getNote.
     */
    @Override
    public void setOpeningHours(String value) { note = value; }
    @Override
    public void setAlias(String value) { description = value; }
    @Override
    public void setLabel(String value) { url = value; }
    /**
     * setGroupId writes the timestamp column, so getTimestamp returns the group id set here.
     */
    @Override
    public void setGroupId(Long value) { timestamp = value; }
    @Override
    public void setUpdatedAt(java.util.Date value) { date = value; }
    /**
     * setVersion writes typeCode, which is read back through getTypeCode.
     */
    @Override
    public void setVersion(Integer value) { typeCode = value; }
    /**
     * setTag writes iconUrl, so getIconUrl returns the tag.
     */
    @Override
    public void setTag(String value) { iconUrl = value; }
    /**
     * setWeight writes duration, which is read back through getDuration.
     */
    @Override
    public void setWeight(Integer value) { duration = value; }
    /**
     * setScore and setStatus both write status, the field that getScore and getStatus return.
     */
    @Override
    public void setScore(Integer value) { status = value; }
    /**
     * setSummary writes title, just as setTitle does.
     */
    @Override
    public void setSummary(String value) { title = value; }
    /**
     * setImageUrl writes icon, which is read back through getIcon.
     */
    @Override
    public void setImageUrl(String value) { icon = value; }
    /**
     * setPopularity writes sortOrder, the same field as setSortOrder, which is read back through
     * getSortOrder.
     */
    @Override
    public void setPopularity(Integer value) { sortOrder = value; }

    /**
     * state is a primitive int, so a new item starts at 0 rather than -1.
     */
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public boolean isSynced() { return synced; }
    public void setSynced(boolean synced) { this.synced = synced; }
    public void setSyncType(int syncType) { this.syncType = syncType; }
    public void setCommentType(int commentType) { this.commentType = commentType; }
    /**
     * Reads as 0 until setCarDistance runs for this item.
     */
    public float getCarDistance() { return carDistance; }
    public void setCarDistance(float carDistance) { this.carDistance = carDistance; }
    public void setCarAzimuth(float carAzimuth) { this.carAzimuth = carAzimuth; }
    public void setMarked(boolean marked) { this.marked = marked; }
}
