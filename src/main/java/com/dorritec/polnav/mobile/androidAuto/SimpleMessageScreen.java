/*
 * Builds car-screen message dialogs chosen by a mode number. Modes 3 to 6 each show a fixed
 * two-button prompt whose buttons move the screen stack and update navigation state in
 * AndroidAutoManager; modes 0 to 2, and any other value, show the constructor's title and body
 * with an optional icon and the caller's action. The text constructor serves plain messages, while
 * the other two keep the surface renderer that openNavigationScreen passes on.
 */
package com.dorritec.polnav.mobile.androidAuto;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.manager.ItineraryManager;

public class SimpleMessageScreen extends Screen implements DefaultLifecycleObserver {
    /**
     * Mode values compared in onGetTemplate; 3 and 4 differ only in what their OK button does.
     */
    public static final int MODE_PLAIN = 0;
    public static final int MODE_ALERT = 1;
    public static final int MODE_ERROR = 2;
    public static final int MODE_UNFINISHED_ROUTE_EXIT = 3;
    public static final int MODE_UNFINISHED_ROUTE_STOP = 4;
    public static final int MODE_NOT_AT_TW = 5;
    public static final int MODE_NAVIGATE_TO_INTENT = 6;
    private int mode = 0;
    private String title = "";
    private Action action = null;
    private String body = "";
    private int pendingIndex = -1;
    private Object payload = "";
    private boolean dirty = false;
    private PoiMarker poiEntry = null;
    private String separator = " ";
    private CarContext carContext;

    @NonNull
    private SurfaceRenderer surfaceRenderer;

    /**
     * Takes the title, the body and the action shown as the message's button; leaves
     * surfaceRenderer unset.
     */
    public SimpleMessageScreen(@NonNull  CarContext carContext, int mode, String title, String body, Action backAction){
        super(carContext);
        getLifecycle().addObserver(this);
        this.carContext = carContext;
        this.mode = mode;
        this.title = title;
        this.action = backAction;
        this.body = body;
    }

