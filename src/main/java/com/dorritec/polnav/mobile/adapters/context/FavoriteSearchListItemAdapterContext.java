/*
 * Lists stored favorites and opens the map for the one the user picks. It skips types 9 and 13,
 * can filter by a name substring, and sorts by group and then name. Each row gets a label, a logo,
 * the start address, and the distance and direction from the car position read in onCreateView.
 * onCreateView must run before anything loads, since loadFavorites does nothing while favoriteDao
 * or adapter is null. A click bumps the favorite's rank and date, finds or creates a matching
 * history record, marks both backups and starts the map activity with that record's id.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Search list context that lists the favorites, optionally filtered by name.
 */
public class FavoriteSearchListItemAdapterContext extends SearchListItemAdapterContext {
	
	/**
	 * store current search result
	 */
	private List<PoiItem> searchResults = new ArrayList<>();
	/**
	 * Mirrors searchResults.size() after each successful load and is what getCount2 reports, so it
	 * stays 0 until a load runs with a DAO and adapter present.
	 */
	private int count = 0;
	
	/**
	 * current car position
	 */
	private final IntPointer carPosX = new IntPointer();
	/**
	 * Filled by the navigation engine only in onCreateView, so every row's distance and direction
	 * use the position from view creation.
	 */
	private final IntPointer carPosY = new IntPointer();
	
	private FavoriteDao favoriteDao = null;
	private String keyword = null;
	
	/**
	 * Finds or creates the history record matching the given favorite.
	 */
	private PoiMarker recordFromFavorite(PoiItem favorite) {
		AbstractDao recordDao = appContext.getRecordDao();
		
		// A record matches on name plus favorite count, duration, flag and level as type,
		// sub-category, longitude and latitude, and only the first match is used.
		PoiMarker record = (PoiMarker) recordDao.queryBuilder()
				.where(
						RecordDao.Properties.name.eq(favorite.getName()), 
						RecordDao.Properties.type.eq(favorite.getCount()), 
						RecordDao.Properties.subCategoryEnum.eq(favorite.getDuration()), 
						RecordDao.Properties.longitude.eq(favorite.getFlag()), 
						RecordDao.Properties.latitude.eq(favorite.getLevel()))
				.limit(1).unique();
		
		if (record == null) {
			// History holds at most 1000 rows. Below that a fresh record gets status 2. At 1000 or
			// more, the record with the earliest recordTime is overwritten and marked status 3.
			if (recordDao.count() < 1000L) {
				// new record
				record = new PoiMarker();
				
				record.setStatus(2);
			} else {
				// history is full: reuse the oldest record
				record = (PoiMarker) recordDao.queryBuilder()
						// sort by record time
						.orderAsc(RecordDao.Properties.recordTime).limit(1).unique();
				
				record.setStatus(3);
			} // end if
			
			record.setAddress(favorite.getName());
			record.setIndex(favorite.getCount());
			record.setSortOrder(favorite.getFlag());
			record.setPriority(favorite.getLevel());
			
			record.setLevel(favorite.getMode());
			record.setScore(favorite.getStatus());
			record.setSummary(favorite.getTitle());
			record.setName(favorite.getSubtitle());
			
			record.setProvider(favorite.getPhone());
			
			record.setIconName(favorite.getCategory());
			record.setImageUrl(favorite.getIcon());
			record.setSubtitle(favorite.getRoad());
			record.setTitle(favorite.getStartAddress());
			record.setPopularity(favorite.getSortOrder());
			
			record.setDescription(favorite.getFileName());
			
			record.setRating(favorite.getDistance());
			record.setAlias(favorite.getDescription());
			record.setWeight(favorite.getDuration());
			record.setWebsite(favorite.getExtra());
			
			record.setGroupId(favorite.getTimestamp());
			
			// New and reused records both go through saveHistory, while an existing match only
			// gets status 0 and a fresh updatedAt through a direct update.
			appContext.saveHistory(record);
		} else {
			// existing record: reset status and update time
			record.setStatus(0);
			record.setUpdatedAt(new Date());

			recordDao.update(record);
		}
				
		return record;
	}
	
	private void bindLogo(PoiItem result, ListItemView con) {
		// image
		if (result.getType() == 0) {
			// Type 0 picks an icon from distance and duration. Types 10 to 12 use
			// setTripAdvTextLogoImage, and every other type uses its own icon resource id.
			con.setTextLogoImage(appContext.getPoiIcon(result.getDistance(), result.getDuration()));
		} else if (result.getType() == 10 ||
				result.getType() == 11 ||
				result.getType() == 12) {
			con.setTripAdvTextLogoImage(result.getIconResId());
		} else {
			con.setTextLogoImage(result.getIconResId());
		}

	}
	
