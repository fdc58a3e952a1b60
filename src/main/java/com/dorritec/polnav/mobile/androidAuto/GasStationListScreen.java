/*
 * Builds the car-screen menu of station brands: one browsable row per brand plus an "all" row,
 * each with an icon and a localized title. Tapping a row pushes a PoiListScreen2 with a fixed
 * category 1, region 25 and the row's mode index, and that screen runs the nearby search itself.
 * The back action and surface renderer given to the constructor are only stored here and handed on
 * to the list screen. onGetTemplate rebuilds the whole list each time the host asks for a
 * template.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.graphics.Point;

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
import com.dorritec.polnav.mobile.manager.MapVersionConfig;

import java.util.ArrayList;

class GasStationListScreen extends Screen {
    /**
     * Kept only to pass on to each PoiListScreen2; the header of this screen uses the library's
     * standard back action instead.
     */
    @NonNull
    private final Action backAction;
    @NonNull
    private final SurfaceRenderer renderer;
    @NonNull
    private CarContext carContext;
    public GasStationListScreen(@NonNull CarContext carContext, @NonNull Action backAction, @NonNull SurfaceRenderer renderer) {
        super(carContext);
        this.carContext = carContext;
        this.backAction = backAction;
        this.renderer = renderer;
    }

    /**
     * Category 1 and region 25 are the same for every row; only the mode varies. PoiListScreen2
     * uses the mode both to pick its title and to pick the icon code it searches for.
     */
    private void openStationList(int mode) {
        getScreenManager().push(new PoiListScreen2(getCarContext(),
                                 backAction,
                                 renderer,
                                 1,
                                 25,
                                 mode));
    }

    /**
     * Mode indices 0 to 6 must match the type constants in PoiListScreen2 in the same order, or a
     * row would open the wrong brand's list.
     */
    private void openCpc() { openStationList(0); }
    private void openFormosa() { openStationList(1); }
    private void openNpc() { openStationList(2);    }
    private void openGogoroEv() {   openStationList(3);   }
    private void openKymcoIonexEv() { openStationList(4); }
    private void openEmovingEv() {  openStationList(5);  }
    private void openYesEnergyEv() {    openStationList(6);    }
    /**
     * Mode 7 makes PoiListScreen2 search with code 0 instead of a single brand's icon code.
     */
    private void openAllStations() { openStationList(7); }


    /**
     * Reads the map cursor position through two native int pointers, resolves a country key for
     * that point, and collects brand icon codes for category 1 and region 25 into a new list.
     */
    private ArrayList<Integer> findNearbyStations() {
        IntPointer cursorX = new IntPointer();
        IntPointer cursorY = new IntPointer();
        PolnavAndroidApplication.getInstance().getMapViewPanel().GetCursorXY(cursorX, cursorY);
        int cX = cursorX.get();
        int cY = cursorY.get();
        ArrayList<Integer> poiResult = new ArrayList<>();
        // The cursor coordinates are wrapped in a Point only to look up the location key; they are
        // not kept.
        String poiSearchKey = PolnavAndroidApplication.getInstance().getLocCountry(new Point(cX, cY));
        MapVersionConfig.getInstance().getBrandIcons(poiSearchKey, 1, 25, poiResult);
        return poiResult;
    }

    /**
     * Rows are added in mode order, so the first row opens mode 0 and the last opens mode 7; the
     * list holds eight rows in all.
     */
    @NonNull
    @Override
    public Template onGetTemplate() {

        findNearbyStations();
        ItemList.Builder listBuilder = new ItemList.Builder();
        // Each brand row's icon is drawn from the same icon code, size 25, that PoiListScreen2
        // later passes as the subcategory for that brand; for example, this row uses 70201, which
        // equals codeCpc there.
        listBuilder.addItem(new Row.Builder()
                             .setOnClickListener(this::openCpc)
                             .setTitle(carContext.getResources().getString(R.string.auto_cpc_gas))
                             .setImage(new CarIcon.Builder(IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIcon(70201, 25)))
                                        .build())
                             .setBrowsable(true).build());
        listBuilder.addItem(new Row.Builder()
                              .setOnClickListener(this::openFormosa)
                              .setTitle(carContext.getResources().getString(R.string.auto_formosa_gas))
                              .setImage(new CarIcon.Builder(IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIcon(70202, 25)))
                                         .build())
                              .setBrowsable(true).build());
        listBuilder.addItem(new Row.Builder()
                              .setOnClickListener(this::openNpc)
                              .setTitle(carContext.getResources().getString(R.string.auto_npc_gas))
                              .setImage(new CarIcon.Builder(IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIcon(70208, 25)))
                                         .build())
                              .setBrowsable(true).build());
        listBuilder.addItem(new Row.Builder()
                              .setOnClickListener(this::openGogoroEv)
                              .setTitle(carContext.getResources().getString(R.string.auto_gogoro_ev))
                              .setImage(new CarIcon.Builder(IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIcon(909001, 25)))
                                         .build())
                              .setBrowsable(true).build());

        listBuilder.addItem(new Row.Builder()
                              .setOnClickListener(this::openKymcoIonexEv)
                              .setTitle(carContext.getResources().getString(R.string.auto_kymco_ionex_ev))
                              .setImage(new CarIcon.Builder(IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIcon(909002, 25)))
                                         .build())
                              .setBrowsable(true).build());
        listBuilder.addItem(new Row.Builder()
                              .setOnClickListener(this::openEmovingEv)
                              .setTitle(carContext.getResources().getString(R.string.auto_emoving_ev))
                              .setImage(new CarIcon.Builder(IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIcon(909003, 25)))
                                         .build())
                              .setBrowsable(true).build());
        listBuilder.addItem(new Row.Builder()
                              .setOnClickListener(this::openYesEnergyEv)
                              .setTitle(carContext.getResources().getString(R.string.auto_yes_energy_ev))
                              .setImage(new CarIcon.Builder(IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIcon(903014, 25)))
                                         .build())
                              .setBrowsable(true).build());
        // Unlike the brand rows, this row takes its icon from a drawable resource, since there is
        // no single POI icon code for it.
        listBuilder.addItem(new Row.Builder()
                              .setOnClickListener(this::openAllStations)
                              .setTitle(carContext.getResources().getString(R.string.all))
                              .setImage(new CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_clear_text)).build())
                              .setBrowsable(true).build());
        // The list title comes from getCarContext(), which is the same context the constructor
        // stored in carContext.
        return new ListTemplate.Builder()
                .setSingleList(listBuilder.build())
                .setTitle(getCarContext().getString(R.string.gas_station))
                .setHeaderAction(Action.BACK)
                .build();
    }
}