    /**
     * Keeps the renderer for openNavigationScreen; payload is stored, and title and body keep
     * their empty defaults.
     */
    public SimpleMessageScreen(@NonNull CarContext carContext,
                               @NonNull  Action backAction,
                               @NonNull SurfaceRenderer navSurfaceRenderer,
                               Object payload,
                               @NonNull int mode) {
        super(carContext);
        getLifecycle().addObserver(this);
        this.carContext = carContext;
        this.mode = mode;
        this.action = backAction;
        this.surfaceRenderer = navSurfaceRenderer;
        this.payload = payload;
    }
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

    }
    /**
     * Same as the previous constructor, without a payload.
     */
    public SimpleMessageScreen(@NonNull CarContext carContext,
                               @NonNull  Action backAction,
                               @NonNull SurfaceRenderer navSurfaceRenderer,
                               @NonNull int mode)
    {
        super(carContext);
        getLifecycle().addObserver(this);
        this.carContext = carContext;
        this.action = backAction;
        this.surfaceRenderer = navSurfaceRenderer;
        this.mode = mode;
    }

    /**
     * Handler for the no answers in modes 5 and 6: turns on always-shown time and pops back to the
     * screen with the place-list marker, or to the root if no screen has that marker.
     */
    private void resumeAndShowPlaceList()
    {
        AndroidAutoManager.getInstance().setAlwaysShowTime(true);
        getScreenManager().popTo("PlaceListNavigationScreen");
    }

    /**
     * Yes answer in mode 5: starts a route session and restores the location before the same
     * return to the place list.
     */
    private void restoreLocationAndShowPlaces()
    {
        AndroidAutoManager.getInstance().startRouteSession();
        PolnavAndroidApplication.getInstance().getNaviEngine().RestoreLocation();
        AndroidAutoManager.getInstance().setAlwaysShowTime(true);
        getScreenManager().popTo("PlaceListNavigationScreen");
    }

    /**
     * No answer in modes 3 and 4: clears the navigation-ready flag and ends the navigation session
     * first, then takes this dialog off the stack and pops to the place list.
     */
    private void abortRouteAndFinish()
    {
        AndroidAutoManager.getInstance().setNaviScreenReady(false);
        AndroidAutoManager.getInstance().endNavigationSession();
        getScreenManager().remove(this);
        getScreenManager().popTo("PlaceListNavigationScreen");
    }

    /**
     * Pushes navigation on top of this dialog, which stays on the stack beneath it, passing on the
     * same back action and renderer.
     */
    private void openNavigationScreen()
    {
        getScreenManager().push(new NavigationScreen(getCarContext(),
                action, surfaceRenderer));
    }

    /**
     * OK in mode 4: clears the ready flag and returns to the place list without ending the
     * session.
     */
    private void stopAutoAndShowPlaces()
    {
        AndroidAutoManager.getInstance().setNaviScreenReady(false);

        getScreenManager().popTo("PlaceListNavigationScreen");
    }

    @Override
    @NonNull
    public Template onGetTemplate() {
        // The ready flag is cleared each time this prompt's template is built, before the user
        // answers; the prompt text adds the last destination label.
        if(MODE_UNFINISHED_ROUTE_EXIT == mode) {
            AndroidAutoManager.getInstance().setNaviScreenReady(false);

            return new MessageTemplate.Builder("繼續導航至 " + ItineraryManager.getInstance().getLastDestinationLabel() + " ？")
                    .setTitle("有未完成導航")
                    .addAction(new Action.Builder()
                            .setOnClickListener(this::openNavigationScreen)
                            .setTitle("OK")
                            .build())
                    .addAction(new Action.Builder()
                            .setOnClickListener(this::abortRouteAndFinish)
                            .setTitle("NO")
                            .build())
                    .build();
        }
        else if(MODE_UNFINISHED_ROUTE_STOP == mode) {
            // Same prompt as mode 3, but OK returns to the place list instead of opening
            // navigation.
            AndroidAutoManager.getInstance().setNaviScreenReady(false);

            return new MessageTemplate.Builder("繼續導航至 " + ItineraryManager.getInstance().getLastDestinationLabel() + " ？")
                    .setTitle("有未完成導航")
                    .addAction(new Action.Builder()
                            .setOnClickListener(this::stopAutoAndShowPlaces)
                            .setTitle("OK")
                            .build())
                    .addAction(new Action.Builder()
                            .setOnClickListener(this::abortRouteAndFinish)
                            .setTitle("NO")
                            .build())
                    .build();
        }
        else if(MODE_NOT_AT_TW == mode)
        {
            return new MessageTemplate.Builder(carContext.getResources().getString(R.string.not_at_tw_dialog_text))
                    .setTitle(carContext.getResources().getString(R.string.not_at_tw_dialog_title))
                    .addAction(new Action.Builder()
                            .setOnClickListener(this::restoreLocationAndShowPlaces)
                            .setTitle(carContext.getResources().getString(R.string.yes)).build())
                    .addAction(new Action.Builder()
                            .setOnClickListener(this::resumeAndShowPlaceList)
                            .setTitle(carContext.getResources().getString(R.string.no)).build())
                    .build();
        }
        else if(MODE_NAVIGATE_TO_INTENT == mode)
        {
            return new MessageTemplate.Builder(carContext.getResources().getString(R.string.android_auto_navigation_to_intent_point_text))
                    .setTitle(carContext.getResources().getString(R.string.message_title))
                    .addAction(new Action.Builder()
                            .setOnClickListener(this::openNavigationScreen)
                            .setTitle(carContext.getResources().getString(R.string.confirm)).build())
                    .addAction(new Action.Builder()
                            .setOnClickListener(this::resumeAndShowPlaceList)
                            .setTitle(carContext.getResources().getString(R.string.no)).build())
                    .build();
        }
        // Modes 1 and 2 pick the alert or error icon; mode 0 and any unlisted value, such as 7,
        // show no icon.
        CarIcon icon = null;
        if(MODE_ALERT == mode)
            icon = CarIcon.ALERT;
        else if(MODE_ERROR == mode)
            icon = CarIcon.ERROR;

        // The caller's action becomes the only button; with a null action the message has no
        // buttons, e.g. mode 2 with no action shows the error icon, title and body alone.
        if(null != action) {
            if(null != icon)
                return new MessageTemplate.Builder(body)
                        .setTitle(title)
                        .setIcon(icon)
                        .setHeaderAction(Action.APP_ICON)
                        .addAction(action)
                        .build();
            else
            {
                return new MessageTemplate.Builder(body)
                        .setTitle(title)
                        .setHeaderAction(Action.APP_ICON)
                        .addAction(action)
                        .build();
            }

        }
        else {
            if(null != icon)
                return new MessageTemplate.Builder(body)
                        .setTitle(title)
                        .setIcon(icon)
                        .setHeaderAction(Action.APP_ICON)
                        .build();
            else
                return new MessageTemplate.Builder(body)
                        .setTitle(title)
                        .setHeaderAction(Action.APP_ICON)
                        .build();
        }
    }
}
