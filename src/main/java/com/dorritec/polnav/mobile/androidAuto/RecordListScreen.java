/*
 * Lists either the navigation history (mode 0) or the saved favorites (mode 1) on the car screen,
 * each with an icon, a title and a text line giving the address and the distance from the car.
 * onGetTemplate reads the car position once, loads up to 100 records from the matching DAO, and
 * builds one row per record. Tapping a row opens a RoutePreviewScreen for that record and removes
 * this list from the screen stack; a history record also gets its update time refreshed and saved
 * first. Any other mode yields an untitled, empty list.
 */
package com.dorritec.polnav.mobile.androidAuto;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordListScreen extends Screen {
    @NonNull
    private final Action backAction;
    @NonNull
    private final SurfaceRenderer renderer;
    /**
     * Both lists are replaced on each onGetTemplate call in their mode; rows capture their own
     * item, not an index into the list.
     */
    List<PoiItem> favorites = new ArrayList<>();
    List<PoiMarker> history = new ArrayList<>();
    private final IntPointer carX = new IntPointer();
    private final IntPointer carY = new IntPointer();
    private final WCharPointer titleBuffer = new WCharPointer(256);
    private final WCharPointer subtitleBuffer = new WCharPointer(256);
    /**
     * 0 selects history, 1 selects favorites; it also decides which cast rowTitle applies.
     */
    private int mode;

    public RecordListScreen(@NonNull CarContext carContext, @NonNull Action backAction, @NonNull SurfaceRenderer renderer, @NonNull int type) {
        super(carContext);
        this.mode = type;
        this.backAction = backAction;
        this.renderer = renderer;
    }
    private int sortOrder (PoiItem item) {
        if (item.getIndex() == 0) return 0;
        else return item.getIconResId();
    }
    /**
     * The record must be a PoiItem when mode is 1 and a PoiMarker when mode is 0, or the cast
     * throws ClassCastException. Any other mode returns an empty string.
     */
    private String rowTitle(Object record) {
        String itemTitle = "";
        if (1 == mode) {
            PoiItem poiItem = (PoiItem) record;
            // In favorites, index 9 and index 13 rows show the fixed home and office labels and
            // return at once instead of the stored name.
            if (poiItem.getIndex() == 9) return ResourceHelper.getInstance().getString(R.string.my_home);
            else if (poiItem.getIndex() == 13) return ResourceHelper.getInstance().getString(R.string.my_office);
            itemTitle = poiItem.getName();
        } else if (0 == mode) {
            PoiMarker recordItem = (PoiMarker) record;
            // History records use the same 9 and 13 labels as favorites, but index 5 records get
            // the coordinate check below.
            if (recordItem.getIndex() == 13) itemTitle = ResourceHelper.getInstance().getString(R.string.my_office);
            else if (recordItem.getIndex() == 5) {
                // Locale.US keeps the digits ASCII, so the comparison with the stored name works
                // on any device locale. For example, x 1210000 and y 250000 give "1210000 ,
                // 250000". If the stored name equals that text, the formatted coordinate pair is
                // shown; otherwise the stored name is shown.
                String coordinateTitle = String.format(Locale.US, "%d , %d", recordItem.getSortOrder(), recordItem.getPriority());
                if (recordItem.getAddress().contentEquals(coordinateTitle))
                    itemTitle = PolnavAndroidApplication.getInstance().formatCoordinatePair(recordItem.getSortOrder(), recordItem.getPriority());
                else itemTitle = recordItem.getAddress();
            } else {
                if (recordItem.getIndex() == 9) itemTitle = ResourceHelper.getInstance().getString(R.string.my_home);
                else itemTitle = recordItem.getAddress();
            }
        }
        return itemTitle;
    }
    /**
     * History rows with index 0 use this handler and all other history rows use
     * onHistoryClickedAlt; both lead to the same preview.
     */
    private void onHistoryClicked(PoiMarker record) {
        openHistoryPreview(record);
    }
    private void onHistoryClickedAlt(PoiMarker record) {
        openHistoryPreview(record);
    }
    /**
     * As with history, the two favorite handlers differ only in which row kind calls them.
     */
    private void onFavoriteClicked(PoiItem item) {
        openFavoritePreview(item);
    }
    private void onFavoriteClickedAlt(PoiItem item) {
        openFavoritePreview(item);
    }
    /**
     * Mode 3 tells RoutePreviewScreen that it receives a favorite; this is the only place here
     * that uses it.
     */
    private void openFavoritePreview(PoiItem item) {
        getScreenManager().push(new RoutePreviewScreen(getCarContext(),
                                     backAction,
                                     renderer,
                                     3,
                                     item));
        // Removing this screen after the push takes the list out of the stack, so going back from
        // the preview skips it.
        getScreenManager().remove(this);
    }
    private void openHistoryPreview(PoiMarker record) {
        // The update time is set and written to the record DAO before the preview opens.
        record.setUpdatedAt(new Date());
        PolnavAndroidApplication.getInstance().getRecordDao().update(record);
        getScreenManager().push(new RoutePreviewScreen(getCarContext(),
                                     backAction,
                                     renderer,
                                     0,
                                     record));
        getScreenManager().remove(this);
    }
    @NonNull
    @Override
    public Template onGetTemplate() {
        ListTemplate.Builder b = new ListTemplate.Builder();
        ItemList.Builder listBuilder = new ItemList.Builder();

        // The car position is read once; every row's distance is measured from this same point.
        PolnavAndroidApplication.getInstance().getNaviEngine().GetCurrentCarPos(carX, carY);
        if (0 == mode) {
            // Takes records whose type is not 15, newest recordTime first, capped at 100.
            history = PolnavAndroidApplication.getInstance().getRecordDao().queryBuilder()
                    .where(RecordDao.Properties.type.notEq(15))
                    .orderDesc(RecordDao.Properties.recordTime)
                    .limit(100)
                    .list();
            for (PoiMarker value : history) {
                // sortOrder and priority hold the record's map point, the same pair rowTitle
                // formats for index 5 records.
                float distanceMeters = PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(carX.get(), carY.get(), value.getSortOrder(), value.getPriority());
                // Index 0 records draw a POI bitmap from rating and weight, which PoiListScreen2
                // fills with the POI icon code and subcategory; other records draw the drawable
                // resource from getIconResId.
                if (value.getIndex() == 0) {
                    listBuilder.addItem(new Row.Builder()
                            .setTitle(rowTitle(value)) // show title
                            .setImage(new CarIcon.Builder(IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIcon(value.getRating(), value.getWeight()))).build())
                            .addText(value.getAddress() + " - " + PolnavAndroidApplication.getInstance().formatDistance(distanceMeters))
                            .setOnClickListener(() -> onHistoryClicked(value))
                            .build());
                } else {
                    listBuilder.addItem(new Row.Builder()
                                          .setTitle(rowTitle(value))// show title
                                          .setImage(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), value.getIconResId())).build())
                                          .addText(value.getAddress() + " - " + PolnavAndroidApplication.getInstance().formatDistance(distanceMeters))
                                          .setOnClickListener(() -> onHistoryClickedAlt(value))
                                          .build());
                }
            }
            b.setTitle(getCarContext().getResources().getString(R.string.history));
        } else if (1 == mode) {
            // Favorites are sorted by group and then by name, capped at 100, with no type filter.
            favorites = PolnavAndroidApplication.getInstance().getFavoriteDao().queryBuilder()
                    .orderAsc(FavoriteDao.Properties.group)
                    .orderAsc(FavoriteDao.Properties.name)
                    .limit(100)
                    .list();

            for (PoiItem value : favorites) {
                // For favorites, flag and level hold the map point used for the distance.
                float distanceMeters = PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(carX.get(), carY.get(), value.getFlag(), value.getLevel());
                String infoText = value.getAddress() + " - " + PolnavAndroidApplication.getInstance().formatDistance(distanceMeters);
                if (value.getIndex() == 0) {
                    // Index 0 favorites build their POI bitmap from the distance and duration
                    // fields; other favorites use their drawable resource id.
                    listBuilder.addItem(new Row.Builder()
                                          .setTitle(rowTitle(value)) // show title
                                          .setImage(new CarIcon.Builder(IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIcon(value.getDistance(),
                                                                                                                                  value.getDuration()))).build())
                                          .addText(infoText)
                                          .setOnClickListener(() -> onFavoriteClicked(value))
                                          .build());
                } else {
                    listBuilder.addItem(new Row.Builder()
                                          .setTitle(rowTitle(value)) // show title
                                          .setImage(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), value.getIconResId())).build())
                                          .addText(infoText)
                                          .setOnClickListener(() -> onFavoriteClickedAlt(value))
                                          .build());
                }
            }
            // Only modes 0 and 1 set a title; any other mode returns a list with no title and no
            // rows.
            b.setTitle(getCarContext().getResources().getString(R.string.favorite));
        }
        // 回傳包含列表與返回按鈕的模板
        return b.setSingleList(listBuilder.build())
                .setHeaderAction(Action.BACK)
                .build();
    }
}
