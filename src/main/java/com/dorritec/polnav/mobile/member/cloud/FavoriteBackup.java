/*
 * Backs up the local favorite places as the Favorite category. openStream turns favorites, up to
 * the member's record limit and sorted by group then name, into a JSON array stream.
 * parseFavorites turns a downloaded array back into PoiItem records using the same keys.
 * saveRecords merges those records into the local table: it trims stored rows when the total would
 * reach 1000, lets a cloud home or office entry replace a different local one, skips records
 * already present and inserts the rest. hasExcessRecords, getCount and getSummary compare the
 * local count with the member's record limit.
 */
package com.dorritec.polnav.mobile.member.cloud;

import android.content.Context;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteBackup extends CloudBackup {

	private final String logTag = "FavoriteBackup";
	private final FavoriteDao favoriteDao = DatabaseManager.getInstance().getFavoriteDao();
	private List<PoiItem> favorites = null;

	/**
	 * Any JSON or date error ends the loop and returns the records parsed before it; the failing
	 * record is dropped.
	 */
	private List<PoiItem> parseFavorites(JSONArray result) {
		List<PoiItem> tmpList = new ArrayList<PoiItem>();
		try {
			for (int c = 0; c < result.length(); c++) {
				final JSONObject data = result.getJSONObject(c);

				PoiItem record = new PoiItem();
				// Each record starts marked synced, with version 2 and category 1, before the JSON
				// fields fill it.
				record.setSynced(true);
				record.setVersion(2);
				record.setCategory(1);

				record.setName(data.optString("name"));
				record.setIndex(data.optInt("type"));

				// Coordinates go into the flag, level, mode and status fields as ints, and
				// openStream reads them back from the same fields.
				record.setFlag(data.optInt("longitude"));
				record.setLevel(data.optInt("latitude"));
				record.setMode(data.optInt("routeLongitude"));
				record.setStatus(data.optInt("routeLatitude"));

				record.setTitle(data.optString("region"));
				record.setSubtitle(data.optString("province"));
				record.setPhone(data.optString("highCity"));
				record.setCategory(data.optString("lowCity"));
				record.setIcon(data.optString("street"));
				record.setRoad(data.optString("crossRoad"));
				record.setStartAddress(data.optString("address"));
				record.setSortOrder(data.optInt("houseNumber"));
				record.setFileName(data.optString("poi"));
				record.setDistance(data.optInt("poiIconCode"));
				record.setUrl(data.optString("city"));
				record.setMemo(data.optString("phoneNum"));
				record.setDescription(data.optString("category"));
				record.setIconUrl(data.optString("subCategory"));
				record.setDuration(data.optInt("subCategoryEnum"));
				record.setExtra(data.optString("picturePath"));

				// date
				Date recordTime = null;
				// A missing recordTime gives an empty string, which makes parse throw and stops
				// the loop. The following format and parse through the English pattern yields the
				// same instant at second precision.
				recordTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.optString("recordTime"));
				SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
				record.setDate(date.parse(date.format(recordTime)));

				record.setRank(data.optInt("usedCount"));
				record.setElapsed(data.optInt("group"));
				record.setNote(data.optString("poiFullAddress"));
				record.setTimestamp(data.optLong("localObjId"));
				tmpList.add(record);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return tmpList;
	}



    @Override
	public void saveRecords(JSONArray result){

		// An empty array changes nothing.
		if (result.length() > 0) {

			List<PoiItem> cloudData = parseFavorites(result);
			// Example: 300 cloud records and 800 stored give 1100, so the 100 stored ones with the
			// oldest recordTime are deleted first.
			int allSaveCount = (int) (cloudData.size() + favoriteDao.count());
			if (allSaveCount >= 1000) {
				// too many favorites: delete stored ones by record time
				List<PoiItem> deleteDatas = favoriteDao.queryBuilder().orderAsc(FavoriteDao.Properties.recordTime).limit(allSaveCount - 1000).list();
				for (PoiItem deleteData : deleteDatas) {
					favoriteDao.delete(deleteData);
				}

			}
			AppLogger.trace2("InitialLog", "FavoriteBackup::cloudData[" + cloudData.size() + "]");

			for (PoiItem fav : cloudData) {
				// Types 9 and 13 each hold one local entry. A cloud one that differs from every
				// stored row on the identity key removes the current local one and is marked state
				// 3.
				if (fav.getIndex().equals(9)) {
					PoiItem myHome = favoriteDao.queryBuilder().where(FavoriteDao.Properties.type.eq(9)).unique();
					if (myHome != null) {
						AppLogger.trace2("InitialLog", "FavoriteBackup:: myHome != null");
						if (favoriteDao.queryBuilder().where(FavoriteDao.Properties.name.eq(fav.getName()), FavoriteDao.Properties.type.eq(fav.getIndex()),
								FavoriteDao.Properties.subCategoryEnum.eq(fav.getDuration()), FavoriteDao.Properties.latitude.eq(fav.getLevel()),
								FavoriteDao.Properties.longitude.eq(fav.getFlag())).limit(1).unique() == null) {
							// delete data
							favoriteDao.delete(myHome);
							// replace
							fav.setState(3);
							AppLogger.trace2("InitialLog", "FavoriteBackup::Replace myHome ");
						}
					}

				} else if (fav.getIndex().equals(13)) {// Work office
					PoiItem myOffice = favoriteDao.queryBuilder().where(FavoriteDao.Properties.type.eq(13)).unique();
					if (myOffice != null) {
						AppLogger.trace2("InitialLog", "FavoriteBackup::cloudData[null != myOffice]");
						if (favoriteDao.queryBuilder().where(FavoriteDao.Properties.name.eq(fav.getName()), FavoriteDao.Properties.type.eq(fav.getIndex()),
								FavoriteDao.Properties.subCategoryEnum.eq(fav.getDuration()), FavoriteDao.Properties.latitude.eq(fav.getLevel()),
								FavoriteDao.Properties.longitude.eq(fav.getFlag())).limit(1).unique() == null) {
							favoriteDao.delete(myOffice);
							// replace
							fav.setState(3);
							AppLogger.trace2("InitialLog", "FavoriteBackup::Replace myOffice ");
						}
					}
				}
				// The identity key is name, type, subCategoryEnum (compared with getDuration()),
				// latitude and longitude. Items already present are not stored again.
				if (favoriteDao.queryBuilder().where(FavoriteDao.Properties.name.eq(fav.getName()), FavoriteDao.Properties.type.eq(fav.getIndex()),
						FavoriteDao.Properties.subCategoryEnum.eq(fav.getDuration()), FavoriteDao.Properties.latitude.eq(fav.getLevel()),
						FavoriteDao.Properties.longitude.eq(fav.getFlag())).limit(1).unique() != null) {
					AppLogger.trace2("InitialLog", "FavoriteBackup:: unionToDB: match! ");
					continue;
				}
				// Home and office keep their state (3 when they replaced a local entry); all other
				// new records are marked state 2.
				if (!(fav.getIndex().equals(9) || fav.getIndex().equals(13))) {// not home or office type
					AppLogger.trace2("InitialLog", "FavoriteBackup:: *** ");
					fav.setState(2);
				}
				favoriteDao.insertOrReplace(fav);
				AppLogger.trace2("InitialLog", "FavoriteBackup:: unionToDB: union new data: " + fav.getName());
			}
		}
	}

	public FavoriteBackup() {
		this.backupType = "Favorite";
	}

	@Override
	public boolean hasExcessRecords() {
		// Refreshes the favorites list even when no member is set.
		favorites = favoriteDao.queryBuilder().orderAsc(FavoriteDao.Properties.group).orderAsc(FavoriteDao.Properties.name).list();
		if (member == null)
			return false;
		// Example: 120 favorites against a record limit of 100 counts as excess.
		return favorites.size() > member.getAllowedQuota().getRecordLimit();
	}

	@Override
	public InputStream openStream() {
		// Requires a member, since the limit comes from its quota; the cap keeps the upload within
		// the record limit.
		favorites = favoriteDao.queryBuilder().orderAsc(FavoriteDao.Properties.group).orderAsc(FavoriteDao.Properties.name)
				.limit(member.getAllowedQuota().getRecordLimit()).list();
		// With no favorites there is no stream at all, not an empty array.
		if (favorites.size() == 0) {
			return null;
		}
		JSONArray result = new JSONArray();

		try {
			for (PoiItem fav : favorites) {
				JSONObject row = new JSONObject();
				row.put("name", fav.getName());

				row.put("type", fav.getIndex());
				row.put("longitude", fav.getFlag());
				row.put("latitude", fav.getLevel());

				row.put("routeLongitude", fav.getMode());
				row.put("routeLatitude", fav.getStatus());

				row.put("region", fav.getTitle());// region
				row.put("province", fav.getSubtitle());
				row.put("highCity", fav.getPhone());
				row.put("lowCity", fav.getCategory());
				row.put("street", fav.getIcon());
				row.put("crossRoad", fav.getRoad());
				row.put("address", fav.getStartAddress());
				row.put("houseNumber", fav.getSortOrder());
				row.put("poi", fav.getFileName());
				row.put("poiIconCode", fav.getDistance());
				row.put("city", fav.getUrl());
				row.put("phoneNum", fav.getMemo());
				row.put("category", fav.getDescription());
				row.put("subCategory", fav.getIconUrl());
				row.put("subCategoryEnum", fav.getDuration());
				row.put("picturePath", fav.getExtra());
				// Written in the same pattern that parseFavorites reads.
				row.put("recordTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fav.getDate()));

				row.put("usedCount", fav.getRank());
				row.put("group", fav.getElapsed());

				row.put("poiFullAddress", fav.getNote());
				row.put("localObjId", fav.getTimestamp());
				result.put(row);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The bytes use the platform default charset.
		return new ByteArrayInputStream(result.toString().getBytes());
	}

	@Override
	public String getCategory() {
		return this.backupType;
	}

	@Override
	public int getCount() {
		// Caps the reported local count at the record limit; for example, 120 stored with a limit
		// of 100 reports 100.
		if (!hasExcessRecords())
			return (int) favoriteDao.count();
		else
			return member.getAllowedQuota().getRecordLimit();

	}

	@Override
	public String getSummary(Context context) {
		return context.getString(R.string.cloud_over_favorite_total_count, member.getAllowedQuota().getRecordLimit());

	}
}
