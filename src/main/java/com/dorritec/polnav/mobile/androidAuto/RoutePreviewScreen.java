/*
 * Plans a route on the car screen and shows it as a preview list before guidance starts. onStart
 * centres the map on the payload and posts registerListeners, which resets the route planner and
 * runs one start method chosen by startMode. Each start method sets a destination or via points,
 * may write a history row, and calls doRoute; a failure sets routeFailed and replaces this screen
 * with FailRouteMessageScreen. Route results arrive through isCancelled, which loads the trip
 * figures, sets routeLoaded and invalidates; onGetTemplate then swaps its loading state for rows.
 * Row selection sets the preview route after a short debounce, and the navigate action pushes
 * NavigationScreen; onPause and onDestroy undo the registrations and, unless navigation began, end
 * the engine session.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarText;
import androidx.car.app.model.DurationSpan;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.DownloadCallback;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.RefreshListener;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Android Auto route preview. The value of startMode picks how the route is planned. Once planned,
 * the screen lists one row per route and hands over to NavigationScreen. Listener registration and
 * routing are deferred until 1200 ms after onStart runs.
 */
public class RoutePreviewScreen extends Screen implements DefaultLifecycleObserver, FinishListener, DownloadCallback, RefreshListener {
    /**
     * Kept apart from getCarContext() and used by showFailScreen and by the back-press
     * registration in onStart.
     */
    private CarContext carContext;
    @NonNull
    private final Action action;
    @NonNull
    private final SurfaceRenderer surfaceRenderer;
    /**
     * Switches onGetTemplate from its loading state to the row list. Once it is true, isCancelled
     * returns at once without reloading.
     */
    private boolean routeLoaded = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Carries only the deferred registerListeners post, so onDestroy can clear everything on it
     * without touching the zoom debounce handler.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final List<Row> rows;
    private PoiMarker homeRecord, officeRecord;
    /**
     * Second text line of every row. It is set by whichever start method ran, and "MyHome" and
     * "MyOffice" addresses are swapped for localised labels.
     */
    private String destinationLabel = "";
    /**
     * Replaced wholesale by loadRouteSummaries in multi-route mode. Each entry becomes one row,
     * and its distance and time strings must parse as float and int.
     */
    private ArrayList<MultiRouteManager.RouteInfo> routeInfoList = new ArrayList<>();
    private static final String TAG = "NavigationDemo";
    /**
     * Single-route trip figures shown in the lone row. sec must hold an integer string, because
     * buildRouteRows passes it to Integer.parseInt.
     */
    private String sec = "0";
    private String meter = "0";
    private String unit = "m";
    private static final int DELAY_MS = 2000;
    /**
     * Four native wide-character buffers of 24 chars each, filled by the planner in loadRouteInfo
     * and reused on every load.
     */
    private final WCharPointer wCharMeterBuf = new WCharPointer(24);
    private final WCharPointer wCharSmallUnitBuf = new WCharPointer(24);
    private final WCharPointer wCharSecBuf = new WCharPointer(24);
    private final WCharPointer wCharEtaBuf = new WCharPointer(24);
    /**
     * History cap used by both save methods. At this count, a new destination overwrites the
     * oldest row instead of adding one.
     */
    private static final int MAX_RECORDS = 1000;
    private final Point lastPointA = new Point(UNSET_VALUE, UNSET_VALUE);
    private final Point lastPointB = new Point(UNSET_VALUE, UNSET_VALUE);


    /**
     * The constructor replaces -1. dispatchMode handles 0 to 4, and any other value plans nothing,
     * so the screen would stay in its loading state.
     */
    private int startMode = -1;
    private Object payload = "";
    private static final int UNSET_VALUE = Integer.MAX_VALUE;
    /**
     * Set by every failed planning path and never cleared afterwards; onFinished2 returns early
     * while it is true.
     */
    private boolean routeFailed = false;
    private PoiMarker previewTrip = null;
    /**
     * True once the user continues to guidance, which makes onDestroy leave the engine session
     * running. Each template build resets it to false.
     */
    private boolean navigating = false;
    private boolean refreshPending = false;
    /**
     * Runs only the debounced applyZoomTask; onZoomSelected and onDestroy remove that task from
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int selectedIndex = 0;
    /**
     * Set on every template rebuild and on a new selection. Cleared when the same row is selected
     * again. onFinished2 only calls invalidate() in multi-route mode while this is true.
     */
    private boolean zoomPending = true;
    /**
     * Makes onRefresh call attachSurface once. It is cleared when the surface reports zero size or
     * no fit rect, so the next usable refresh attaches again.
     */
    private boolean surfaceAttached = false;
    /**
     * A single Runnable instance, because removeCallbacks only finds a pending post by the same
     * object.
     */
    private final Runnable applyZoomTask = this::applyZoom;
    private boolean topLayerReady = false;
    /**
     * Index of the final itinerary item, which names the destination; with 3 items it is 2.
     */
    private int lastIndex = 0;