	private void bindLabel(PoiItem result, ListItemView con) {
		// label
		con.setTextLabelString(result.getName());
		
		// for coordinate
		if (result.getType() == 5) {
			// For type 5 the name may just be the raw coordinates. For example, longitude 121 and
			// latitude 25 give "121 , 25", and only that exact text is replaced with the pair
			// formatted from flag and level.
			final String textCoordinate = String.format(Locale.US, "%d , %d", result.getLongitude(), result.getLatitude());
			
			if (result.getName().contentEquals(textCoordinate)) {
				con.setTextLabelString(
						appContext.formatCoordinatePair(result.getFlag(), result.getLevel()));
			}
		}//end if (result.getType() == 5)
		
		// Truncating at the start keeps the end of a long label visible.
		con.setEllipsize(TextUtils.TruncateAt.START);
	}
	
	private void loadFavorites(String keyword)
	{
		// When this returns early the keyword is not stored, so the previous results and count
		// stay as they were.
		if (favoriteDao == null || adapter == null) {
			return;
		}
				
		this.keyword = keyword;
		// A null or empty keyword lists every eligible favorite. Otherwise the keyword goes
		// unescaped into a LIKE pattern, so a % or _ in it acts as a wildcard.
		if (keyword != null && !keyword.isEmpty()) {
			
			this.searchResults  = favoriteDao.queryBuilder().where(
					FavoriteDao.Properties.type.notEq(9),
					FavoriteDao.Properties.type.notEq(13),
					FavoriteDao.Properties.name.like("%" + keyword + "%")					
				)
				.orderAsc(FavoriteDao.Properties.group)
				.orderAsc(FavoriteDao.Properties.name)
				.list();
		}
		else {
			this.searchResults  = favoriteDao.queryBuilder().where(
					FavoriteDao.Properties.type.notEq(9),
					FavoriteDao.Properties.type.notEq(13)
				)
				.orderAsc(FavoriteDao.Properties.group)
				.orderAsc(FavoriteDao.Properties.name)
				.list();
		}
		
		count = searchResults.size();
	}
	
	@Override
	public void onCreateView() {
		
		favoriteDao = appContext.getFavoriteDao();
		
		// get current car pos
		appContext.getNaviEngine().GetCurrentCarPos(carPosX, carPosY);
		
		// Uses the last stored keyword, which is null on first creation, so all eligible favorites
		// show.
		loadFavorites(keyword);
	}
	
	
	@Override
	public int getCount2() {
		return this.count;
	}
	
	@Override
	public void onSearchTextChanged(String keyword) {
		loadFavorites(keyword);
		// Notifies only after the reload so the list reads the new count and results.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void showInputMethod(InputMethod inputMethod) {
		inputMethod.setCandidateState(8);
	}
	
	@Override
	public String getRecordType() {
		return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
	}
	
	@Override
	public int handleItemClick(View searchBar, View view, int position, Bundle bundle) {
		// The position indexes the currently loaded searchResults, so it must come from the list
		// built by the last load.
		PoiItem favorite = searchResults.get(position);
		favorite.setRank(favorite.getRank() + 1);
		favorite.setDate(new Date());
		
		favoriteDao.update(favorite); // update favorite
		
		final PoiMarker record = recordFromFavorite(favorite);

		// mark backup
		AwsBackupManager.getInstance().markBackupComplete("History");
		AwsBackupManager.getInstance().markBackupComplete("Favorite");
		
		// The map screen gets the history record's id, not the favorite's.
		bundle.putLong("primary_key", record.getId());
		bundle.putString("map_action_bar_title", ResourceHelper.getInstance().getString(R.string.favorite));
		
		ActivityLauncher.getInstance().startActivityForTask(adapter.getActivity(), bundle, ActivityLauncher.POLNAV_MAP_CLASS_NAME);
		return 0;
	}
	
	@Override
	public void bindItemView(View v, int position) {
		ListItemView con = (ListItemView) v;

		// Distance is measured to flag and level, while direction uses longitude and latitude cast
		// to int. Both start from the car position captured in onCreateView.
		PoiItem result = searchResults.get(position);
		
		// label
		bindLabel(result, con);
		
		// logo
		bindLogo(result, con);
		
		// detail
		con.setDetailTextLabelString(result.getStartAddress());
		
		// dist
		final float dist = appContext.getNaviEngine().CalcDistance(carPosX.get(), carPosY.get(), result.getFlag(),
				result.getLevel());
		// dist info
		con.setAccessoryDetailTextLabelString(appContext.formatDistance(dist));

		// direction
		String orientation = appContext.getAzimuthWithOffset(
				appContext.getConfigManager().GetCarOrientation(),
				carPosX.get(),
				carPosY.get(),
				(int) result.getLongitude(),
				(int) result.getLatitude());
		// For example, direction "north" gives "list_vehicle_north_selector".
		con.setAccessoryDetailTextLabelImageName("list_vehicle_" + orientation + "_selector");

	}

}
