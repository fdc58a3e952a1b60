/*
 * Keeps the saved itineraries and their destination rows in step with the navigation engine's
 * route planner, and tracks a daily freeway payment total and the ETC cost of the active route. A
 * lazily created singleton holds the DAOs in static fields, plus an in-memory pending destination
 * list and a filtered view of it. The working itinerary is never cached: each use re-queries the
 * row whose isCurrentItinerary flag is true. Most edits follow one pattern: delete an itinerary's
 * destination rows, call resetItems, then run copyDestination per new stop, which inserts a fresh
 * row linked back by itinerary id. setActivityHost must run before any method that touches
 * naviController, and the listener methods hand this object to ListenerManager for the route
 * callbacks.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.util.Log;

import com.googlecode.javacpp.FloatPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.DestinationDao;
import com.dorritec.polnav.mobile.dao.FreewayPaymentDao;
import com.dorritec.polnav.mobile.dao.ItineraryDao;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.dao.Track;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.logObject.RouteInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.LogTagStack;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class ItineraryManager implements DownloadCallback, BooleanListener {

	private static final String TAG = "i0";
	private static ItineraryManager instance;
    /**
     * Null until setActivityHost is called; almost every engine, planner and config call goes
     * through it.
     */
    private PolnavAndroidApplication naviController;
    /**
     * The three DAO fields are static and are assigned only when getInstance first creates the
     * instance.
     */
    private static ItineraryDao itineraryDao;
    private static DestinationDao destinationDao;
    private static FreewayPaymentDao freewayPaymentDao;
	/**
	 * The itinerary being edited by name, which is separate from the working itinerary found by
	 * flag; rename, set and load methods rebind it.
	 */
	private Itinerary currentItinerary;
	/**
	 * In-memory pending stops that are never persisted here; filled by setPendingDestinations,
	 * loadItinerary and addRecordToPending, and cleared by createEmptyItinerary.
	 */
	private final List<RouteItem> destinations;
	/**
	 * Read by updateHistoryRecord; null means there is nothing to write back.
	 */
	private PoiMarker currentRecord;
	/**
	 * Overwritten on every isAdvancedMode call.
	 */
	private PurchaseInfo purchaseInfo;
	/**
	 * In isMatchingLastDestination, 1 selects the working itinerary's list and 2 selects the
	 * pending list; any other value makes that method return false.
	 */
	private int selectedMode;

	private static final String ITINERARY_PREFIX = "ITI_";
	/**
	 * Rebuilt from scratch by each filterDestinations call.
	 */
	private final List<RouteItem> filteredDestinations;
	/**
	 * etcStatA and etcStatB are native out-parameters filled by GetETCStatsAlongRoute; only
	 * etcStatB is read afterwards.
	 */
	private final FloatPointer etcStatA;
	private final FloatPointer etcStatB;
	/**
	 * Set back to 0 by each onResult that sees an active route, then recomputed only when the
	 * route has ETC points.
	 */
	private float etcCost;

	List<RouteItem> pendingDestinations;

	/**
	 * The DAO fields are not set here; getInstance assigns them right after construction.
	 */
	private ItineraryManager() {
		this.naviController = null;
		this.currentItinerary = null;
		this.destinations = new ArrayList<>();
		this.currentRecord = null;
		this.selectedMode = 0;
		this.filteredDestinations = new ArrayList<>();
		this.etcStatA = new FloatPointer();
		this.etcStatB = new FloatPointer();
		this.etcCost = 0.0f;
		this.pendingDestinations = null;
	}

	/**
	 * Returns the single payment row whose dailyTimeStamp is set, or null when there is none;
	 * callers treat null as "no total yet".
	 */
	private Track findFreewayPayment() {
		return ItineraryManager.freewayPaymentDao.queryBuilder().where(FreewayPaymentDao.Properties.dailyTimeStamp.isNotNull()).unique();
	}

	/**
	 * DatabaseManager must be ready by the first call, because the DAO references are captured
	 * only once.
	 */
	public static ItineraryManager getInstance() {
		if (null == instance) {
			instance = new ItineraryManager();
			itineraryDao = DatabaseManager.getInstance().getItineraryDao();
			destinationDao = DatabaseManager.getInstance().getDestinationDao();
			freewayPaymentDao = DatabaseManager.getInstance().getFreewayPaymentDao();
		}
		return instance;
	}

	/**
	 * Only the exact, case-sensitive "ON" gives true; "OFF", any other text and null all give
	 * false.
	 */
	private boolean parseOnOff(String s) {
		boolean b;
		if ("ON".equals(s)) {
			b = true;
		}
		else if ("OFF".equals(s)) {
			b = false;
		}
		else {
			b = false;
		}
		return b;
	}

	/**
	 * clearItinerary runs first, so the itinerary's destination rows are deleted before the
	 * itinerary row itself is removed.
	 */
	private void deleteItinerary(final Itinerary itinerary) {
		getInstance().clearItinerary(itinerary);
		ItineraryManager.itineraryDao.delete(itinerary);
	}

	/**
	 * Sets the check flag back to "0", marks it with dirty state 3, then refreshes the
	 * Configuration group.
	 */
	private void clearAdvancedModeCheck() {
		final Config configItem = this.naviController.findConfig("check_advanced_mode_done");
		configItem.setValue(String.valueOf(0));
		configItem.setDirtyState(3);
		ConfigManager.getInstance().getConfigs("Configuration").refresh();
	}

	/**
	 * Copies the working itinerary's stops into the target after deleting the target's own rows;
	 * an empty working itinerary leaves the target empty.
	 */
	private void replaceDestinations(final Itinerary itinerary) {
		if (itinerary.getItems().size() > 0) {
			for (final RouteItem routeItem : itinerary.getItems()) {
				ItineraryManager.destinationDao.delete(routeItem);
			}
			// resetItems drops the cached item list so that the next getItems reflects the deleted
			// rows.
			itinerary.resetItems();
		}
		final List<RouteItem> items = this.getWorkingItinerary().getItems();
		if (items.size() > 0) {
			final Iterator<RouteItem> iterator2 = items.iterator();
			while (iterator2.hasNext()) {
				this.copyDestination(itinerary, iterator2.next());
			}
		}
	}

	/**
	 * Worked example: if etcStatB is 300, the excess over 240 is about 60, the quarter taken off
	 * is about 15, and Math.round gives 285; a value of 200 or less is kept as is, rounded.
	 */
	private void updateEtcCost() {
		this.naviController.getNaviEngine().GetETCStatsAlongRoute(this.etcStatA, this.etcStatB);
		final float floatValue2 = this.etcStatB.get();
		// The part of the amount above 240 is reduced by a quarter.
		final float etcCost = 0.0f + ((240.00002f < floatValue2) ? ((floatValue2 - 240.00002f) * 0.25f) : 0.0f);
		this.etcCost = Math.round(floatValue2 - etcCost);
	}

	private void setCurrentItinerary(final Itinerary currentItinerary) {
		this.currentItinerary = currentItinerary;
	}

	public float getEtcCost() {
		return this.etcCost;
	}

	/**
	 * The running total is kept in the payment row's distance field; 0 is returned when no row
	 * exists.
	 */
	public float getFreewayPaymentTotal() {
		final Track freewayPayment = this.findFreewayPayment();
		float n;
		if (freewayPayment != null) {
			n = freewayPayment.getDistance();
		}
		else {
			n = 0.0f;
		}
		return n;
	}

	/**
	 * Needs a working itinerary with hasRoute true and at least one stop; the address of the first
	 * stop is returned.
	 */
	public String getFirstDestinationName() {
		return searchItinerary(true).getItems().get(0).getAddress();
	}

	/**
	 * Same precondition as getFirstDestinationName, but the last stop's address is returned.
	 */
	public String getLastDestinationName() {
		final List<RouteItem> items = searchItinerary(true).getItems();
		return items.get(items.size() - 1).getAddress();
	}

	public int getSelectedMode() {
		return this.selectedMode;
	}

	public List<RouteItem> getFilteredDestinations() {
		return this.filteredDestinations;
	}

	public List<RouteItem> getDestinations() {
		return this.destinations;
	}

	public Itinerary getCurrentItinerary() {
		return this.currentItinerary;
	}

	public PoiMarker getCurrentRecord() {
		return this.currentRecord;
	}

	/**
	 * Advanced mode is true if any one of these holds: the advanced_mode purchase entry has item
	 * type 7, premium forever is owned, or feature 22 is purchased. findByUniqueName must return
	 * an entry.
	 */
	public boolean isAdvancedMode() {
		this.purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("advanced_mode");
		boolean b = true;
		if (!this.purchaseInfo.hasItemType(7) && !PurchaseInfoManager.getInstance().hasPremiumForever() && !PurchaseInfoManager.getInstance().isFeature22Purchased()) {
			b = false;
		}
		return b;
	}

	/**
	 * A simulated route always counts as modified. Otherwise the working itinerary's stop count is
	 * compared with the number of destination rows that have isArrived true; this query has no
	 * itinerary filter. For example, 3 stops against 2 arrived rows gives true.
	 */
	public boolean isRouteModified() {
		if (this.naviController.getNaviEngine().IsSimulate()) {
			return true;
		}
		final List<RouteItem> items = this.getWorkingItinerary().getItems();
		final List<RouteItem> visibleDestinations = ItineraryManager.destinationDao.queryBuilder().where(DestinationDao.Properties.isArrived.eq(true)).list();
		return items.size() != visibleDestinations.size();
	}

	/**
	 * Compares the marker's priority with the stop's level, and its sortOrder with the stop's
	 * flag. In mode 1 or 2, the chosen list must be non-empty.
	 */
	public boolean isMatchingLastDestination(final PoiMarker poiMarker) {
		final int priority = poiMarker.getPriority();
		final int sortOrder = poiMarker.getSortOrder();
		final int selectedMode = this.getSelectedMode();
		RouteItem routeItem = null;
		if (1 == selectedMode) {
			routeItem = this.getWorkingItinerary().getItems().get(-1 + this.getWorkingItinerary().getItems().size());
		}
		else if (2 == selectedMode) {
			routeItem = this.getDestinations().get(-1 + this.getDestinations().size());
		}
		return routeItem != null && priority == routeItem.getLevel() && sortOrder == routeItem.getFlag();
	}

	/**
	 * Whether any stop of the working itinerary is at the record's position, compared on the same
	 * pairing as isMatchingLastDestination.
	 */
	public boolean containsDestination(final PoiMarker poiMarker) {
		final int priority = poiMarker.getPriority();
		final int sortOrder = poiMarker.getSortOrder();
		for (final RouteItem routeItem : this.getWorkingItinerary().getItems()) {
			if (priority == routeItem.getLevel() && sortOrder == routeItem.getFlag()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the working itinerary's stops from the list, in list order, and updates
	 * createdDate; a working itinerary must exist.
	 */
	public void replaceItineraryDestinations(final List<RouteItem> list) {
		final Itinerary itineraryByWorkingFlag = ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.isCurrentItinerary.eq(true)).unique();
		for (final RouteItem routeItem : itineraryByWorkingFlag.getItems()) {
			ItineraryManager.destinationDao.delete(routeItem);
		}
		itineraryByWorkingFlag.resetItems();
		for (final RouteItem routeItem2 : list) {
			this.copyDestination(itineraryByWorkingFlag, routeItem2);
		}
		itineraryByWorkingFlag.setCreatedDate(new Date());
		ItineraryManager.itineraryDao.insertOrReplace(itineraryByWorkingFlag);
	}

	/**
	 * Overwrites only an existing non-working itinerary that has this name; if there is no such
	 * itinerary, nothing is saved and no new one is created.
	 */
	public void saveAsItinerary(final String s) {
		final Itinerary itineraryByNameAndWorkingFlag = ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.name.eq(s), ItineraryDao.Properties.isCurrentItinerary.eq(false)).unique();
		if (itineraryByNameAndWorkingFlag != null) {
			for (final RouteItem routeItem : itineraryByNameAndWorkingFlag.getItems()) {
				ItineraryManager.destinationDao.delete(routeItem);
			}
			itineraryByNameAndWorkingFlag.resetItems();
			for (final RouteItem routeItem2 : this.getWorkingItinerary().getItems()) {
				this.copyDestination(itineraryByNameAndWorkingFlag, routeItem2);
			}
			itineraryByNameAndWorkingFlag.setCreatedDate(new Date());
			ItineraryManager.itineraryDao.insertOrReplace(itineraryByNameAndWorkingFlag);
		}
	}

	/**
	 * The target is found by currentItinerary's name among non-working itineraries;
	 * currentItinerary is then rebound to that freshly read entity.
	 */
	public void addRecordToCurrentItinerary(final PoiMarker poiMarker) {
		final Itinerary currentItineraryFound = ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.name.eq(this.currentItinerary.getName()), ItineraryDao.Properties.isCurrentItinerary.eq(false)).unique();
		this.copyDestination(currentItineraryFound, this.recordToDestination(poiMarker));
		currentItineraryFound.setCreatedDate(new Date());
		ItineraryManager.itineraryDao.insertOrReplace(currentItineraryFound);
		this.setCurrentItinerary(currentItineraryFound);
	}

	/**
	 * Uses the same lookup as addRecordToCurrentItinerary, but replaces every stop with the given
	 * list.
	 */
	public void setCurrentDestinations(final List<RouteItem> list) {
		final Itinerary itineraryFound = ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.name.eq(this.currentItinerary.getName()), ItineraryDao.Properties.isCurrentItinerary.eq(false)).unique();
		for (final RouteItem routeItem : itineraryFound.getItems()) {
			ItineraryManager.destinationDao.delete(routeItem);
		}
		itineraryFound.resetItems();
		for (final RouteItem routeItem2 : list) {
			this.copyDestination(itineraryFound, routeItem2);
		}
		itineraryFound.setCreatedDate(new Date());
		ItineraryManager.itineraryDao.insertOrReplace(itineraryFound);
		this.setCurrentItinerary(itineraryFound);
	}

	/**
	 * If a different non-working itinerary already has the new name, the source's stops overwrite
	 * that itinerary, it becomes current, and the source is deleted. Otherwise the source is
	 * renamed in place. When the two names are equal, only the date changes.
	 */
	public void renameItinerary(final String s, final String s2) {
		final Itinerary source = ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.name.eq(s)).unique();
		final Itinerary itineraryByNameAndWorkingFlag = ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.name.eq(s2), ItineraryDao.Properties.isCurrentItinerary.eq(false)).unique();
		// The source's item list is read before any deletes, and the copy loop uses this list.
		final List<RouteItem> items = source.getItems();
		if (itineraryByNameAndWorkingFlag != null && !s.equals(s2)) {
			for (final RouteItem routeItem : itineraryByNameAndWorkingFlag.getItems()) {
				ItineraryManager.destinationDao.delete(routeItem);
			}
			itineraryByNameAndWorkingFlag.resetItems();
			for (final RouteItem routeItem2 : items) {
				this.copyDestination(itineraryByNameAndWorkingFlag, routeItem2);
			}
			itineraryByNameAndWorkingFlag.setCreatedDate(new Date());
			ItineraryManager.itineraryDao.insertOrReplace(itineraryByNameAndWorkingFlag);
			this.setCurrentItinerary(itineraryByNameAndWorkingFlag);
			this.deleteItinerary(source);
		}
		else {
			source.setName(s2);
			source.setCreatedDate(new Date());
			ItineraryManager.itineraryDao.insertOrReplace(source);
			this.setCurrentItinerary(source);
		}
	}

	/**
	 * Keeps the itinerary row but removes every destination row that belongs to it.
	 */
	public void clearItinerary(final Itinerary itinerary) {
		for (final RouteItem routeItem : itinerary.getItems()) {
			ItineraryManager.destinationDao.delete(routeItem);
		}
		itinerary.resetItems();
		ItineraryManager.itineraryDao.insertOrReplace(itinerary);
	}

	/**
	 * Deletes only stops with visible set to true, which markDestinationVisited sets on arrival;
	 * unvisited stops remain.
	 */
	public void removeCompletedDestinations() {
		for (final RouteItem routeItem : this.getWorkingItinerary().getItems()) {
			if (routeItem.getVisible()) {
				ItineraryManager.destinationDao.delete(routeItem);
			}
		}
		this.getWorkingItinerary().resetItems();
		ItineraryManager.itineraryDao.insertOrReplace(this.getWorkingItinerary());
	}

	/**
	 * The working itinerary must have at least one stop. After the last stop is deleted, the
	 * planner is rebuilt from the remaining stops.
	 */
	public void removeLastDestination() {
		final RouteItem routeItem = this.getWorkingItinerary().getItems().get(-1 + this.getWorkingItinerary().getItems().size());
		ItineraryManager.destinationDao.delete(routeItem);
		this.getWorkingItinerary().resetItems();
		this.syncRoutePlanner(this.getWorkingItinerary().getItems());
	}

	/**
	 * Resets the planner, and also its multi-route state when multi-route mode is on, then adds
	 * each stop as a via in list order. mode and status serve as the coordinates, and visible is
	 * passed as the second argument of AddVia.
	 */
	public void syncRoutePlanner(final List<RouteItem> list) {
		this.naviController.getRoutePlanner().Reset();
		if (MultiRouteManager.getInstance().isMultiRouteMode()) {
			this.naviController.getRoutePlanner().MultiRoute_Reset();
		}
		if (list.size() > 0) {
			for (final RouteItem routeItem : list) {
				this.naviController.getRoutePlanner().AddVia(this.naviController.getDbFinder().CreateCoordinateFeature(routeItem.getMode(), routeItem.getStatus()), routeItem.getVisible());
			}
		}
	}

	/**
	 * The row is inserted before replaceDestinations, so the itinerary id that copyDestination
	 * writes into each stop comes from the stored itinerary.
	 */
	public void createItinerary(final String name) {
		final Itinerary itinerary = new Itinerary();
		itinerary.setElapsedTime(1);
		itinerary.setTotalCount(4);
		itinerary.setName(name);
		itinerary.setPinned(false);
		itinerary.setArchived(false);
		itinerary.setCreatedDate(new Date());
		ItineraryManager.itineraryDao.insertOrReplace(itinerary);
		this.replaceDestinations(itinerary);
	}

	/**
	 * Does nothing unless a route is active. The ETC flag and time are stamped only when the route
	 * passes at least one ETC point, and the time uses a US-locale "yyyy-MM-dd HH:mm:ss" format;
	 * with no ETC points, etcCost stays 0.
	 */
	@Override
	public void onResult(final boolean b) {
		if (this.naviController.getCommonConfigures().isRouteActive()) {
			final int etcCount = this.naviController.getNaviEngine().GetETCCountAlongRoute();
			this.etcCost = 0.0f;
			if (etcCount > 0) {
				this.updateEtcCost();
				this.naviController.getCommonConfigures().setEtcFlag(true);
				this.naviController.getCommonConfigures().setEtcTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime()));
			}
		}
	}

	public void registerFreewayListener() {
		final ListenerManager instance = ListenerManager.getInstance();
		this.naviController.set_has_route_on_freeway(null, instance);
		instance.putHasRouteOnFreewayListener(this);
	}

	/**
	 * Outside multi-route mode, logs a RouteInfo JSON with its backslashes removed. JSON and
	 * null-pointer failures are printed and then ignored. The method returns false in every case.
	 */
	@Override
	public boolean isCancelled() {
        if (!MultiRouteManager.getInstance().isMultiRouteMode()) {
            LogTagStack.clearTags();
            try {
				LoggerManager.init(naviController);
				LoggerManager.getInstance().logStatus("RouteInfo", RouteInfo.create().toJson().toString().replace("\\", ""));
			} catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
		return false;
	}

	/**
	 * n is the index of the stop just reached. The spoken text is built from that stop's
	 * thumbnail, plus the next stop's imageName when one exists, and is sent to TTS only when
	 * non-empty. What happens next depends on the mode: in simulation, reaching the last stop
	 * resets all stops to unvisited; in config mode 0, any arrival finishes the itinerary; in
	 * config mode 1, only the last stop does.
	 */
	@Override
	public void onProgress(final int n) {
		final Itinerary workingItinerary = getInstance().getWorkingItinerary();
		String s = workingItinerary.getItems().get(n).getThumbnail();
		if (s != null) {
			s = "" + workingItinerary.getItems().get(n).getThumbnail();
		}
		else {
			s = "";
		}
		final int n2 = n + 1;
		if (n2 < workingItinerary.getItems().size()) {
			final RouteItem routeItem = workingItinerary.getItems().get(n2);
			if (routeItem.getImageName() != null) {
				s += "\uff0c\u63a5\u4e0b\u4f86\uff0c" + routeItem.getImageName();
			}
		}
		Log.d("OnReachDest", "20260722 OnReachDest[" + n + "] : text = " + s);
		if (s.length() > 0) {
			final WCharPointer wCharPointer = new WCharPointer(256L);
			wCharPointer.putString(s);
			this.naviController.getNaviEngine().PromptIrregularTTSVoice(wCharPointer);
		}
		final boolean simulate = this.naviController.getNaviEngine().IsSimulate();
		this.markDestinationVisited(n);
		final int drivingMode = this.naviController.getConfigMode();
		if (simulate) {
			if (n == this.getWorkingItinerary().getItems().size() - 1) {
				this.markDestinationsPending();
			}
		}
		else if (0 == drivingMode) {
			this.finishItinerary();
		}
		else if (1 == drivingMode) {
			this.markDestinationVisited(n);
			if (n == this.getWorkingItinerary().getItems().size() - 1) {
				this.finishItinerary();
			}
		}
	}

	/**
	 * Sets visible false on every stop of the working itinerary and saves each one; restartRoute
	 * and the end of a simulation rely on this.
	 */
	public void markDestinationsPending() {
		final List<RouteItem> items = this.getWorkingItinerary().getItems();
		if (items.size() > 0) {
			for (final RouteItem routeItem : items) {
				routeItem.setVisible(false);
				ItineraryManager.destinationDao.insertOrReplace(routeItem);
			}
		}
	}

	/**
	 * The row is linked to the working itinerary directly, without copyDestination, so it keeps
	 * sequence 1 from recordToDestination.
	 */
	public void appendRecordToItinerary(final PoiMarker poiMarker) {
		final RouteItem routeItem = this.recordToDestination(poiMarker);
		routeItem.setElapsed(this.getWorkingItinerary().getItineraryId());
		ItineraryManager.destinationDao.insertOrReplace(routeItem);
		this.getWorkingItinerary().resetItems();
	}

	/**
	 * Adds only to the in-memory pending list, with sequence 2; nothing is written to the
	 * database.
	 */
	public void addRecordToPending(final PoiMarker poiMarker) {
		final RouteItem routeItem = this.recordToDestination(poiMarker);
		routeItem.setSequence(2);
		this.destinations.add(routeItem);
	}

	/**
	 * A new row is built, so the source row keeps its own itinerary link. The copy is always
	 * unvisited, gets the current date and sequence 2, and points at the target through
	 * setElapsed.
	 */
	public void copyDestination(final Itinerary itinerary, final RouteItem routeItem) {
		final RouteItem routeItem2 = new RouteItem();
		routeItem2.setTypeCode(5);
		routeItem2.setSequence(1);
		routeItem2.setAddress(routeItem.getAddress());
		routeItem2.setCount(routeItem.getCount());
		routeItem2.setLevel(routeItem.getLevel());
		routeItem2.setFlag(routeItem.getFlag());
		routeItem2.setStatus(routeItem.getStatus());
		routeItem2.setMode(routeItem.getMode());
		routeItem2.setLabel(routeItem.getLabel());
		routeItem2.setMemo(routeItem.getMemo());
		routeItem2.setDescription(routeItem.getDescription());
		routeItem2.setTitle(routeItem.getTitle());
		routeItem2.setSubtitle(routeItem.getSubtitle());
		routeItem2.setPhone(routeItem.getPhone());
		routeItem2.setCategory(routeItem.getCategory());
		routeItem2.setIcon(routeItem.getIcon());
		routeItem2.setRoad(routeItem.getRoad());
		routeItem2.setStartAddress(routeItem.getStartAddress());
		routeItem2.setSortOrder(routeItem.getSortOrder());
		routeItem2.setFileName(routeItem.getFileName());
		routeItem2.setIconUrl(routeItem.getIconUrl());
		routeItem2.setExtra(routeItem.getExtra());
		routeItem2.setDistance(routeItem.getDistance());
		routeItem2.setDuration(routeItem.getDuration());
		routeItem2.setDate(routeItem.getDate());
		// The earlier setSequence(1) and the copied date are overwritten here; the stored values
		// are sequence 2 and the current time.
		routeItem2.setSequence(2);
		routeItem2.setDate(new Date());
		routeItem2.setElapsed(itinerary.getItineraryId());
		routeItem2.setVisible(false);
		routeItem2.setImageName(routeItem.getImageName());
		routeItem2.setThumbnail(routeItem.getThumbnail());
		// note and timestamp are copied only when count is 0 or 2; for other counts they stay
		// unset.
		if (routeItem.getCount() == 0 || routeItem.getCount() == 2) {
			routeItem2.setNote(routeItem.getNote());
			routeItem2.setTimestamp(routeItem.getTimestamp());
		}
		ItineraryManager.destinationDao.insertOrReplace(routeItem2);
		itinerary.resetItems();
	}

	/**
	 * The pending list ends up holding the same RouteItem objects as the given list, not copies.
	 */
	public void setPendingDestinations(final List<RouteItem> list) {
		this.destinations.clear();
		if (list.size() > 0) {
			this.destinations.addAll(list);
		}
	}

	/**
	 * Writes back only when the named record lookup reports status 2 or 3. Id, version and
	 * category from the stored record are first copied into the current record, so that copyFrom
	 * keeps the stored row's identity. The History backup is then marked complete.
	 */
	public void updateHistoryRecord() {
		final PoiMarker currentRecord = this.getCurrentRecord();
		if (currentRecord == null) {
			return;
		}
		final PoiMarker historyRecord = this.naviController.findOrCreateNamedRecord(currentRecord.getAddress(), currentRecord.getIndex(), currentRecord.getSortOrder(), currentRecord.getPriority());
		if (2 != historyRecord.getStatus() && 3 != historyRecord.getStatus()) {
			return;
		}
		currentRecord.setId(historyRecord.getId());
		currentRecord.setVersion(historyRecord.getVersion());
		currentRecord.setCategory(historyRecord.getCategory());
		historyRecord.copyFrom(currentRecord);
		historyRecord.setUpdatedAt(new Date());
		DatabaseManager.getInstance().getRecordDao().insertOrReplace(historyRecord);
		AwsBackupManager.getInstance().markBackupComplete("History");
	}

	/**
	 * The planner is not reset here. The first stop becomes the start only when startMode is 2;
	 * startMode then switches to 1, so on a later call every stop is added as a via.
	 */
	public void applyRouteToNavigation() {
		final List<RouteItem> items = this.getWorkingItinerary().getItems();
		final int startMode = this.naviController.getCommonConfigures().getStartMode();
		int i = 0;
		while (i < items.size()) {
			final RouteItem routeItem = items.get(i);
			final Polnav6.CSdkFeature coordinateFeature = this.naviController.getDbFinder().CreateCoordinateFeature(routeItem.getMode(), routeItem.getStatus());
			if (0 == i && 2 == startMode) {
				this.naviController.getRoutePlanner().SetStart(coordinateFeature);
				this.naviController.getCommonConfigures().setStartMode(1);
			}
			else {
				this.naviController.getRoutePlanner().AddVia(coordinateFeature);
			}
			++i;
		}
	}

	/**
	 * Collects the numbers after "ITI_" and returns the smallest non-negative one not yet taken.
	 * For example, ITI_0, ITI_1 and ITI_3 give "ITI_2", and no matches give "ITI_0". Suffixes that
	 * are not numeric, or that fail to parse, are skipped.
	 */
	public String nextItineraryName() {
		final ArrayList<Integer> list = new ArrayList<Integer>();
		final List<Itinerary> itineraries = ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.isCurrentItinerary.eq(false), ItineraryDao.Properties.name.like(ITINERARY_PREFIX + "%")).list();
		int i = 0;
		if (itineraries.size() > 0) {
			final ResourceHelper instance = ResourceHelper.getInstance();
			for (final Itinerary itinerary : itineraries) {
				final String name = itinerary.getName();
				if (name.startsWith(ITINERARY_PREFIX)) {
					// 4 is the length of ITINERARY_PREFIX.
					final String substring = name.substring(4);
					if (substring.length() > 0 && instance.isNumeric(substring)) {
						try {
							list.add(Integer.parseInt(substring));
						}
						catch (NumberFormatException obj) {}
					}
				}
			}
			while (i <= Integer.MAX_VALUE && list.contains(i)) {
				++i;
			}
		}
		return ITINERARY_PREFIX + i;
	}

	public void setSelectedMode(final int selectedMode) {
		this.selectedMode = selectedMode;
	}

	/**
	 * Clears the multi-route and planner state and marks the route inactive with status 0. It then
	 * unpins the working itinerary that has a route and deletes the working itinerary's stops; the
	 * itinerary row remains.
	 */
	public void resetNavigation() {
		PolnavAndroidApplication.getInstance().getRoutePlanner().MultiRoute_Reset();
		PolnavAndroidApplication.getInstance().getRoutePlanner().Reset();
		this.naviController.getCommonConfigures().setRouteActive(false);
		this.naviController.getCommonConfigures().setRouteStatus(0);
		final Itinerary itineraryByPinnedFlag = this.searchItinerary(true);
		if (itineraryByPinnedFlag != null) {
			itineraryByPinnedFlag.setPinned(false);
			ItineraryManager.itineraryDao.insertOrReplace(itineraryByPinnedFlag);
		}
		final List<RouteItem> items = this.getWorkingItinerary().getItems();
		if (items.size() > 0) {
			final Iterator<RouteItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				ItineraryManager.destinationDao.delete(iterator.next());
			}
			this.getWorkingItinerary().resetItems();
		}
	}

	/**
	 * Takes the next free "ITI_" name, makes the new itinerary current and clears the pending
	 * list.
	 */
	public void createEmptyItinerary() {
		final Itinerary itinerary = new Itinerary();
		itinerary.setElapsedTime(1);
		itinerary.setTotalCount(4);
		itinerary.setName(this.nextItineraryName());
		itinerary.setPinned(false);
		itinerary.setArchived(false);
		itinerary.setCreatedDate(new Date());
		itinerary.setPriority(0);
		ItineraryManager.itineraryDao.insertOrReplace(itinerary);
		this.currentItinerary = itinerary;
		this.destinations.clear();
	}

	/**
	 * Works like resetNavigation, but skips MultiRoute_Reset and also detaches the Android Auto
	 * route callback.
	 */
	public void resetNavigationWithAndroidAuto() {
		this.naviController.getRoutePlanner().Reset();
		this.naviController.getCommonConfigures().setRouteActive(false);
		this.naviController.getCommonConfigures().setRouteStatus(0);
		AndroidAutoManager.getInstance().setRouteCallback(null);
		final Itinerary itineraryByPinnedFlag = this.searchItinerary(true);
		if (itineraryByPinnedFlag != null) {
			itineraryByPinnedFlag.setPinned(false);
			ItineraryManager.itineraryDao.insertOrReplace(itineraryByPinnedFlag);
		}
		final List<RouteItem> items = this.getWorkingItinerary().getItems();
		if (items.size() > 0) {
			final Iterator<RouteItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				ItineraryManager.destinationDao.delete(iterator.next());
			}
			this.getWorkingItinerary().resetItems();
		}
	}

	/**
	 * With true, the view holds the working itinerary's unvisited stops; with false, it holds
	 * every pending destination.
	 */
	public void filterDestinations(final boolean b) {
		this.filteredDestinations.clear();
		if (b) {
			for (final RouteItem routeItem : this.getWorkingItinerary().getItems()) {
				if (!routeItem.getVisible()) {
					this.filteredDestinations.add(routeItem);
				}
			}
		}
		else {
			this.filteredDestinations.addAll(this.destinations);
		}
	}

	/**
	 * The first-time setup runs first, so a mode set to 1 for advanced users is not undone by the
	 * downgrade check that follows. The downgrade moves config mode 1 back to 0 when advanced mode
	 * is not available.
	 */
	public void checkAdvancedMode() {
		if (0 == this.getAdvancedModeDone()) {
			this.setAdvancedModeDone();
		}
		if (!this.isAdvancedMode() && 1 == this.naviController.getConfigMode()) {
			ConfigManager.getInstance().getConfigMode().setValue(String.valueOf(0));
			ConfigManager.getInstance().getConfigs("Configuration").refresh();
		}
	}

	public void setActivityHost(final PolnavAndroidApplication naviController) {
		this.naviController = naviController;
	}

	/**
	 * Every stop becomes unvisited, and the pinned flag then follows the ETC switch setting.
	 */
	public void restartRoute() {
		this.markDestinationsPending();
		this.setItineraryFlag(this.naviController.getCommonConfigures().isEtcSwitchOn());
	}

	public void registerRouteListener() {
		final ListenerManager instance = ListenerManager.getInstance();
		this.naviController.set_listener_manager(null, instance);
		instance.putRouteListener(this);
	}

	/**
	 * Compares day strings in "yyyy:MM:dd" form. A row stamped on an earlier day has its total
	 * reset to 0 and gets today's stamp. When no row exists, or the found row has no timestamp, a
	 * new zeroed row is inserted.
	 */
	public void updateDailyFreewayRecord() {
		final Date time = Calendar.getInstance().getTime();
		final String format = new SimpleDateFormat("yyyy:MM:dd", Locale.US).format(time);
		final Track freewayPayment = this.findFreewayPayment();
		if (freewayPayment != null) {
			final Date timestamp = freewayPayment.getTimestamp();
			if (timestamp != null) {
				if (!format.equals(new SimpleDateFormat("yyyy:MM:dd", Locale.US).format(timestamp))) {
					freewayPayment.setTimestamp(time);
					freewayPayment.setDistance(0.0f);
					ItineraryManager.freewayPaymentDao.insertOrReplace(freewayPayment);
				}
			}
			else {
				final Track object = new Track();
				object.setPointCount(9);
				object.setIndex(1);
				object.setTimestamp(time);
				object.setDistance(0.0f);
				ItineraryManager.freewayPaymentDao.insertOrReplace(object);
			}
		}
		else {
			final Track object2 = new Track();
			object2.setPointCount(9);
			object2.setIndex(1);
			object2.setTimestamp(time);
			object2.setDistance(0.0f);
			ItineraryManager.freewayPaymentDao.insertOrReplace(object2);
		}
	}

	/**
	 * Each avoid_* setting is read as ON/OFF and then negated into a "use" flag, and
	 * route_plan_style must hold an integer string. Truck settings apply only when a truck is
	 * selected and the planner is in truck mode. Otherwise truck mode is switched off, and the
	 * motor mode comes from vehicle_type only if any purchase exists; without one it is 0.
	 */
	public void applyRoutePlanSettings() {
		final int planStyle = Integer.parseInt(this.naviController.getConfigValueByMode(this.naviController.findConfig("route_plan_style")));
		final boolean useHighway = !this.parseOnOff(this.naviController.getConfigValueByMode(this.naviController.findConfig("avoid_highway")));
		final boolean useTollStation = !this.parseOnOff(this.naviController.getConfigValueByMode(this.naviController.findConfig("avoid_toll_station")));
		final boolean useTrail = !this.parseOnOff(this.naviController.getConfigValueByMode(this.naviController.findConfig("avoid_trail")));
		final boolean useWaterway = !this.parseOnOff(this.naviController.getConfigValueByMode(this.naviController.findConfig("avoid_waterway")));
		this.naviController.setRouteOption(0, planStyle, useHighway, useTollStation, useTrail, true, useWaterway, true, true);
		if (MobileApplication.getInstance().isTruckSelected() && this.naviController.getRoutePlanner().IsTruckMode()) {
			MobileApplication.getInstance().setTruckType(Integer.parseInt(this.naviController.findConfig("truck_selected_type").getValue()));
			this.naviController.getNaviEngine().SetMotorMode(0, true);
		}
		else {
			this.naviController.getRoutePlanner().SetTruckMode(false);
			if (PurchaseInfoManager.getInstance().isAnyPurchased()) {
				this.naviController.applyMotorMode(Integer.parseInt(this.naviController.findConfig("vehicle_type").getValue()));
			}
			else {
				this.naviController.applyMotorMode(0);
			}
		}
	}

	/**
	 * Unpins the working itinerary and deletes its stops; nothing happens when no working
	 * itinerary exists.
	 */
	public void finishItinerary() {
		final Itinerary workingItinerary = this.getWorkingItinerary();
		if (workingItinerary != null) {
			workingItinerary.setPinned(false);
			ItineraryManager.itineraryDao.insertOrReplace(workingItinerary);
			this.clearItinerary(workingItinerary);
		}
	}

	/**
	 * The pending list is filled with the itinerary's own item objects.
	 */
	public void loadItinerary(final Itinerary itinerary) {
		this.currentItinerary = itinerary;
		this.destinations.clear();
		if (this.currentItinerary.getItems().size() > 0) {
			this.setPendingDestinations(itinerary.getItems());
		}
	}

	/**
	 * Deletes every destination row whose linked itinerary id has no itinerary row; this runs one
	 * itinerary query per destination.
	 */
	public void removeOrphanedDestinations() {
		for (final RouteItem routeItem : ItineraryManager.destinationDao.queryBuilder().orderAsc(DestinationDao.Properties.primaryKey).list()) {
			final Long itineraryId = routeItem.getElapsed();
			if (ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.primaryKey.eq(itineraryId)).unique() == null) {
				ItineraryManager.destinationDao.delete(routeItem);
			}
		}
	}

	/**
	 * Unlike the other creators, this one sets no name and marks the itinerary archived; the
	 * stored entity is returned.
	 */
	public Itinerary createNewItinerary() {
		final Itinerary itinerary = new Itinerary();
		itinerary.setElapsedTime(1);
		itinerary.setTotalCount(4);
		itinerary.setPinned(false);
		itinerary.setArchived(true);
		itinerary.setCreatedDate(new Date());
		itinerary.setPriority(0);
		ItineraryManager.itineraryDao.insertOrReplace(itinerary);
		return itinerary;
	}

	public void setCurrentRecord(final PoiMarker currentRecord) {
		this.currentRecord = currentRecord;
	}

	/**
	 * Maps marker fields onto a stop: priority to level, sortOrder to flag, score to status and
	 * level to mode. These are the pairs that the matching methods compare and that the planner
	 * uses as coordinates. The stop is not persisted.
	 */
	public RouteItem recordToDestination(final PoiMarker poiMarker) {
		final RouteItem routeItem = new RouteItem();
		routeItem.setTypeCode(5);
		routeItem.setSequence(1);
		routeItem.setAddress(poiMarker.getAddress());
		routeItem.setCount(poiMarker.getIndex());
		routeItem.setLevel(poiMarker.getPriority());
		routeItem.setFlag(poiMarker.getSortOrder());
		routeItem.setStatus(poiMarker.getScore());
		routeItem.setMode(poiMarker.getLevel());
		routeItem.setLabel(poiMarker.getLabel());
		routeItem.setMemo(poiMarker.getPhone());
		routeItem.setDescription(poiMarker.getAlias());
		routeItem.setTitle(poiMarker.getSummary());
		routeItem.setSubtitle(poiMarker.getName());
		routeItem.setPhone(poiMarker.getProvider());
		routeItem.setCategory(poiMarker.getIconName());
		routeItem.setIcon(poiMarker.getImageUrl());
		routeItem.setRoad(poiMarker.getSubtitle());
		routeItem.setStartAddress(poiMarker.getTitle());
		routeItem.setSortOrder(poiMarker.getPopularity());
		routeItem.setFileName(poiMarker.getDescription());
		routeItem.setIconUrl(poiMarker.getTag());
		routeItem.setExtra(poiMarker.getWebsite());
		routeItem.setDistance(poiMarker.getRating());
		routeItem.setDuration(poiMarker.getWeight());
		routeItem.setNote(poiMarker.getOpeningHours());
		routeItem.setTimestamp(poiMarker.getGroupId());
		routeItem.setDate(new Date());
		routeItem.setVisible(false);
		return routeItem;
	}

	/**
	 * Does nothing without advanced mode. With it, config mode 0 is raised to 1, and the check
	 * flag is set to "1" with dirty state 3, each step followed by a refresh.
	 */
	public void setAdvancedModeDone() {
		if (this.isAdvancedMode())
		{
			if (this.naviController.getConfigMode() == 0)
			{
				ConfigManager
						.getInstance()
						.getConfigMode()
						.setValue(String.valueOf(1));

				ConfigManager
						.getInstance()
						.getConfigs(
								"Configuration")
						.refresh();
			}

			final Config configItem =
					this.naviController
							.findConfig(
									"check_advanced_mode_done");

			configItem.setValue(String.valueOf(1));
			configItem.setDirtyState(3);

			ConfigManager
					.getInstance()
					.getConfigs(
							"Configuration")
					.refresh();
		}
	}

	/**
	 * Replaces the working itinerary's stops with this single record, then pins the itinerary.
	 */
	public void startItineraryFromRecord(final PoiMarker poiMarker) {
		final ArrayList<RouteItem> list = new ArrayList<RouteItem>();
		list.add(this.recordToDestination(poiMarker));
		this.replaceItineraryDestinations(list);
		this.setItineraryFlag(true);
	}

	/**
	 * Any failure, such as an index outside the working itinerary's stops, is printed and
	 * swallowed.
	 */
	public void markDestinationVisited(final int n) {
		try {
			this.getWorkingItinerary().getItems().get(n).setVisible(true);
			ItineraryManager.destinationDao.insertOrReplace(this.getWorkingItinerary().getItems().get(n));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The name is "[timestamp]" followed by the sync label, using the default-locale formatter.
	 * The row is inserted before the shared records are copied in.
	 */
	public Itinerary createItineraryFromLog() {
		final ItinerarySharingManager instance = ItinerarySharingManager.INSTANCE;
		final String syncLabel = instance.getSyncLabel();
		final Date date = new Date();
		final String name = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "]" + syncLabel;
		final Itinerary itinerary = new Itinerary();
		itinerary.setElapsedTime(1);
		itinerary.setTotalCount(4);
		itinerary.setName(name);
		itinerary.setPinned(false);
		itinerary.setArchived(false);
		itinerary.setCreatedDate(date);
		itinerary.setPriority(0);
		ItineraryManager.itineraryDao.insertOrReplace(itinerary);
		final Iterator<RouteItem> iterator = instance.getItineraryRecords().iterator();
		while (iterator.hasNext()) {
			this.copyDestination(itinerary, iterator.next());
		}
		return itinerary;
	}

	/**
	 * Pins the working itinerary, sets its priority to 0 and refreshes createdDate; does nothing
	 * when none is flagged.
	 */
	public void clearFlaggedItinerary() {
		final Itinerary itinerary = ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.isCurrentItinerary.eq(true)).unique();
		if (itinerary != null) {
			itinerary.setPriority(0);
			itinerary.setPinned(true);
			itinerary.setCreatedDate(new Date());
			ItineraryManager.itineraryDao.insertOrReplace(itinerary);
		}
	}

	/**
	 * An existing matching record is returned with status 0. Otherwise a new record with status 2
	 * is built while recordDao.count() is below 1000. Past that, the first record of the ordered query
	 * is reused with status 3 and its fields are overwritten. Type 0 keeps the route coordinates;
	 * other types store longitude as level and latitude as score.
	 */
	public PoiMarker findOrCreateRecord(final RouteItem routeItem) {
		final RecordDao recordDao = DatabaseManager.getInstance().getRecordDao();
		// A match needs all four of these: name equal to address, type equal to count, latitude
		// equal to level and longitude equal to flag.
		final PoiMarker poiMarker = recordDao.queryBuilder().where(RecordDao.Properties.name.eq(routeItem.getAddress()), RecordDao.Properties.type.eq(routeItem.getCount()), RecordDao.Properties.latitude.eq(routeItem.getLevel()), RecordDao.Properties.longitude.eq(routeItem.getFlag())).limit(1).unique();
		PoiMarker poiMarker2;
		if (poiMarker == null) {
			if (recordDao.count() < 1000L) {
				poiMarker2 = new PoiMarker();
				poiMarker2.setStatus(2);
			}
			else {
				// Ascending recordTime puts the earliest recorded entry first, so that entry is
				// the one reused.
				poiMarker2 = recordDao.queryBuilder().orderAsc(RecordDao.Properties.recordTime).limit(1).unique();
				poiMarker2.setStatus(3);
			}
			poiMarker2.setVersion(3);
			poiMarker2.setCategory(1);
			poiMarker2.setAddress(routeItem.getAddress());
			poiMarker2.setIndex(routeItem.getCount());
			poiMarker2.setSortOrder(routeItem.getFlag());
			poiMarker2.setPriority(routeItem.getLevel());
			poiMarker2.setRating(0);
			poiMarker2.setWeight(0);
			if (routeItem.getCount() == 0) {
				poiMarker2.setLevel(routeItem.getMode());
				poiMarker2.setScore(routeItem.getStatus());
				poiMarker2.setDescription(routeItem.getFileName());
				poiMarker2.setOpeningHours(routeItem.getNote());
				poiMarker2.setGroupId(routeItem.getTimestamp());
			}
			else {
				poiMarker2.setGroupId(routeItem.getTimestamp());
				poiMarker2.setLevel(routeItem.getFlag());
				poiMarker2.setScore(routeItem.getLevel());
				poiMarker2.setDescription(null);
				poiMarker2.setOpeningHours(null);
			}
			poiMarker2.setSummary(routeItem.getTitle());
			poiMarker2.setName(routeItem.getSubtitle());
			poiMarker2.setProvider(routeItem.getPhone());
			poiMarker2.setLabel(routeItem.getLabel());
			poiMarker2.setIconName(routeItem.getCategory());
			poiMarker2.setImageUrl(routeItem.getIcon());
			poiMarker2.setPhone(routeItem.getMemo());
			poiMarker2.setAlias(routeItem.getDescription());
			poiMarker2.setTag(routeItem.getIconUrl());
			poiMarker2.setRating(routeItem.getDistance());
			poiMarker2.setWeight(routeItem.getDuration());
		}
		else {
			poiMarker.setStatus(0);
			poiMarker2 = poiMarker;
		}
		return poiMarker2;
	}

	/**
	 * Requires a working itinerary; its pinned flag is set and saved.
	 */
	public void setItineraryFlag(final boolean b) {
		this.getWorkingItinerary().setPinned(b);
		ItineraryManager.itineraryDao.insertOrReplace(this.getWorkingItinerary());
	}

	public void showItineraryError(final Activity activity) {
		DialogHelper.showOneButtonDialog(activity, R.string.confirm_message, R.string.dialog_itinerary_can_not_add_dest);
	}

	/**
	 * Nothing is recorded when no payment row exists; updateDailyFreewayRecord creates the row.
	 */
	public void addFreewayPayment(final float n) {
		final Track freewayPayment = this.findFreewayPayment();
		if (freewayPayment != null) {
			freewayPayment.setDistance(freewayPayment.getDistance() + n);
			ItineraryManager.freewayPaymentDao.insertOrReplace(freewayPayment);
		}
	}

	/**
	 * The config value must parse as an integer.
	 */
	public int getAdvancedModeDone() {
		return Integer.parseInt(this.naviController.findConfig("check_advanced_mode_done").getValue());
	}

	/**
	 * Queries the database on every call and returns null when no itinerary is flagged as working.
	 */
	public Itinerary getWorkingItinerary() {
		return DatabaseManager.getInstance().getItineraryDao().queryBuilder().where(ItineraryDao.Properties.isCurrentItinerary.eq(true)).unique();
	}

	/**
	 * Returns the working itinerary only if its hasRoute value equals b.
	 */
	public Itinerary searchItinerary(final boolean b) {
		return ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.isCurrentItinerary.eq(true), ItineraryDao.Properties.hasRoute.eq(b)).unique();
	}

	/**
	 * A count of 9 gives the home string, 13 the office string and 5 a formatted flag/level
	 * coordinate pair; any other count gives the stop's address. The working itinerary must have
	 * at least one stop.
	 */
	public String getLastDestinationLabel() {
		final List<RouteItem> items = ItineraryManager.itineraryDao.queryBuilder().where(ItineraryDao.Properties.isCurrentItinerary.eq(true)).unique().getItems();
		final RouteItem routeItem = items.get(-1 + items.size());
		String s = routeItem.getAddress();
		if (routeItem.getCount() == 9) {
			s = ResourceHelper.getInstance().getString(R.string.my_home);
		}
		if (routeItem.getCount() == 13) {
			s = ResourceHelper.getInstance().getString(R.string.my_office);
		}
		else if (routeItem.getCount() == 5) {
			s = this.naviController.formatCoordinatePair(routeItem.getFlag(), routeItem.getLevel());
		}
		return s;
	}

	/**
	 * Nothing is done when the download finishes.
	 */
	@Override
	public void onDone() {
	}
}
