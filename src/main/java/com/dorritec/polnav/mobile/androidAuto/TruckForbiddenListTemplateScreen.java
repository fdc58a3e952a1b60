/*
 * Warns that the planned truck route passes forbidden streets, lists each such road alert, and
 * lets the driver accept the route or cancel it. Every template request fetches the alerts from
 * the route planner through SdkUtil, logs them and builds one row per alert with a reason title, a
 * road-name and distance footer and the alert's icon. Accepting marks the forbidden route as
 * accepted and no longer pending, then returns to the navigation screen; cancelling resets
 * navigation, clears the pending flag and returns to the place list.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.util.SdkUtil;
import app.guidance.RoadAlert;

import java.util.List;

public class TruckForbiddenListTemplateScreen extends Screen implements DefaultLifecycleObserver {

    @Nullable
    private IconCompat warningIcon;
    @Nullable
    private IconCompat cancelIcon;
    private List<RoadAlert> forbiddenItems;
    @NonNull
    private CarContext carContext;

    public TruckForbiddenListTemplateScreen(@NonNull CarContext carContext
                                            ){
        super(carContext);
        getLifecycle().addObserver(this);
        this.carContext = carContext;
    }

    /**
     * Both flags are set before the stack changes; the screen is removed first and popTo then goes
     * to the screen marked NavigationScreen, or to the root if none has that marker.
     */
    private void acceptForbiddenRoute()
    {
        Log.i("1219","ForbiddenAlongRouteAccepted");

        PolnavAndroidApplication.getInstance().getCommonConfigures().setForbiddenAlongRouteAccepted(true);
        PolnavAndroidApplication.getInstance().getCommonConfigures().setForbiddenAlongRoutePending(false);
        getScreenManager().remove(this);
        getScreenManager().popTo("NavigationScreen");
    }

    private void onAcceptClicked()
    {
        acceptForbiddenRoute();
    }

    private void onCancelClicked()
    {
        cancelForbiddenRoute();
    }

    private void showToast(String message)
    {
        CarToast.makeText(getCarContext(), message, CarToast.LENGTH_LONG).show();
    }

    /**
     * Cancel leaves the accepted flag untouched and only clears pending after navigation is reset.
     */
    private void cancelForbiddenRoute()
    {
        ItineraryManager.getInstance().resetNavigationWithAndroidAuto();

        PolnavAndroidApplication.getInstance().getCommonConfigures().setForbiddenAlongRoutePending(false);
        getScreenManager().popTo("PlaceListNavigationScreen");
    }


    @Override
    @NonNull
    public Template onGetTemplate() {
        ItemList.Builder builder = new ItemList.Builder();
        // Refetched on every template build, so the list follows the current route; an empty
        // result gives an empty list under the same title and buttons.
        forbiddenItems = SdkUtil.getTruckForbiddenStreetsAlongRoute(PolnavAndroidApplication.getInstance().getRoutePlanner());
        int listSize = forbiddenItems.size();
        String text = "";
        // Logging only: each alert is written out with the same road name, reason and distance
        // used in its row.
        if(forbiddenItems.size() > 0)
        {
            Log.i("1219","truckAlongRouteList,size(" + listSize + ")");

            for(RoadAlert alert : forbiddenItems)
            {
                Log.i("1219","streetName[ "
                        + SdkUtil.translateRoadName(
                                PolnavAndroidApplication.getInstance().getDbFinder().GetStreetName(alert.getStreetId()).getString()
                        )
                        + " ],reason[ "
                        + SdkUtil.buildAlongRouteDescription(carContext.getApplicationContext(),
                        alert.getReason().getSecond(),
                        alert.getValue(),
                        alert.getUnit(),
                        alert.getDetail())
                        + " ],distance[ "
                        + SdkUtil.formatDistance(PolnavAndroidApplication.getInstance().getConfigManager(), alert.getPriority())
                        + " ]"
                );
            }

        }

        // The title describes the reason from the second part of the alert's reason plus its
        // value, unit and detail.
        for(RoadAlert alert : forbiddenItems)
        {
            text = SdkUtil.buildAlongRouteDescription(carContext.getApplicationContext(),
                    alert.getReason().getSecond(),
                    alert.getValue(),
                    alert.getUnit(),
                    alert.getDetail()
            );
            // The footer joins the translated street name and the alert's priority formatted as a
            // distance, e.g. road R and distance D give "R   -   D".
            String footer = SdkUtil.translateRoadName(
                    PolnavAndroidApplication.getInstance().getDbFinder().GetStreetName(alert.getStreetId()).getString()
            ) + "   -   "
                    + SdkUtil.formatDistance(PolnavAndroidApplication.getInstance().getConfigManager(), alert.getPriority());

            builder.addItem(new Row.Builder()
                    .setTitle(text)
                    .addText(footer)
                    .setImage(new CarIcon.Builder(
                            IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().toBitmap(alert.getIcon()))
                    ).build())
                    .build()
            );
        }

        // The action strip holds a titled accept button and an icon-only cancel button.
        return new ListTemplate.Builder()
                .setSingleList(builder.build())
                .setTitle(getCarContext().getResources().getString(R.string.truck_forbidden_street_along_route_alert_message))
                .setActionStrip(new ActionStrip.Builder()
                        .addAction(new Action.Builder()
                                .setTitle(getCarContext().getResources().getString(R.string.accept))
                                .setOnClickListener(this::onAcceptClicked)
                                .build())
                        .addAction(new Action.Builder()
                                .setIcon(new CarIcon.Builder(
                                        IconCompat.createWithResource(getCarContext(), R.drawable.auto_cancel_route_btn_normal)
                                ).build())
                                .setOnClickListener(this::onCancelClicked)
                                .build()
                        )
                        .build()
                )
                .build();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }
}
