/*
 * Shows a six-tile grid on the car screen: home, office, favorites, history, parking and rest
 * areas, and gas stations. The list tiles push list screens; home and office either push
 * RoutePreviewScreen in multi-route mode or route at once. Routing looks up the favorite, finds or
 * creates the matching history record (at most 1000, oldest reused), sets it as the route
 * planner's destination, starts the itinerary and routes via MultiRouteManager. navigationFailed
 * is shared between navigate* and open*: open* clears it, navigate* sets it on failure, and open*
 * pushes NavigationScreen only if it is still false.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.ScreenManager;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.DefaultLifecycleObserver;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;

import java.util.Date;

public final class POIGridTemplateScreen extends Screen implements DefaultLifecycleObserver {


  private static final int REFRESH_DELAY_MS = 2_000;

  private final Handler handler = new Handler(Looper.getMainLooper());

  IconCompat icon;
  Bitmap bitmap;


  @NonNull
  private final Action settingsAction;

  /**
   * Kept from the constructor; used for icons and strings in onGetTemplate and for the failure
   * screen.
   */
  @NonNull
  @Nullable private CarContext carContext;

  @NonNull
  private final SurfaceRenderer surfaceRenderer;

  /**
   * Record most recently used as the home destination; replaced on each navigateHome call.
   */
  private PoiMarker homeRecord;

  private PoiMarker officeRecord;

  private PoiItem homeFavorite = null;

  private PoiItem officeFavorite = null;

  /**
   * Set true only by navigateHome or navigateOffice on failure; openHome and openOffice clear it
   * before each attempt.
   */
  private boolean navigationFailed = false;

  /**
   * The screen observes its own lifecycle, so the onCreate override at the end receives its create
   * event.
   */
  public POIGridTemplateScreen(
      @NonNull CarContext carContext,
      @NonNull Action settingsAction, @NonNull SurfaceRenderer surfaceRenderer) {

    super(carContext);

    getLifecycle().addObserver(this);

    this.carContext = carContext;

    this.settingsAction = settingsAction;

    this.surfaceRenderer = surfaceRenderer;
  }

  private void navigateHome() {

    // Called only after openHome has found a home favorite; the record's level and score become
    // the destination coordinate.
    homeRecord = findOrCreateHistoryRecord(findHomeFavorite());

    // The previous itinerary is reset before the new position and destination are set.
    ItineraryManager.getInstance().resetNavigation();
    AndroidAutoManager.getInstance().setPosition(homeRecord.getLevel(), homeRecord.getScore());
    // Without a routable coordinate no route is attempted and the failure screen is shown.
    if (AndroidAutoManager.getInstance().canRouteToCoordinate()) {
      Polnav6.CSdkFeature mDestFeature =
          PolnavAndroidApplication.getInstance().getDbFinder()
              .CreateCoordinateFeature(
                  homeRecord.getLevel(),
                  homeRecord.getScore());
      // A one-int native buffer set to 0 that doRoute receives.
      IntPointer routeCount = new IntPointer(1).put(0);
      PolnavAndroidApplication.getInstance().getRoutePlanner().SetDestination(mDestFeature);
      PolnavAndroidApplication.getInstance().getCommonConfigures()
          .setRouteMode(0);
      ItineraryManager.getInstance().startItineraryFromRecord(homeRecord);
      ItineraryManager.getInstance().setCurrentRecord(homeRecord);
      // On success the manager's navigation manager is stopped; on failure the flag is set so
      // openHome skips NavigationScreen.
      if (MultiRouteManager.getInstance().doRoute(routeCount)) {
        AndroidAutoManager.getInstance().stopNavigationManager();
      } else {
        navigationFailed = true;
        routeCount.get();
        showNotSupported();
      }
    } else {
      navigationFailed = true;
      showNotSupported();
    }

  }

  /**
   * Matches a record on five fields: name, count as type, duration as subCategoryEnum, flag as
   * longitude, level as latitude. A match gets status 0 and the current time and is updated.
   * Otherwise a new record with status 2 is made while fewer than 1000 exist; at 1000 or more the
   * record with the oldest recordTime is reused with status 3, so the count stays at 1000. New or
   * reused records get every field from the item and are saved via saveHistory.
   */
  private PoiMarker findOrCreateRecord(PoiItem item) {
    PoiMarker record;
    de.greenrobot.dao.AbstractDao mRecordDao =
        PolnavAndroidApplication.getInstance().getRecordDao();
    record =
        (PoiMarker) mRecordDao.queryBuilder()
            .where(
                RecordDao.Properties.name.eq(item.getName()),
                RecordDao.Properties.type.eq(
                    item.getCount()),
                RecordDao.Properties.subCategoryEnum.eq(item.getDuration()),
                RecordDao.Properties.longitude.eq(item
                    .getFlag()),
                RecordDao.Properties.latitude.eq(
                    item.getLevel()))
            .limit(1)
            .unique();
    if (record == null) {
      if (mRecordDao.count() < 1000L) {
        record = new PoiMarker();
        record.setStatus(2);
      } else {
        record = (PoiMarker) mRecordDao.queryBuilder()
            .orderAsc(RecordDao.Properties.recordTime)
            .limit(1).unique();
        record.setStatus(3);
      }

      record.setAddress(item.getName());
      record.setIndex(item.getCount());
      record.setSortOrder(item.getFlag());
      record.setPriority(item.getLevel());
      record.setLevel(item.getMode());
      record.setScore(item.getStatus());
      record.setSummary(item.getTitle());
      record.setName(item.getSubtitle());
      record.setProvider(item.getPhone());
      record.setLabel(item.getUrl());
      record.setIconName(item.getCategory());
      record.setImageUrl(item.getIcon());
      record.setPhone(item.getMemo());
      record.setAlias(item.getAlias());
      record.setTag(item.getIconUrl());
      record.setDescription(item.getFileName());
      record.setRating(item.getDistance());
      record.setWeight(item.getDuration());
      record.setOpeningHours(item.getNote());
      record.setGroupId(item.getTimestamp());
      PolnavAndroidApplication.getInstance().saveHistory(record);
    } else {
      record.setStatus(
          0);
      record.setUpdatedAt(new Date());
      mRecordDao.update(record);
    }
    return record;

  }

  /**
   * Same lookup, cap and field copying as findOrCreateRecord, but it then calls
   * markBackupComplete("History") on every path; navigateHome uses this one and navigateOffice the
   * other.
   */
  private PoiMarker findOrCreateHistoryRecord(PoiItem item) {
    PoiMarker record;
    de.greenrobot.dao.AbstractDao mRecordDao =
        PolnavAndroidApplication.getInstance().getRecordDao();
    record =
        (PoiMarker) mRecordDao.queryBuilder()
            .where(
                RecordDao.Properties.name.eq(item.getName()),
                RecordDao.Properties.type.eq(
                    item.getCount()),
                RecordDao.Properties.subCategoryEnum.eq(item.getDuration()),
                RecordDao.Properties.longitude.eq(item
                    .getFlag()),
                RecordDao.Properties.latitude.eq(
                    item.getLevel()))
            .limit(1)
            .unique();
    if (record == null) {
      if (mRecordDao.count() < 1000L) {
        record = new PoiMarker();
        record.setStatus(2);
      } else {
        record = (PoiMarker) mRecordDao.queryBuilder()
            .orderAsc(RecordDao.Properties.recordTime)
            .limit(1).unique();
        record.setStatus(3);
      }

      record.setAddress(item.getName());
      record.setIndex(item.getCount());
      record.setSortOrder(item.getFlag());
      record.setPriority(item.getLevel());
      record.setLevel(item.getMode());
      record.setScore(item.getStatus());
      record.setSummary(item.getTitle());
      record.setName(item.getSubtitle());
      record.setProvider(item.getPhone());
      record.setLabel(item.getUrl());
      record.setIconName(item.getCategory());
      record.setImageUrl(item.getIcon());
      record.setPhone(item.getMemo());
      record.setAlias(item.getAlias());
      record.setTag(item.getIconUrl());
      record.setDescription(item.getFileName());
      record.setRating(item.getDistance());
      record.setWeight(item.getDuration());
      record.setOpeningHours(item.getNote());
      record.setGroupId(item.getTimestamp());
      PolnavAndroidApplication.getInstance().saveHistory(record);
    } else {
      record.setStatus(
          0);
      record.setUpdatedAt(new Date());
      mRecordDao.update(record);
    }
    AwsBackupManager.getInstance().markBackupComplete(
    "History");

    return record;

  }


  /**
   * Pushes SearchScreen with no search text.
   */
  private void openSearch() {
    getScreenManager().push(
        new SearchScreen(
            this.getCarContext(), this.settingsAction, this.surfaceRenderer));
  }

  /**
   * First favorite with type 9, or null when none exists; openHome tests this before routing.
   */
  private PoiItem findHomeFavorite() {
    return (PoiItem) PolnavAndroidApplication.getInstance()
        .getFavoriteDao()
        .queryBuilder()
        .where(FavoriteDao.Properties.type.eq(
            9))
        .limit(1)
        .unique();
  }

  /**
   * First favorite with type 13, or null; openOffice tests this before routing.
   */
  private PoiItem findOfficeFavorite() {
    return (PoiItem) PolnavAndroidApplication.getInstance()
        .getFavoriteDao()
        .queryBuilder()
        .where(FavoriteDao.Properties.type.eq(
            13))
        .limit(1)
        .unique();
  }

  /**
   * Each category opener differs only in the two numbers passed to PoiListScreen.
   */
  private void openCategoryScreen24() {
    getScreenManager().push(
        new PoiListScreen(
            this.getCarContext(), this.settingsAction, this.surfaceRenderer, 1,
            24));
  }

  private void openCategoryScreen128() {
    getScreenManager().push(
        new PoiListScreen(
            this.getCarContext(), this.settingsAction, this.surfaceRenderer, 8,
            128));
  }


  /**
   * Ends the navigation session before pushing the failure screen; both navigate methods call it
   * on either failure.
   */
  private void showNotSupported() {
    AndroidAutoManager.getInstance().endNavigationSession();
    getScreenManager().push(
        new FailRouteMessageScreen(carContext));
  }

  /**
   * Favorites and history share RecordListScreen and differ only by the number passed: 1 here, 0
   * in openHistory.
   */
  private void openFavorites() {
    getScreenManager().push(
        new RecordListScreen(
            this.getCarContext(), this.settingsAction, this.surfaceRenderer, 1));
  }

  private void openGasStations() {
    getScreenManager().push(
        new GasStationListScreen(
            this.getCarContext(), this.settingsAction, this.surfaceRenderer));
  }

  /**
   * With no home favorite, only a short toast shows. With multi-route enabled, the preview screen
   * gets (1, -1) and no route starts here. Otherwise routing starts at once and NavigationScreen
   * is pushed after navigateHome returns, unless it has already pushed the failure screen.
   */
  private void openHome() {
    if (findHomeFavorite() == null) {
      androidx.car.app.CarToast.makeText(
          getCarContext(), getCarContext().getResources().getString(R.string.home_no_data),
          androidx.car.app.CarToast.LENGTH_SHORT).show();
    } else {
      if (MultiRouteManager.getInstance().isMultiRouteMode()) {
        getCarContext().getCarService(
            ScreenManager.class).push(new RoutePreviewScreen(getCarContext(), this.settingsAction,
            this.surfaceRenderer, 1, -1));
      } else {

        // Cleared first because navigateHome only ever sets it to true.
        navigationFailed = false;
        navigateHome();
        if (!navigationFailed) {
          getScreenManager().push(
              new NavigationScreen(getCarContext(), settingsAction, surfaceRenderer));
        }

      }
    }

  }

  /**
   * Same flow as navigateHome but for the office favorite, using findOrCreateRecord, so no backup
   * mark is made; it needs a non-null office favorite, which openOffice checks.
   */
  public void navigateOffice() {

    officeRecord = findOrCreateRecord(findOfficeFavorite());

    ItineraryManager.getInstance().resetNavigation();
    AndroidAutoManager.getInstance().setPosition(officeRecord.getLevel(), officeRecord.getScore());

    if (AndroidAutoManager.getInstance().canRouteToCoordinate()) {
      Polnav6.CSdkFeature mDestFeature =
          PolnavAndroidApplication.getInstance().getDbFinder()
              .CreateCoordinateFeature(
                  officeRecord.getLevel(), officeRecord.getScore());
      IntPointer routeCount = new IntPointer(1).put(0);
      PolnavAndroidApplication.getInstance().getRoutePlanner().SetDestination(mDestFeature);
      PolnavAndroidApplication.getInstance().
          getCommonConfigures().setRouteMode(0);
      ItineraryManager.getInstance().startItineraryFromRecord(officeRecord);
      ItineraryManager.getInstance().setCurrentRecord(officeRecord);
      if (MultiRouteManager.getInstance().doRoute(routeCount)) {
        AndroidAutoManager.getInstance().stopNavigationManager();
      } else {
        navigationFailed = true;
        showNotSupported();
      }
    } else {
      navigationFailed = true;
      showNotSupported();
    }
  }

  /**
   * Mirrors openHome: a short toast with no office favorite, RoutePreviewScreen with (2, -1) in
   * multi-route mode, else immediate routing and NavigationScreen unless routing failed.
   */
  private void openOffice() {
    if (findOfficeFavorite() == null) {
      androidx.car.app.CarToast.makeText(
          getCarContext(), getCarContext().getResources().getString(R.string.office_no_data),
          androidx.car.app.CarToast.LENGTH_SHORT).show();
    } else {
      if (MultiRouteManager.getInstance().isMultiRouteMode()) {
        getCarContext().getCarService(
            ScreenManager.class).push(new RoutePreviewScreen(getCarContext(), this.settingsAction,
            this.surfaceRenderer, 2, -1));
      } else {


        navigationFailed = false;
        navigateOffice();
        if (!navigationFailed) {
          getScreenManager().push(
              new NavigationScreen(getCarContext(), settingsAction, surfaceRenderer));
        }
      }
    }


  }

  /**
   * Tile target for parking and rest areas.
   */
  private void openParkingRestArea() {
    getScreenManager().push(
        new PoiListScreen(
            this.getCarContext(), this.settingsAction, this.surfaceRenderer, 1,
            21));
  }

  private void openHistory() {
    getScreenManager().push(
        new RecordListScreen(
            this.getCarContext(), this.settingsAction, this.surfaceRenderer, 0));
  }

  private void openCategoryScreen96() {
    getScreenManager().push(
        new PoiListScreen(
            this.getCarContext(), this.settingsAction, this.surfaceRenderer, 6,
            96));
  }

  private void openCategoryScreen32() {
    getScreenManager().push(
        new PoiListScreen(
            this.getCarContext(), this.settingsAction, this.surfaceRenderer, 2,
            32));
  }


  @NonNull
  @Override
  public Template onGetTemplate() {
    // Tiles appear in addItem order: home, office, favorites, history, parking, gas; each tile's
    // click listener is the matching open method.
    ItemList.Builder itemListBuilder = new ItemList.Builder();

    GridItem searchHome =
        new GridItem.Builder()
            .setImage(
                new CarIcon.Builder(IconCompat.createWithResource(
                    carContext,
                    R.drawable.search_home_48_x_48))
                    .build())
            .setTitle(carContext.getResources().getString(R.string.my_home)
            )
            .setOnClickListener(this::openHome)
            .build();

    GridItem searchOffice =
        new GridItem.Builder()
            .setImage(
                new CarIcon.Builder(IconCompat.createWithResource(
                    carContext,
                    R.drawable.search_office_48_x_48))
                    .build())
            .setTitle(carContext.getResources().getString(R.string.my_office)
            )
            .setOnClickListener(this::openOffice)
            .build();

    GridItem searchFavorites =
        new GridItem.Builder()
            .setImage(
                new CarIcon.Builder(IconCompat.createWithResource(
                    carContext,
                    R.drawable.search_favorite_48_x_48))  // favorites
                    .build())
            .setTitle(carContext.getResources().getString(R.string.my_favorite)
            )
            .setOnClickListener(this::openFavorites)
            .build();

    GridItem searchHistory =
        new GridItem.Builder()
            .setImage(
                new CarIcon.Builder(IconCompat.createWithResource(
                    carContext,
                    R.drawable.search_record_48_x_48))  // history
                    .build())
            .setTitle(carContext.getResources().getString(R.string.history)
            )
            .setOnClickListener(this::openHistory)
            .build();

    GridItem searchParking =
        new GridItem.Builder()
            .setImage(
                new CarIcon.Builder(IconCompat.createWithResource(
                    carContext,
                    R.drawable.search_parking_48_x_48))  // parking
                    .build())
            .setTitle(carContext.getResources().getString(R.string.parking_rest_area)
            )
            .setOnClickListener(this::openParkingRestArea)
            .build();


    GridItem searchGas =
        new GridItem.Builder()
            .setImage(
                new CarIcon.Builder(IconCompat.createWithResource(
                    this.getCarContext(),
                    R.drawable.search_gas_48_x_48))    // gas
                    .build())
            .setTitle(carContext.getResources().getString(R.string.gas_station)
            )
            .setOnClickListener(this::openGasStations)
            .build();


    itemListBuilder.addItem(searchHome);
    itemListBuilder.addItem(searchOffice);
    itemListBuilder.addItem(searchFavorites);
    itemListBuilder.addItem(searchHistory);
    itemListBuilder.addItem(searchParking);
    itemListBuilder.addItem(searchGas);

    Template carGridTemplate =
        new GridTemplate.Builder()
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(itemListBuilder.build())
            .setHeaderAction(Action.BACK)
            .build();
    return carGridTemplate;
  }

  @Override
  public void onCreate(@NonNull LifecycleOwner owner) {
  }
}
