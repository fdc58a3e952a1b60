/*
 * Lists nearby stations of one brand, or of every brand, for the car screen and opens a route
 * preview for the picked one. onGetTemplate maps the type index to a POI icon code, asks the
 * application for the count of matching POIs around the current car position, and builds one row
 * per result, up to 100. Selecting a row reads the POI's point, route point and details, refreshes
 * and saves the matching history record when its status allows, and replaces this screen with a
 * RoutePreviewScreen. The native int pointers poiX and poiY are shared by the search and the
 * selection, which each overwrite them before use.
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
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;

import java.util.ArrayList;
import java.util.List;

class PoiListScreen2 extends Screen {
    @NonNull
    private final Action backAction;
    @NonNull
    private final SurfaceRenderer renderer;
    /**
     * Type index from 0 to 7 chosen in GasStationListScreen; it drives both the title and the icon
     * code searched.
     */
    @NonNull
    private int categoryIndex;
    /**
     * Passed through getLastHexDigit before the count call; GasStationListScreen always passes 25.
     */
    private int regionId;

    /**
     * Holds the car position during a search and the picked POI's point during a selection.
     */
    private final IntPointer poiX = new IntPointer();
    private final IntPointer poiY = new IntPointer();
    /**
     * Receives the POI's route point in showPoiDetail, which is then stored in the record's level
     * and score.
     */
    protected final IntPointer routeY = new IntPointer();
    protected final IntPointer routeX = new IntPointer();

    private boolean initialized = false;
    /**
     * First argument of the count call; GasStationListScreen always passes 1.
     */
    private int searchCategory;
    /**
     * Raw count from the last search, before the 100-row cap.
     */
    private int resultCount = 0;
    private List<Row> rows = null;
    private String titleText = "";
    private String subtitleText = "";
    private String summaryText = "";
    private String footerText = "";
    /**
     * Type indices in the same order as GasStationListScreen's open methods, so that screen's mode
     * 0 selects typeCpc and mode 7 selects typeAll.
     */
    private final int typeCpc = 0;
    private final int typeFormosa = 1;
    private final int typeNpc = 2;
    private final int typeGogoro = 3;
    private final int typeKymco = 4;
    private final int typeEmoving = 5;
    private final int typeYesEnergy = 6;
    private final int typeAll = 7;
    /**
     * Icon codes searched for each type; they equal the codes GasStationListScreen uses to draw
     * each row's icon, and typeAll searches with 0.
     */
    private final int codeCpc = 70201;
    private final int codeFormosa = 70202;
    private final int codeNpc = 70208;
    private final int codeGogoro = 909001;
    private final int codeKymco = 909002;
    private final int codeEmoving = 909003;
    private final int codeYesEnergy = 903014;
    private final int codeAll = 0;
    @NonNull
    private CarContext carContext;

    /**
     * The last three arguments go to searchCategory, regionId and categoryIndex in that order.
     */
    public PoiListScreen2(@NonNull CarContext carContext, @NonNull Action backAction, @NonNull SurfaceRenderer renderer, @NonNull int category, @NonNull int region, @NonNull int type) {
        super(carContext);
        this.carContext = carContext;
        this.backAction = backAction;
        this.renderer = renderer;
        searchCategory = category;
        regionId = region;   
        categoryIndex = type;

        rows = new ArrayList<>();
    }

    /**
     * A categoryIndex outside 0 to 7 gives an empty title.
     */
    private String categoryTitle() {
        switch (categoryIndex) {
            case typeCpc:
                return getCarContext().getResources().getString(R.string.auto_cpc_gas);
            case typeFormosa:
                return getCarContext().getResources().getString(R.string.auto_formosa_gas);
            case typeNpc:
                return getCarContext().getResources().getString(R.string.auto_npc_gas);
            case typeGogoro:
                return getCarContext().getResources().getString(R.string.auto_gogoro_ev);
            case typeKymco:
                return getCarContext().getResources().getString(R.string.auto_kymco_ionex_ev);
            case typeEmoving:
                return getCarContext().getResources().getString(R.string.auto_emoving_ev);
            case typeYesEnergy:
                return getCarContext().getResources().getString(R.string.auto_yes_energy_ev);
            case typeAll:
                return getCarContext().getResources().getString(R.string.all);
            default:
                return "";
        }
    }
    /**
     * Reads the point and route point into the shared pointers before any of them are used,
     * because findOrCreateNamedRecord takes the point and the record later takes the route point.
     */
    private void showPoiDetail(Polnav6.sdkPOIId poiId) {
        String poiName = PolnavAndroidApplication.getInstance().getPoiDisplayName(poiId);
        PolnavAndroidApplication.getInstance().getDbFinder().GetPoiPt(poiId, poiX, poiY);
        PolnavAndroidApplication.getInstance().getDbFinder().GetPoiRoutePt(poiId, routeX, routeY);
        PoiMarker recordEntity = PolnavAndroidApplication.getInstance().findOrCreateNamedRecord(poiName, 0, poiX.get(), poiY.get());
        // Only records of status 2 or 3 (new or reused) are refilled from the POI database and saved to history. Any
        // other record is previewed as it stands.
        if (recordEntity.getStatus() == 2 || recordEntity.getStatus() == 3) {
            recordEntity.setName(poiName);
            recordEntity.setLabel(PolnavAndroidApplication.getInstance().getPoiHiCityName(poiId));
            recordEntity.setPhone(PolnavAndroidApplication.getInstance().getPoiPhoneNumber(poiId));
            recordEntity.setAlias(PolnavAndroidApplication.getInstance().getPoiCategoryNameById(poiId));
            recordEntity.setTag(PolnavAndroidApplication.getInstance().getPoiSubCategoryName(poiId));
            recordEntity.setRating(PolnavAndroidApplication.getInstance().GetPoiIconCode(poiId));
            recordEntity.setWeight(PolnavAndroidApplication.getInstance().GetPoiSubCategory(poiId));
            recordEntity.setLevel(routeX.get());
            recordEntity.setScore(routeY.get());
            recordEntity.setOpeningHours(PolnavAndroidApplication.getInstance().getFullAddress(poiId));
            // getLocalId returns a number that is widened to long for the group id.
            recordEntity.setGroupId((long) PolnavAndroidApplication.getInstance().getLocalId(poiId));
            PolnavAndroidApplication.getInstance().saveHistory(recordEntity);
        }
        // This list is popped before the preview is pushed, so going back from the preview returns
        // to the screen that opened this list.
        getScreenManager().pop();
        // Mode 0 is the same mode RecordListScreen uses when opening a history record.
        getScreenManager().push(new RoutePreviewScreen(getCarContext(),
                                     backAction,
                                     renderer,
                                     0,
                                     recordEntity));
    }

    private void onPoiSelected(Polnav6.sdkPOIId poiId) {
        this.showPoiDetail(poiId);
    }

    /**
     * Overwrites poiX and poiY with the current car position, so the search centres on the car and
     * not on a previously picked POI.
     */
    private void loadNearbyPois(int subCategory) {
        PolnavAndroidApplication.getInstance().getNaviEngine().GetCurrentCarPos(poiX, poiY);
        int poiCategory = PolnavAndroidApplication.getInstance().getLastHexDigit(regionId);
        int count = PolnavAndroidApplication.getInstance().countNearbyPoisByIcon(searchCategory,
                                                                  poiCategory,
                                                                  subCategory,
                                                                  poiX.get(),
                                                                  poiY.get());
        resultCount = count;
        // Rows are cleared on every call, so a zero or negative count leaves an empty list rather
        // than stale rows.
        rows.clear();

        if (count <= 0) return;

        // After the decrement, rows use indices 0 to count, capped at 100. For example, a count
        // of 5 becomes 4 and builds rows 0 to 4.
        count--;
        for (int i = 0; i < 100 && i <= count; i++) {
            // Each POI id and distance is read by index from the database finder right after the
            // count call.
            Polnav6.sdkPOIId poiId = PolnavAndroidApplication.getInstance().getDbFinder().GetPoiIdAt(i);
            String poiName = PolnavAndroidApplication.getInstance().getPoiDisplayName(poiId);
            String category = PolnavAndroidApplication.getInstance().getPoiHiCityName(poiId);
            String distance = PolnavAndroidApplication.getInstance().formatDistance(PolnavAndroidApplication.getInstance().getDbFinder().GetPoiDistance(i));
            rows.add(new Row.Builder()
                             .setTitle(poiName)
                             .addText(category + " - " + distance)
                             .setImage(new CarIcon.Builder(IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIconById(poiId))).build())
                             .setOnClickListener(() -> onPoiSelected(poiId))
                             .build());
        }
    }

    /**
     * An index outside 0 to 7 matches no case, runs no search, and leaves rows as they were.
     */
    private void loadCategory(int type) {
        switch (type) {
            case typeCpc: loadNearbyPois(codeCpc);  break;
            case typeFormosa: loadNearbyPois(codeFormosa);    break;
            case typeNpc: loadNearbyPois(codeNpc);   break;
            case typeGogoro:    loadNearbyPois(codeGogoro); break;
            case typeKymco: loadNearbyPois(codeKymco);  break;
            case typeEmoving:   loadNearbyPois(codeEmoving);  break;
            case typeYesEnergy: loadNearbyPois(codeYesEnergy);    break;
            case typeAll:   loadNearbyPois(codeAll);   break;
        }
    }

    @NonNull
    @Override
    public Template onGetTemplate() {

        // The search runs again each time the host asks for a template, so every invalidate
        // re-queries from the car's current position.
        loadCategory(categoryIndex);
        ItemList.Builder builder = new ItemList.Builder();
        if (rows.size() > 0) {
            for (Row row : rows) builder.addItem(row);
        }

        return new ListTemplate.Builder()
                .setSingleList(builder.build())
                .setTitle(categoryTitle())
                .setHeaderAction(Action.BACK)
                .build();
    }
}
