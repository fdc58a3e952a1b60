/*
 * Backs up and restores navigation history records between the local RecordDao table and a cloud
 * JSON array. openStream turns the newest records, up to the member's record limit, into JSON
 * objects under fixed keys. saveRecords turns an incoming array back into PoiMarker rows through
 * parseRecords, deletes the oldest rows so the total stays at or below 1000, and inserts only
 * records not already present. The JSON keys pair with differently named entity properties, and
 * the same pairing appears in both directions, so a change on one side must be mirrored on the
 * other. openStream and hasExcessRecords both overwrite the shared records field.
 */
package com.dorritec.polnav.mobile.member.cloud;

import android.content.Context;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.dao.PoiMarker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryBackupBehavior extends CloudBackup {
    private final String behaviorName = "HistoryBackupBehavior";
    private final RecordDao recordDao;
    /**
     * Result of the last query made by openStream or hasExcessRecords; null until one of them
     * runs.
     */
    private List<PoiMarker> records;

    /**
     * Takes the DAO from the application singleton and sets backupType to "History", which
     * getCategory returns.
     */
    public HistoryBackupBehavior(){
        recordDao = PolnavAndroidApplication.getInstance().getRecordDao();
        records = null;
        backupType = "History";
    }

    /*
     * for restore
     */
    private List<PoiMarker> parseRecords(JSONArray jsonArray){
        // Builds one PoiMarker per array element, each with active set to true, version 3 and
        // category 1 before the JSON values are copied in.
        List<PoiMarker> rs = new ArrayList<>();
        // The try wraps the whole loop, so a non-object element or an unparsable recordTime ends
        // parsing; a missing key gives an empty string, which also fails to parse. Only the
        // entities built before the failure are returned.
        try{
            for (int i = 0 ;i < jsonArray.length() ; i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                PoiMarker entity = new PoiMarker();
                entity.setActive(true);
                entity.setVersion(3);
                entity.setCategory(1);

                entity.setAddress(jsonObject.optString("name"));
                entity.setIndex(jsonObject.optInt("type"));
                entity.setSortOrder(jsonObject.optInt("longitude"));
                entity.setPriority(jsonObject.optInt("latitude"));
                entity.setLevel(jsonObject.optInt("routeLongitude"));
                entity.setScore(jsonObject.optInt("routeLatitude"));
                entity.setSummary(jsonObject.optString("region"));
                entity.setName(jsonObject.optString("province"));
                entity.setProvider(jsonObject.optString("highCity"));
                entity.setIconName(jsonObject.optString("lowCity"));
                entity.setImageUrl(jsonObject.optString("street"));
                entity.setSubtitle(jsonObject.optString("crossRoad"));
                entity.setTitle(jsonObject.optString("address"));
                entity.setPopularity(jsonObject.optInt("houseNumber"));
                entity.setDescription(jsonObject.optString("poi"));
                entity.setRating(jsonObject.optInt("poiIconCode"));
                entity.setLabel(jsonObject.optString("city"));
                entity.setPhone(jsonObject.optString("phoneNum"));
                entity.setAlias(jsonObject.optString("category"));
                entity.setTag(jsonObject.optString("subCategory"));
                entity.setWeight(jsonObject.optInt("subCategoryEnum"));
                entity.setWebsite(jsonObject.optString("picturePath"));

                // Reads recordTime in the device's default time zone at second precision, the same
                // form that openStream writes.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = formatter.parse(jsonObject.optString("recordTime"));

                DateFormat df2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.TAIWAN);
                Date createUpdateDate = df2.parse(df2.format(date));

                entity.setUpdatedAt(createUpdateDate);
                entity.setOpeningHours(jsonObject.optString("poiFullAddress"));
                entity.setGroupId(jsonObject.optLong("localObjId"));

                rs.add(entity);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return rs;
    }

    @Override
    public
    InputStream openStream() {
        // Takes the newest records by recordTime, capped at the member's record limit, so older
        // rows beyond the quota are not uploaded.
        records = recordDao.queryBuilder()
                .orderDesc(RecordDao.Properties.recordTime)
                .limit(member.getAllowedQuota().getRecordLimit())
                .list();

        // With no records there is nothing to upload, and callers get null rather than a stream
        // holding an empty array.
        if(records.size() == 0){
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (PoiMarker entity : records) {
            // A JSONException for one entity is logged, and only that entity is left out of the
            // array.
            try {
                JSONObject obj = new JSONObject();
                obj.put("name",entity.getAddress());
                obj.put("type",entity.getIndex());
                obj.put("longitude",entity.getSortOrder());
                obj.put("latitude",entity.getPriority());
                obj.put("routeLongitude",entity.getLevel());
                obj.put("routeLatitude",entity.getScore());
                obj.put("region",entity.getSummary());
                obj.put("province",entity.getName());
                obj.put("highCity",entity.getProvider());
                obj.put("lowCity",entity.getIconName());
                obj.put("street",entity.getImageUrl());
                obj.put("crossRoad",entity.getSubtitle());
                obj.put("address",entity.getTitle());
                obj.put("houseNumber",entity.getPopularity());
                obj.put("poi",entity.getDescription());
                obj.put("poiIconCode",entity.getRating());
                obj.put("city",entity.getLabel());
                obj.put("phoneNum",entity.getPhone());
                obj.put("category",entity.getAlias());
                obj.put("subCategory",entity.getTag());
                obj.put("subCategoryEnum",entity.getWeight());
                obj.put("picturePath",entity.getWebsite());

                // Written in the yyyy-MM-dd HH:mm:ss form that parseRecords reads back.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = df.format(entity.getUpdatedAt());
                obj.put("recordTime",date);

                obj.put("poiFullAddress",entity.getOpeningHours());
                obj.put("localObjId",entity.getGroupId());

                jsonArray.put(obj);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        String output = jsonArray.toString();
        // getBytes without an argument encodes with the platform default charset.
        return new ByteArrayInputStream(output.getBytes());
    }

    @Override
    public void saveRecords (JSONArray jsonArray){
        // An empty array leaves the table untouched, including the trimming below.
        if(jsonArray.length() <= 0){
            return;
        }

        List<PoiMarker> recordList = parseRecords(jsonArray);
        // The trim size counts every parsed record, including ones the duplicate check later
        // skips.
        long records = recordDao.count();

        // Example: 990 stored rows and 20 incoming give 1010, so the 10 oldest rows by recordTime
        // are deleted. After inserting, at most 1000 remain.
        if(records + recordList.size() >= 1000) {

            List<PoiMarker> painfulRecords = recordDao.queryBuilder()
                    .orderAsc(RecordDao.Properties.recordTime).limit((int) (records + recordList.size() - 1000)).list();

            for (PoiMarker painfulRecord : painfulRecords) {
                recordDao.delete(painfulRecord);
            }
        }

        for (PoiMarker record : recordList) {
            // A record counts as present when a row matches its name, type, subCategoryEnum,
            // latitude and longitude columns. These are compared with the entity fields that
            // parseRecords filled from the same JSON keys.
            PoiMarker entity = recordDao.queryBuilder().where(
                    RecordDao.Properties.name.eq(record.getAddress()),
                    RecordDao.Properties.type.eq(record.getIndex()),
                    RecordDao.Properties.subCategoryEnum.eq(record.getWeight()),
                    RecordDao.Properties.latitude.eq(record.getPriority()),
                    RecordDao.Properties.longitude.eq((record.getSortOrder()))).limit(1).unique();
            if(entity == null){
                // GetCurrentCarPos fills sizePointer and countPointer, which serve as the origin
                // for distance and azimuth to the record's longitude and latitude values.
                PolnavAndroidApplication.getInstance().getNaviEngine().GetCurrentCarPos(sizePointer, countPointer);
                float fDis = PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(sizePointer.get(),
                        countPointer.get(), record.getSortOrder(), record.getPriority());
                float fAz = PolnavAndroidApplication.getInstance().getNaviEngine().GetAzimuth(sizePointer.get(),
                        countPointer.get(), record.getSortOrder(), record.getPriority());
                record.setDistance(fDis);
                record.setAzimuth(fAz);
                // Only new records get distance, azimuth and type 2 before insertion; rows that
                // already match are left as stored.
                record.setType(2);
                recordDao.insertOrReplace(record);
            }
        }
    }

    @Override
    public
    boolean hasExcessRecords() {
        // Loads every record only to count them, and replaces the records field with the full
        // list.
        records = recordDao.queryBuilder().orderDesc(RecordDao.Properties.recordTime).list();

        // Without a member there is no quota to exceed.
        if(member == null){
            return false;
        }

        // True only when rows exceed the limit: with a limit of 100, 100 rows give false and 101
        // give true.
        if(records.size() <=  member.getAllowedQuota().getRecordLimit()) {
            return false;
        }

        return true;
    }

    @Override
    public
    String getCategory(){
        return backupType;
    }

    @Override
    public
    int getCount(){
        return((int)recordDao.count());
    }

    @Override
    public
    String getSummary(Context context) {
        // The localized summary is filled with the member's record limit.
        return context.getString(R.string.cloud_over_history_total_count,member.getAllowedQuota().getRecordLimit());
    }
}