    /**
     * Finds a history row whose name, type, subCategoryEnum, longitude and latitude columns equal
     * the item's address, index, duration, flag and priority. A match gets status 0 and a fresh
     * updatedAt. With no match, a new row gets status 2, or at 1000 rows the row with the oldest
     * recordTime is reused with status 3; all fields are then copied and saved through
     * saveHistory.
     */
    private PoiMarker saveRecord(PoiItem item) {
        AbstractDao<PoiMarker, Long> recordDao = PolnavAndroidApplication.getInstance().getRecordDao();
        PoiMarker recordEntity = (PoiMarker) recordDao.queryBuilder().where(
                RecordDao.Properties.name.eq(item.getAddress()),
                RecordDao.Properties.type.eq(item.getIndex()),
                RecordDao.Properties.subCategoryEnum.eq(item.getDuration()),
                RecordDao.Properties.longitude.eq(item.getFlag()),
                RecordDao.Properties.latitude.eq(item.getPriority())
        ).limit(1).unique();

        if (recordEntity == null) {
            if (recordDao.count() < (long) MAX_RECORDS) {
                recordEntity = new PoiMarker();
                recordEntity.setStatus(2);
            } else {
                // This path does not grow the table past MAX_RECORDS: with 1000 rows, a new
                // destination takes over the oldest row's entity.
                recordEntity = (PoiMarker) recordDao.queryBuilder()
                        .orderAsc(RecordDao.Properties.recordTime)
                        .limit(1)
                        .unique();
                recordEntity.setStatus(3);
            }
            recordEntity.setAddress(item.getAddress());
            recordEntity.setIndex(item.getIndex());
            recordEntity.setSortOrder(item.getFlag());
            recordEntity.setPriority(item.getPriority());
            recordEntity.setLevel(item.getMode());
            recordEntity.setScore(item.getScore());
            recordEntity.setSummary(item.getTitle());
            recordEntity.setName(item.getSubtitle());
            recordEntity.setProvider(item.getPhone());
            recordEntity.setLabel(item.getLabel());
            recordEntity.setIconName(item.getCategory());
            recordEntity.setImageUrl(item.getIcon());
            recordEntity.setPhone(item.getMemo());
            recordEntity.setAlias(item.getAlias());
            recordEntity.setTag(item.getIconUrl());
            recordEntity.setDescription(item.getFileName());
            recordEntity.setRating(item.getDistance());
            recordEntity.setWeight(item.getDuration());
            recordEntity.setOpeningHours(item.getNote());
            recordEntity.setGroupId(item.getTimestamp());
            // Persists the new or recycled entity; the matched-row branch below writes through the
            // DAO directly instead.
            PolnavAndroidApplication.getInstance().saveHistory(recordEntity);
        } else {
            // Status 0 marks a repeat of a stored destination, as against 2 for new and 3 for
            // recycled.
            recordEntity.setStatus(0);
            recordEntity.setUpdatedAt(new Date());
            recordDao.update(recordEntity);
        }
        return recordEntity;
    }

    /**
     * Same lookup, insert and recycle rules as saveRecord. It then marks the "History" backup
     * complete whichever branch ran, and only startHomeRoute uses it.
     */
    private PoiMarker saveRecordWithBackup(PoiItem item) {
        AbstractDao<PoiMarker, Long> recordDao = PolnavAndroidApplication.getInstance().getRecordDao();
        PoiMarker recordEntity = (PoiMarker) recordDao.queryBuilder().where(
                RecordDao.Properties.name.eq(item.getAddress()),
                RecordDao.Properties.type.eq(item.getIndex()),
                RecordDao.Properties.subCategoryEnum.eq(item.getDuration()),
                RecordDao.Properties.longitude.eq(item.getFlag()),
                RecordDao.Properties.latitude.eq(item.getPriority())
        ).limit(1).unique();

        if (recordEntity == null) {
            if (recordDao.count() < (long) MAX_RECORDS) {
                recordEntity = new PoiMarker();
                recordEntity.setStatus(2);
            } else {
                recordEntity = (PoiMarker) recordDao.queryBuilder()
                        .orderAsc(RecordDao.Properties.recordTime)
                        .limit(1)
                        .unique();
                recordEntity.setStatus(3);
            }
            recordEntity.setAddress(item.getAddress());
            recordEntity.setIndex(item.getIndex());
            recordEntity.setSortOrder(item.getFlag());
            recordEntity.setPriority(item.getPriority());
            recordEntity.setLevel(item.getMode());
            recordEntity.setScore(item.getScore());
            recordEntity.setSummary(item.getTitle());
            recordEntity.setName(item.getSubtitle());
            recordEntity.setProvider(item.getPhone());
            recordEntity.setLabel(item.getLabel());
            recordEntity.setIconName(item.getCategory());
            recordEntity.setImageUrl(item.getIcon());
            recordEntity.setPhone(item.getMemo());
            recordEntity.setAlias(item.getAlias());
            recordEntity.setTag(item.getIconUrl());
            recordEntity.setDescription(item.getFileName());
            recordEntity.setRating(item.getDistance());
            recordEntity.setWeight(item.getDuration());
            recordEntity.setOpeningHours(item.getNote());
            recordEntity.setGroupId(item.getTimestamp());
            PolnavAndroidApplication.getInstance().saveHistory(recordEntity);
        } else {
            recordEntity.setStatus(0);
            recordEntity.setUpdatedAt(new Date());
            recordDao.update(recordEntity);
        }

        AwsBackupManager.getInstance().markBackupComplete("History");
        return recordEntity;
    }

