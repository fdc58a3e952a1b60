/*
 * Shows a fixed car-screen list of five point-of-interest categories, each row pushing a
 * PoiListScreen built with the shared back action, the surface renderer and two integers that
 * differ per category. Every onGetTemplate call registers the screen with ListenerManager for
 * guidance and top-layer updates and locks the map view. onPause removes both registrations, so
 * callbacks resume only after the template is requested again. While registered, onRefresh draws
 * the map top layer along the bottom edge of the surface and onFinished2 pushes the current
 * surface into CarNavigationState.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.PlaceListNavigationTemplate;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.RefreshListener;

import java.util.List;

/**
 * Observes its own lifecycle so it can drop its listeners on pause, and implements FinishListener
 * and RefreshListener so ListenerManager can call onFinished2 and onRefresh.
 */
public class POIListScreen extends Screen implements DefaultLifecycleObserver,
        FinishListener, RefreshListener {

    @NonNull
    private CarContext carContext;
    @NonNull
    private List<Row> rows = null;
    @NonNull
    private final Action backAction;
    @NonNull
    private final SurfaceRenderer surfaceRenderer;

    public POIListScreen(@NonNull CarContext carContext, @NonNull Action backAction, @NonNull SurfaceRenderer surfaceRenderer) {
        super(carContext);
        this.carContext = carContext;
        this.surfaceRenderer = surfaceRenderer;
        this.backAction = backAction;
        // Registering here is what makes onPause run with this screen's lifecycle; the other
        // lifecycle callbacks are empty.
        getLifecycle().addObserver(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // NO implementation
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // NO implementation
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Clears the application's listener manager before removing this screen from both listener
        // lists; onGetTemplate adds the screen back on its next call.
        MobileApplication.getInstance().getPolnavApplication().set_listener_manager(null, ListenerManager.getInstance());
        ListenerManager.getInstance().removeGuidaleListener(this);
        ListenerManager.getInstance().removeUiTopLayerUpdateListener(this);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // NO implementation
    }


    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // NO implementation
    }

    /**
     * Builds the list of POI categories.
     *
     * @return Template displayed in the app screen.
     */
    @NonNull
    @Override
    public Template onGetTemplate() {
        // Registration happens on every template build, which is how the listeners return after
        // onPause removed them.
        ListenerManager.getInstance().putGuidaleListener(this);
        ListenerManager.getInstance().putUiTopLayerUpdateListener(this);
        surfaceRenderer.lockMapView();
        // The five rows are added in a fixed order (parking, food, shopping, emergency, dealers),
        // each browsable, with its own icon and a click handler that pushes a category screen.
        PlaceListNavigationTemplate.Builder templateBuilder = new PlaceListNavigationTemplate.Builder();
        ItemList.Builder listBuilder = new ItemList.Builder();

        // Add glance rows.
        listBuilder.addItem(new Row.Builder()
                .setOnClickListener(() -> searchParkingRestArea())
                .setTitle(carContext.getResources().getString(R.string.parking_rest_area))
                .setImage(new CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_parking_black36dp)).build())
                .setBrowsable(true)
                .build());
        listBuilder.addItem(new Row.Builder()
                .setOnClickListener(() -> searchFoodAndDrink())
                .setTitle(carContext.getResources().getString(R.string.all_food_drink))
                .setImage(new CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_restaurant_black36dp)).build())
                .setBrowsable(true)
                .build());
        listBuilder.addItem(new Row.Builder()
                .setOnClickListener(() -> searchShopping())
                .setTitle(carContext.getResources().getString(R.string.all_shopping))
                .setImage(new CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_shoppingcart_black36dp)).build())
                .setBrowsable(true)
                .build());
        listBuilder.addItem(new Row.Builder()
                .setOnClickListener(() -> searchEmergency())
                .setTitle(carContext.getResources().getString(R.string.all_emergency))
                .setImage(new CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_llocal_car_wash_black_24dp)).build())
                .setBrowsable(true)
                .build());
        listBuilder.addItem(new Row.Builder()
                .setOnClickListener(() -> searchAutomobileDealer())
                .setTitle(carContext.getResources().getString(R.string.automobil_dealer))
                .setImage(new CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_directions_car_black36dp)).build())
                .setBrowsable(true)
                .build());

        // Action.BACK as header action pops this screen from the stack; the stored backAction is
        // not placed in this template and is only handed on to the pushed screens.
        return templateBuilder.setItemList(listBuilder.build())
                .setTitle(carContext.getResources().getString(R.string.auto_poi))
                .setHeaderAction(Action.BACK)
                .build();
    }

    private void searchParkingRestArea() {
        // Each handler passes its own integer pair; parking (1, 21) and dealers (1, 24) share the
        // first value and differ only in the second.
        getScreenManager().push(new PoiListScreen(getCarContext(), backAction, surfaceRenderer, 1, 21));
    }

    private void searchFoodAndDrink() {
        getScreenManager().push(new PoiListScreen(getCarContext(), backAction, surfaceRenderer, 6, 96));
    }

    private void searchShopping() {
        getScreenManager().push(new PoiListScreen(getCarContext(), backAction, surfaceRenderer, 2, 32));
    }

    private void searchEmergency() {
        getScreenManager().push(new PoiListScreen(getCarContext(), backAction, surfaceRenderer, 8, 128));
    }

    private void searchAutomobileDealer() {
        getScreenManager().push(new PoiListScreen(getCarContext(), backAction, surfaceRenderer, 1, 24));
    }


    @Override
    public void onRefresh() {
        // Drawing is skipped until the surface has a nonzero width and height and a fit rectangle,
        // since renderLayer takes all three.
        if (surfaceRenderer.getSurfaceWidth() != 0 && surfaceRenderer.getSurfaceHeight() != 0
                && surfaceRenderer.getFitRect() != null) {
            Bitmap bitmap;
            bitmap = MapTopLayer.getInstance().renderLayer(0, surfaceRenderer.getSurfaceWidth(),
                    surfaceRenderer.getSurfaceHeight(), surfaceRenderer.getFitRect());
            // Bottom-aligns the bitmap: a 720-pixel-high surface with a 120-pixel-high bitmap
            // gives y = 600, drawn from x = 0.
            int y = surfaceRenderer.getSurfaceHeight() - bitmap.getHeight();
            MobileApplication.getInstance().getPolnavApplication().getMapViewPanel().DrawTopLayerWithBitmapBuffer(0, y,
                    bitmap.getWidth(), bitmap.getHeight(), bitmap);
        }
    }

    @Override
    public void onFinished2() {
        // Pushes the surface state into CarNavigationState with false as the second argument;
        // unlike the place-list screen, no resetState call comes first.
        CarNavigationState.getInstance().updateAll(surfaceRenderer, false);
    }
}
