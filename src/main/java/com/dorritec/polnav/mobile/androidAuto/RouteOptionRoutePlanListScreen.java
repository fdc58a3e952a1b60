/*
 * Shows the list of route plan styles for the car screen and hands the chosen style back to the
 * previous screen through AndroidAutoManager.setSpeedLimit. The constructor takes the current
 * style and builds the option list once. onGetTemplate turns each option into a row and preselects
 * the row for the current style. Choosing a row, or pressing back, stores a style value and
 * removes this screen from the screen stack.
 */
package com.dorritec.polnav.mobile.androidAuto;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.purchase.MapInfoItem;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.util.ArrayList;

public class RouteOptionRoutePlanListScreen extends Screen implements DefaultLifecycleObserver {
    /**
     * Style value passed in by the caller; it changes only when a row is selected, so pressing
     * back stores the value this screen opened with.
     */
    private int planStyle = 0;
    /**
     * Row order matters: applyPlanStyle and toListIndex both assume rows 0..4 hold styles 7, 1, 0,
     * 3, 4 in that order.
     */
    private final ArrayList<PlanOption> options = new ArrayList<>();
    private CarContext carContext;

    private class PlanOption {
        private final int value;
        public PlanOption(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
    }

    public RouteOptionRoutePlanListScreen(@NonNull CarContext carContext, int planStyle) {
        super(carContext);
        // Registering this screen as an observer of its own lifecycle is what makes onStart below
        // run and install the back handler.
        getLifecycle().addObserver(this);
        this.carContext = carContext;
        this.planStyle = planStyle;
        buildOptions();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        androidx.activity.OnBackPressedCallback callback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back stores the unchanged style, so the caller's pending choice is reset to
                // whatever this screen was opened with.
                AndroidAutoManager.getInstance().setSpeedLimit(planStyle);
                getScreenManager().remove(RouteOptionRoutePlanListScreen.this);
            }
        };
        // Tying the callback to this screen's lifecycle keeps it active only while the screen is
        // started and drops it when the screen is destroyed.
        carContext.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private String getRoutePlanStyle() {
        return PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("route_plan_style"));
    }

    // Maps a route plan style to its row in the option list
    private int toListIndex(int planStyle) {
        // Styles without a case, including 7, fall through to row 0, which is where style 7 sits.
        int listIndexer = 0;
        switch (planStyle) {
            case 0:
                listIndexer = 2;
                break;
            case 1:
                listIndexer = 1;
                break;
            case 3:
                listIndexer = 3;
                break;
            case 4:
                listIndexer = 4;
                break;
            default:
                break;
        }
        return listIndexer;
    }


    private void buildOptions() {
        boolean taiwanMapDownloadable = false;
        // If the lookup gives no MapInfoItem, instanceof is false and the two extra styles are
        // left out.
        PurchaseInfo taiwanMapInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm");
        if (taiwanMapInfo instanceof MapInfoItem) {
            taiwanMapDownloadable = ((MapInfoItem) taiwanMapInfo).isDownloadable();
        }
        // The list always has 3 rows (styles 7, 1, 0), and 5 rows when the map item is
        // downloadable.
        options.add(new PlanOption(7));
        options.add(new PlanOption(1));
        options.add(new PlanOption(0));
        if (taiwanMapDownloadable) {
            options.add(new PlanOption(3));
            options.add(new PlanOption(4));
        }
    }

    // Maps the selected list row back to its route plan style
    private void applyPlanStyle(int planStyle) {
        switch (planStyle) {
            case 0:
                this.planStyle = 7;
                break;
            case 1:
                this.planStyle = 1;
                break;
            case 2:
                this.planStyle = 0;
                break;
            case 3:
                this.planStyle = 3;
                break;
            case 4:
                this.planStyle = 4;
                break;
            default:
                break;
        }
        // Whatever style results is stored even for an unknown index, then the screen closes so
        // the previous screen rebuilds from the stored value.
        AndroidAutoManager.getInstance().setSpeedLimit(this.planStyle);
        getScreenManager().remove(this);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ListTemplate.Builder templateBuilder = new ListTemplate.Builder();
        ItemList.Builder itemListBuilder = new ItemList.Builder();

        // Rows are added in options order, so a row's index matches its position in
        // applyPlanStyle's switch.
        for (PlanOption option: options) {
            int planStyle = option.getValue();
            String name = PolnavAndroidApplication.getInstance().getRouteStrategyName(planStyle);
            itemListBuilder.addItem(
                    new Row.Builder()
                    .setTitle(name)
                    .build()
            );

        }
        // The selection callback gets the row index, not the style; applyPlanStyle converts it.
        itemListBuilder.setOnSelectedListener((index) ->
            applyPlanStyle(index))
                .setSelectedIndex(toListIndex(planStyle) < options.size() ? toListIndex(planStyle) : 0)
                .build();
        return templateBuilder
                .setTitle(ResourceHelper.getInstance().getString(R.string.route_plan_style))
                .setHeaderAction(Action.BACK)
                .setSingleList(itemListBuilder.build())
                .build();
    }
}