    /**
     * Plans through every stop of the working itinerary. With no itinerary, it creates one and
     * leaves. An unpinned itinerary ends the session and leaves, and an empty pinned one leaves
     * without ending it. Otherwise the last item names the destination, hidden items become via
     * points, and doRoute runs.
     */
    private void startItineraryRoute() {

        ItineraryManager im = ItineraryManager.getInstance();
        Itinerary itinerary = im.getWorkingItinerary();
        if (itinerary != null) {
            if (itinerary.getPinned() == false) {
                AndroidAutoManager.getInstance().endNavigationSession();
                getScreenManager().remove(this);
            } else {
                List<RouteItem> routeItemList = itinerary.getItems();
                // A null and an empty item list both close the screen here, without the fail
                // screen and without setting routeFailed.
                if (routeItemList == null || routeItemList.size() == 0) {

                    getScreenManager().remove(this);
                } else {
                    AndroidAutoManager.getInstance().endNavigationSession();
                    int routeItemListSize = routeItemList.size();
                    lastIndex = routeItemListSize - 1;
                    RouteItem ri = routeItemList.get(lastIndex);
                    // The final item's address decides the row label; the two fixed addresses map
                    // to string resources, and any other is shown as is.
                    if (ri.getAddress().equals("MyHome"))
                        destinationLabel = getCarContext().getResources().getString(R.string.my_home);
                    else if (routeItemList.get(lastIndex).getAddress().equals("MyOffice"))
                        destinationLabel = getCarContext().getResources().getString(R.string.my_office);
                    else
                        destinationLabel = routeItemList.get(lastIndex).getAddress();

                    for (int i = 0; i < routeItemListSize; i++) {
                        RouteItem routeItem = routeItemList.get(i);
                        // Only items whose visible flag is false become via points, added in list
                        // order from their level and score values.
                        if (!routeItem.getVisible()) {
                            Polnav6.CSdkFeature f = PolnavAndroidApplication.getInstance().getDbFinder().CreateCoordinateFeature(routeItem.getLevel(), routeItem.getScore());
                            PolnavAndroidApplication.getInstance().getRoutePlanner().AddVia(f);
                        }
                    }

                    // The place list is shown before routing starts, so it appears even when
                    // doRoute then fails.
                    AndroidAutoManager.getInstance().showPlaceList(routeItemList);
                    // A one-int native buffer set to 0 is handed to doRoute, as in the other start
                    // methods.
                    IntPointer intPointer = new IntPointer(1).put(0);
                    boolean success = MultiRouteManager.getInstance().doRoute(intPointer);
                    if (success) {
                        AndroidAutoManager.getInstance().stopNavigationManager();
                    } else {
                        // An itinerary failure removes the screen without pushing
                        // FailRouteMessageScreen and leaves routeFailed false.
                        AndroidAutoManager.getInstance().endNavigationSession();
                        getScreenManager().remove(this);
                    }
                }
            }
        } else {
            im.createNewItinerary();
            getScreenManager().remove(this);
        }
    }

    /**
     * Resets the planner before any mode sets a destination or adds via points. Modes 0 and 3
     * share startRouteForSelection and pass startMode on as its selector type.
     */
    private void dispatchMode() {
        PolnavAndroidApplication.getInstance().getRoutePlanner().Reset();
        switch (startMode) {
            case 4:
                startItineraryRoute();
                break;
            case 3:
                startRouteForSelection(3, payload);
                break;
            case 2:
                startOfficeRoute();
                break;
            case 1:
                startHomeRoute();
                break;
            case 0:
                startRouteForSelection(0, payload);
                break;
        }
    }

    /**
     * Pushes the fail screen before removing this one, so the fail screen takes this screen's
     * place above the same stack.
     */
    private void showFailScreen() {
        AndroidAutoManager.getInstance().endNavigationSession();
        getScreenManager().push(new FailRouteMessageScreen(carContext));
        getScreenManager().remove(this);
    }

    /**
     * payload must match startMode: a PoiMarker for 0, a PoiItem for 3 and a RouteItem for 4.
     * updateMapCenter and startRouteForSelection cast it without checks.
     */
    public RoutePreviewScreen(@NonNull CarContext carContext, @NonNull Action action, @NonNull SurfaceRenderer surfaceRenderer, @NonNull int startMode, Object payload) {
        super(carContext);
        this.carContext = carContext;
        this.action = action;
        this.surfaceRenderer = surfaceRenderer;
        // Observer registration is what makes onCreate, onStart, onResume, onPause and onDestroy
        // below run for this screen.
        this.getLifecycle().addObserver(this);
        rows = new ArrayList<>();
        this.startMode = startMode;
        this.payload = payload;
        routeFailed = false;
    }


    /**
     * Runs on every invalidate(), and re-registers the top-layer listener and starts graphics each
     * time. The template is built from whatever data the last load left behind.
     */
    @NonNull
    @Override
    public Template onGetTemplate() {
        AndroidAutoManager.getInstance().setCurrentScreen("RoutePreviewScreen");
        ListenerManager.getInstance().putUiTopLayerUpdateListener(this);
        PolnavAndroidApplication.getInstance().start_graphics();
        navigating = false;
        RoutePreviewNavigationTemplate.Builder builder = new RoutePreviewNavigationTemplate.Builder();
        ItemList.Builder itemListBuilder = new ItemList.Builder();
        // Until a route result is loaded, the template has only a title, a back action and the
        // loading flag, with no list.
        if (!routeLoaded) {
            builder.setTitle(ResourceHelper.getInstance().getString(R.string.auto_route_preview))
                    .setHeaderAction(Action.BACK)
                    .setLoading(true)
                    .build();
        } else {
            // Rows are rebuilt from routeInfoList or the single-route figures on every call, so a
            // reload shows up on the next invalidate.
            buildRouteRows();
            itemListBuilder.setOnSelectedListener(this::onZoomSelected).setOnItemsVisibilityChangedListener(this::onZoomScrolled);
            for (Row row : rows) {
                itemListBuilder.addItem(row);
            }
            // The highlighted row comes from the stored zoom level, which applyZoom writes, so the
            // chosen route stays selected across rebuilds.
            itemListBuilder.setSelectedIndex(AndroidAutoManager.getInstance().getZoomLevel());

            // Multi-route mode fits all routes into view; single-route mode uses the planner's
            // best fit with panning.
            if (MultiRouteManager.getInstance().isMultiRouteMode())
                surfaceRenderer.fitMultiRouteBestFit();
            else
                surfaceRenderer.fitBestFitWithPan();

            builder.setItemList(itemListBuilder.build()).setTitle(ResourceHelper.getInstance().getString(R.string.auto_route_preview)).setHeaderAction(Action.BACK).setNavigateAction(new Action.Builder().setTitle(getCarContext().getResources().getString(R.string.androidauto_continue_to_route)).setOnClickListener(this::startNavigation).build()).build();

        }
        // Every rebuild re-arms zoomPending, so onFinished2 may invalidate again until a row is
        // reselected.
        zoomPending = true;
        return builder.build();
    }

    /**
     * Sets navigating first so onDestroy, which the removal below can trigger, leaves the engine
     * session alone. In multi-route mode, the route last set by setPreviewIndex is committed
     * before NavigationScreen takes this screen's place.
     */
    private void startNavigation() {
        navigating = true;

        if (MultiRouteManager.getInstance().isMultiRouteMode()) {
            PolnavAndroidApplication.getInstance().getRoutePlanner().MultiRoute_DetermineRoute();
        }

        ItineraryManager.getInstance().clearFlaggedItinerary();
        getScreenManager().push(new NavigationScreen(getCarContext(), action, surfaceRenderer));
        getScreenManager().remove(RoutePreviewScreen.this);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        setMarker("RoutePreviewScreen");
    }

   /**
    * Runs 100 ms after the last new selection. It sets the planner's preview route, stores the
    * index as zoom level for onGetTemplate, then rebuilds the template.
    */
   private void applyZoom() {
        setPreviewIndex(selectedIndex);
        AndroidAutoManager.getInstance().setZoomLevel(selectedIndex);
        invalidate();
    }

    /**
     * Runs 1200 ms after onStart. The guidance and route listeners are added before dispatchMode
     * so this screen receives the planning callbacks.
     */
    private void registerListeners() {

        PolnavAndroidApplication.getInstance().set_listener_manager(null, ListenerManager.getInstance());
        ListenerManager.getInstance().putGuidaleListener(this);
        ListenerManager.getInstance().putRouteListener(this);
        dispatchMode();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {

        AndroidAutoManager.getInstance().setInTaiwan(true);
        AndroidAutoManager.getInstance().setAppInForeground(true);
        // Without that purchase, the re-routing flag is set and a message screen is pushed over
        // this one on every resume; the planning already posted still runs.
        if (!PurchaseInfoManager.getInstance().isFeature20Purchased()) {
            AndroidAutoManager.getInstance().setReRouting(true);
            String msg = getCarContext().getResources().getString(R.string.auto_no_subscription);
            getCarContext().getCarService(ScreenManager.class)
                    .push(new SimpleMessageScreen(
                            getCarContext(),
                            1,
                            "",
                            msg,
                            null));
        }
    }

    /**
     * Debounce: each new index cancels the pending zoom and reschedules it 100 ms out. Picking 1
     * and then 2 within 100 ms applies only 2. Reselecting the applied index cancels any pending
     * zoom.
     */
    private void onZoomSelected(int index) {
        // Reselecting the index already applied leaves zoomPending false, so onFinished2 stops
        // invalidating for it.
        if (AndroidAutoManager.getInstance().getZoomLevel() == index) {
            handler.removeCallbacks(applyZoomTask);
            selectedIndex = index;
            zoomPending = false;
        } else {
            handler.removeCallbacks(applyZoomTask);
            handler.postDelayed(applyZoomTask, 100);
            selectedIndex = index;
            zoomPending = true;
        }
    }

    private void onZoomScrolled(int focusedIndex, int movementValue) {
    }

    private void setPreviewIndex(int index) {
        MultiRouteManager.getInstance().setPreviewRouteIndex(index);
    }

    /**
     * In multi-route mode, adds one row per summary, with the route time as a DurationSpan and the
     * destination label below. Otherwise it adds one row from sec, meter and unit. Any distance or
     * time string that is not numeric throws here.
     */
    private void buildRouteRows() {
        if (MultiRouteManager.getInstance().isMultiRouteMode()) {
            rows.clear();
            for (MultiRouteManager.RouteInfo info : routeInfoList) {
                // This local shadows the meter field, so the single-route distance is untouched. A
                // distance not marked "km" is multiplied by 1.6093: "70" with another unit gives
                // 112.651, above 100, so it becomes the zoom scale.
                float meter = Float.parseFloat(info.distance);
                if(!"km".equals(info.note))
                {
                    meter *= 1.6093; // convert to metric
                }

                // Each qualifying route overwrites the scale, so the last summary above 100
                // decides it.
                if(meter > 100)
                    AndroidAutoManager.getInstance().setZoomScale(meter);

                // The leading space at offset 0 to 1 carries the DurationSpan, which the car host
                // shows as the route time ahead of the distance text.
                SpannableString span = new SpannableString("  - " + info.distance + " " + info.note);
                // toSeconds on SECONDS returns its argument, so the time string is taken as whole
                // seconds.
                span.setSpan(DurationSpan.create(TimeUnit.SECONDS.toSeconds(Integer.parseInt(info.time))), 0, 1, 0);

                CarText text = new CarText.Builder(span).build();
                rows.add(new Row.Builder().setTitle(text).addText(destinationLabel).build());
            }
        } else {

            SpannableString span = new SpannableString("  - " + meter + " " + unit);
            span.setSpan(DurationSpan.create(TimeUnit.SECONDS.toSeconds(Integer.parseInt(sec))), 0, 1, 0);

            CarText title = new CarText.Builder(span).build();
            rows.clear();
            rows.add(new Row.Builder().setTitle(title).addText(destinationLabel).build());
        }
    }

    /**
     * Unlocks the map panel so it can move, then centres it on the payload's coordinates for modes
     * 0, 3 and 4. Modes 1 and 2 are not centred here, and the cast must match startMode.
     */
    private void updateMapCenter() {

        PolnavAndroidApplication.getInstance().getMapViewPanel().SetLock(false);

        if (startMode == 0) {
            PoiMarker historyItem = (PoiMarker) payload;
            surfaceRenderer.centerMapOn(historyItem.getSortOrder(), historyItem.getPriority());
        }
        else if (startMode == 3) {
            PoiItem poiItem = (PoiItem) payload;
            surfaceRenderer.centerMapOn(poiItem.getFlag(), poiItem.getPriority());
        } else if (startMode == 4) {
            RouteItem item = (RouteItem) payload;
            surfaceRenderer.centerMapOn(item.getSortOrder(), item.getPriority());
        }
    }

    /**
     * In multi-route mode, reads the route summaries. In single-route mode, reads time from the
     * trip info, then distance and unit to the waypoint. Both paths end with routeLoaded set.
     */
    private void loadRouteInfo() {
        if (MultiRouteManager.getInstance().isMultiRouteMode()) {
            routeInfoList.clear();
            routeInfoList = MultiRouteManager.getInstance().loadRouteSummaries();
        } else {
            PolnavAndroidApplication.getInstance().getRoutePlanner().GetTripInfoWithMinimumUnit(0, wCharMeterBuf, wCharSmallUnitBuf, wCharSecBuf, wCharEtaBuf);

            // An empty seconds string becomes "0".
            if (wCharSecBuf.getString().isEmpty()) {
                sec = "0";
            } else {
                sec = wCharSecBuf.getString();
            }

            if (sec != null) {
                Integer.parseInt(sec);
            }

            // This second call refills the meter and unit buffers, so the row shows distance to
            // the waypoint while sec still comes from the first call.
            PolnavAndroidApplication.getInstance().getRoutePlanner().GetTripInfoDistToWaypoint(wCharMeterBuf, wCharSmallUnitBuf);
            if (wCharMeterBuf.getString().isEmpty()) {

                // An empty distance becomes two spaces rather than "0", leaving a blank in the row
                // text.
                meter = "  ";
            } else {
                meter = wCharMeterBuf.getString();
            }

            if (!wCharSmallUnitBuf.getString().isEmpty()) {
                // The planner's unit string is turned into its localised form; an empty one
                // becomes two spaces.
                unit = ResourceHelper.getInstance().getLocalizedString(wCharSmallUnitBuf.getString());
            } else {
                unit = "  ";
            }
        }

        routeLoaded = true;

    }

    /**
     * Removes the route, guidance and top-layer listeners. onGetTemplate restores only the
     * top-layer one, and the others come back through the registerListeners that onStart posts.
     */
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {

        MobileApplication.getInstance().getPolnavApp().set_listener_manager(null, ListenerManager.getInstance());
        ListenerManager.getInstance().removeRouteListener(this);
        ListenerManager.getInstance().removeGuidaleListener(this);
        ListenerManager.getInstance().removeUiTopLayerUpdateListener(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Cancels the deferred registration and any pending zoom first, so neither can plan a
        // route or invalidate once this screen is destroyed.
        delayHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(applyZoomTask);
        AndroidAutoManager.getInstance().setInTaiwan(false);
        AndroidAutoManager.getInstance().setAppInForeground(false);
        // The zoom level is reset to 0, so the next preview starts with its first row selected.
        AndroidAutoManager.getInstance().setZoomLevel(0);

        if (navigating) {
            return; // don't touch engine
        }

        // Without a continue to guidance, a planned route or a running navigation is ended so it
        // does not outlive the preview.
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()
                || PolnavAndroidApplication.getInstance().getNaviEngine().IsNavi()) {
            AndroidAutoManager.getInstance().endNavigationSession();
        }
    }

    @Override
    public void onProgress(int i) {
    }

    /**
     * Always answers false. It is also the point where route results are loaded: until routeLoaded
     * is set, each call attaches the surface, loads what is ready and invalidates.
     */
    @Override
    public boolean isCancelled() {
        if (routeLoaded) { // 判斷路線資訊已下載
            return false;
        }

        surfaceRenderer.attachSurface();

        // In multi-route mode, data is loaded only when MultiRoute_GetState reports 1. Otherwise
        // routeLoaded stays false, and a later call checks again.
        if (MultiRouteManager.getInstance().isMultiRouteMode()) {
            if (1 == PolnavAndroidApplication.getInstance().getRoutePlanner().MultiRoute_GetState()) {
                PolnavAndroidApplication.getInstance().getRoutePlanner().MultiRoute_GetRouteNum();
                loadRouteInfo();
            }
        } else {
            // Single-route mode sets routeLoaded before loading, so a later call returns at the
            // first check.
            routeLoaded = true;
            loadRouteInfo();
        }

        invalidate();
        return false;
    }

    /**
     * Does nothing after a failed plan or when the route bar is not shown. Otherwise, it rebuilds
     * in multi-route mode while zoomPending is true, and clears the route-bar flag in either mode.
     */
    @Override
    public void onFinished2() {
        if (routeFailed)
            return;

        if (AndroidAutoManager.getInstance().isRouteBarShown()) {
            if (MultiRouteManager.getInstance().isMultiRouteMode()) {
                Log.i("1118", "guidableUpdate - 2 \uff0amulti invalidate()");
                if (zoomPending)
                    invalidate();
            }
            AndroidAutoManager.getInstance().setRouteBarShown(false);
        }
    }

    @Override
    public void onDone() {
    }

    /**
     * Routes to the favorite whose type is 9, after saving it to history with the backup mark.
     * setPosition runs before canRouteToCoordinate, which is given no coordinate of its own.
     * Either failure sets routeFailed and shows the fail screen.
     */
    public void startHomeRoute() {
        FavoriteDao favoriteDao = PolnavAndroidApplication.getInstance().getFavoriteDao();
        homeRecord = saveRecordWithBackup((PoiItem) favoriteDao.queryBuilder().where(FavoriteDao.Properties.type.eq(9)).limit(1).unique());
        destinationLabel = getCarContext().getResources().getString(R.string.my_home);

        AndroidAutoManager.getInstance().endNavigationSession();

        // 設定目前座標點
        AndroidAutoManager.getInstance().setPosition(homeRecord.getLevel(), homeRecord.getScore());

        // 依目前座標->家
        if (AndroidAutoManager.getInstance().canRouteToCoordinate()) {

            Polnav6.CSdkFeature dest = PolnavAndroidApplication.getInstance().getDbFinder().CreateCoordinateFeature(homeRecord.getLevel(), homeRecord.getScore());

            IntPointer rt = new IntPointer(1).put(0);
            PolnavAndroidApplication.getInstance().getRoutePlanner().SetDestination(dest);
            PolnavAndroidApplication.getInstance().getCommonConfigures().setRouteMode(0);

            // The itinerary and current record are set from the saved history entity before
            // doRoute, so they are in place whether routing succeeds or not.
            ItineraryManager.getInstance().startItineraryFromRecord(homeRecord);
            ItineraryManager.getInstance().setCurrentRecord(homeRecord);
            // 試著規劃路線

            boolean success = MultiRouteManager.getInstance().doRoute(rt);
            if (success) {
                AndroidAutoManager.getInstance().stopNavigationManager();
            } else {
                routeFailed = true;
                rt.get();
                showFailScreen();
            }
        } else {
            routeFailed = true;
            Log.i("RoutePreview", "isHomePointCanRoute(mHomeRecord) prepare to goFailRoutePage() *");

            showFailScreen();
        }
    }

    /**
     * Same steps as startHomeRoute for the favorite whose type is 13, but saved through
     * saveRecord, so no backup is marked. Unlike the home route, the current record is also set
     * before routing.
     */
    public void startOfficeRoute() {

        FavoriteDao favoriteDao = PolnavAndroidApplication.getInstance().getFavoriteDao();
        officeRecord = saveRecord((PoiItem) favoriteDao.queryBuilder().where(FavoriteDao.Properties.type.eq(13)).limit(1).unique());
        destinationLabel = getCarContext().getResources().getString(R.string.my_office);

        AndroidAutoManager.getInstance().endNavigationSession();
        // 設定目前座標點
        AndroidAutoManager.getInstance().setPosition(officeRecord.getLevel(), officeRecord.getScore());

        if (AndroidAutoManager.getInstance().canRouteToCoordinate())
        {

            Polnav6.CSdkFeature dest = PolnavAndroidApplication.getInstance().getDbFinder().CreateCoordinateFeature(officeRecord.getLevel(), officeRecord.getScore());

            IntPointer rt = new IntPointer(1).put(0);
            PolnavAndroidApplication.getInstance().getRoutePlanner().SetDestination(dest);
            PolnavAndroidApplication.getInstance().getCommonConfigures().setRouteMode(0);

            ItineraryManager.getInstance().startItineraryFromRecord(officeRecord);
            ItineraryManager.getInstance().setCurrentRecord(officeRecord);
            // 試著規劃路線

            boolean success = MultiRouteManager.getInstance().doRoute(rt);

            if (success) {
                AndroidAutoManager.getInstance().stopNavigationManager();

            } else {
                routeFailed = true;
                Log.i("RoutePreview", "prepare to goFailRoutePage() *");

                showFailScreen();
            }
        } else {
            routeFailed = true;
            Log.i("RoutePreview", "prepare to goFailRoutePage() *");
            showFailScreen();
        }

    }

    /**
     * selectorType 3 takes a PoiItem, saves it to history and starts the itinerary from the saved
     * row. selectorType 0 takes a PoiMarker and routes it without saving it again. Other values
     * do nothing.
     */
    public void startRouteForSelection(int selectorType, Object item) {
        // Selector 3 reads its coordinates from the item's mode and score values, while selector 0
        // reads level and score.
        if (selectorType == 3) {
            PoiItem poiItem = (PoiItem) item;

            if (poiItem.getAddress().equals("MyHome")) {
                destinationLabel = getCarContext().getResources().getString(R.string.my_home);

            } else if (poiItem.getAddress().equals("MyOffice")) {
                destinationLabel = getCarContext().getResources().getString(R.string.my_office);

            } else
                destinationLabel = poiItem.getAddress();

            AndroidAutoManager.getInstance().endNavigationSession();

            AndroidAutoManager.getInstance().setPosition(poiItem.getMode(), poiItem.getScore());

            if (AndroidAutoManager.getInstance().canRouteToCoordinate()) {

                Polnav6.CSdkFeature dest = PolnavAndroidApplication.getInstance().getDbFinder().CreateCoordinateFeature(poiItem.getMode(), poiItem.getScore());

                IntPointer rt = new IntPointer(1).put(0);
                PolnavAndroidApplication.getInstance().getRoutePlanner().SetDestination(dest);
                PolnavAndroidApplication.getInstance().getCommonConfigures().setRouteMode(0);

                // The history row is saved and then written again with a fresh updatedAt. The
                // itinerary starts from that saved row, not from the PoiItem.
                PoiMarker item2 = saveRecord(poiItem);
                item2.setUpdatedAt(new Date());
                DatabaseManager.getInstance().getRecordDao().insertOrReplace(item2);
                ItineraryManager.getInstance().startItineraryFromRecord(item2);

                boolean success = MultiRouteManager.getInstance().doRoute(rt);
                if (success) {
                    AndroidAutoManager.getInstance().stopNavigationManager();
                } else {
                    routeFailed = true;
                    showFailScreen();
                }
            } else {
                routeFailed = true;
                showFailScreen();
                }
        } else if (selectorType == 0) {
            Log.i("0629", "goSelectedRecordFavorite() == TYPE_RECORD");
            PoiMarker recordEntity = (PoiMarker) item;

            if (recordEntity.getAddress().equals("MyHome"))
                destinationLabel = getCarContext().getResources().getString(R.string.my_home);
            else if (recordEntity.getAddress().equals("MyOffice"))
                destinationLabel = getCarContext().getResources().getString(R.string.my_office);
            else
                destinationLabel = recordEntity.getAddress();

            AndroidAutoManager.getInstance().endNavigationSession();
            Log.i("0629", "long=" + recordEntity.getLevel() + " lat=" + recordEntity.getScore());

            AndroidAutoManager.getInstance().setPosition(recordEntity.getLevel(), recordEntity.getScore());

            if (AndroidAutoManager.getInstance().canRouteToCoordinate())
            {
                Polnav6.CSdkFeature dest = PolnavAndroidApplication.getInstance().getDbFinder().CreateCoordinateFeature(recordEntity.getLevel(), recordEntity.getScore());

                IntPointer rt = new IntPointer(1).put(0);
                PolnavAndroidApplication.getInstance().getRoutePlanner().SetDestination(dest);
                PolnavAndroidApplication.getInstance().getCommonConfigures().setRouteMode(0);
                ItineraryManager.getInstance().startItineraryFromRecord(recordEntity);
                // 試著規劃路線
                boolean success = MultiRouteManager.getInstance().doRoute(rt);
                if (success) {
                    AndroidAutoManager.getInstance().stopNavigationManager();
                } else {
                    routeFailed = true;
                    showFailScreen();
                }
            } else {
                routeFailed = true;
                showFailScreen();
            }
        }
    }

    /**
     * Renders the top layer at the surface size and draws it along the bottom edge. For a
     * 720-pixel surface and a 200-pixel bitmap, centerHeight is 520. The surface is attached once
     * the map is ready.
     */
    @Override
    public void onRefresh() {
        topLayerReady = true;

        int width = surfaceRenderer.getSurfaceWidth();
        int height = surfaceRenderer.getSurfaceHeight();

        // A surface with no size or fit rect yet clears both flags and draws nothing, so a later
        // refresh can attach it.
        if (width == 0 || height == 0 || surfaceRenderer.getFitRect() == null) {
            topLayerReady = false;
            surfaceAttached = false;
            return;
        }

        Bitmap toplayerbitbap = MapTopLayer.getInstance().renderLayer(5, width, height, surfaceRenderer.getFitRect());
        int centerHeight =  surfaceRenderer.getSurfaceHeight() - toplayerbitbap.getHeight();
        MobileApplication.getInstance().getPolnavApp().getMapViewPanel().DrawTopLayerWithBitmapBuffer(0, centerHeight , toplayerbitbap.getWidth(), toplayerbitbap.getHeight(), toplayerbitbap);

        if (topLayerReady && MobileApplication.getInstance().isMapReady() && !surfaceAttached){
            surfaceRenderer.attachSurface();
            surfaceAttached = true;
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

        AndroidAutoManager.getInstance().setAppInForeground(true);
        // The traffic-flow overlay is switched off while the preview is shown.
        if (PolnavAndroidApplication.getInstance().getNaviEngine().IsShowTrafficFlow()) {
            PolnavAndroidApplication.getInstance().getNaviEngine().SetShowTrafficFlow(false);
        }

        updateMapCenter();

        // Posted again on every onStart, so returning to this screen re-registers the listeners
        // and plans the route again.
        delayHandler.postDelayed(() -> {
            registerListeners();
        }, 1200);


        // Back ends the session and resets the planner, then removes this screen and pops the one
        // that is then on top. A single back press therefore leaves two screens.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AndroidAutoManager.getInstance().endNavigationSession();
                PolnavAndroidApplication.getInstance().getRoutePlanner().Reset();
                getScreenManager().remove(RoutePreviewScreen.this);
                getScreenManager().pop();
            }
        };
        // Registering with this screen as lifecycle owner ties the callback to the screen: the
        // dispatcher drops it when the screen is destroyed.
        carContext.getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }


}
