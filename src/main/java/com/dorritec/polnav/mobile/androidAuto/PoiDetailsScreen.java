/*
 * Shows a car-screen pane for whatever object is currently selected on the map view panel and lets
 * the driver open a route preview to it. The constructor reads the cursor position and the
 * selected object's type and text, turns them into a PoiMarker filled according to that type, and
 * stores it as the itinerary manager's current record; openRoutePreview reads that record back
 * when the route button is pressed. On each resume the screen registers itself with
 * ListenerManager, so onRefresh can draw the top layer with a vehicle icon and recenter the map on
 * the stored cursor. On destroy it clears the map selection and unregisters.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Header;
import androidx.car.app.model.Pane;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapTemplate;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.RefreshListener;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class PoiDetailsScreen extends Screen implements FinishListener, RefreshListener {

    /**
     * Filled once by GetCursorXY in the constructor and reused by onRefresh, so they hold the
     * cursor position from when the screen was built, not a live position.
     */
    protected final IntPointer cursorX = new IntPointer();
    protected final IntPointer cursorY = new IntPointer();

    private String placeName = "";
    private String subtitle = "";
    private String address = "";
    private boolean needsRecenter = false;
    /**
     * The Point built from this value is overwritten by p.set right after, so the value never
     * reaches the fill calls.
     */
    private final static int MAX_VALUE_HINT = Integer.MAX_VALUE;

    private SurfaceRenderer renderer;
    private PolnavAndroidApplication core = PolnavAndroidApplication.getInstance();
    public PoiDetailsScreen(@NonNull CarContext carContext, @NonNull SurfaceRenderer renderer) {
        super(carContext);
        this.renderer = renderer;
        core.getMapViewPanel().GetCursorXY(cursorX, cursorY);
        final int objectType = core.getMapViewPanel().GetSelectedObjectType();
        WCharPointer selectedObjectText = core.getMapViewPanel().GetSelectedObjectText();

        if (null != selectedObjectText) {
            String obj = selectedObjectText.getString();
            // Only these two special names are replaced by localized text; any other name is shown
            // as read, and a null selection shows the literal "NULL".
            if ("anonymous_road".equalsIgnoreCase(obj) || "off_road".equalsIgnoreCase(obj)) {
                placeName = ResourceHelper.getInstance().getLocalizedString(obj);
            } else {
                placeName = selectedObjectText.getString();
            }
        } else {
            placeName = "NULL";
        }

        subtitle = "";
        address = "";
        Point p = new Point(MAX_VALUE_HINT, MAX_VALUE_HINT);
        p.set(cursorX.get(), cursorY.get());
        // The record is looked up by name, type and cursor coordinates, and its id is then forced
        // to 0 whether it was found or newly created.
        PoiMarker destination = core.findOrCreateNamedRecord(placeName, objectType, cursorX.get(), cursorY.get());
        destination.setId(0L);
        // Types 0, 1 and 4 fill the record from the cursor point with 5, 2 and 8 respectively, and
        // types 2 and 3 fill it from selected POI 0. Any other type leaves the record as
        // findOrCreateNamedRecord returned it.
        switch (objectType) {
            case 0:
                core.fillRecordFromPoint(destination,p,5);
                break;
            case 1:
                core.fillRecordFromPoint(destination,p,2);
                break;
            case 2:
            case 3:
                core.fillFullRecord(destination, core.getMapViewPanel().GetSelectedPOI(0));
                break;
            case 4:
                core.fillRecordFromPoint(destination,p,8);
                break;
        }
        // openRoutePreview reads the current record back, so the route uses whatever record is
        // current when the button is pressed.
        ItineraryManager.getInstance().setCurrentRecord(destination);

        getLifecycle().addObserver(new DefaultLifecycleObserver() {

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                Log.d("20260623", "PoiDetailsScreen onResume");
                ListenerManager listenerManager = ListenerManager.getInstance();
                // Registration repeats on every resume, while removal happens only in onDestroy.
                PolnavAndroidApplication.getInstance().set_listener_manager(null, listenerManager);
                listenerManager.putGuidaleListener(PoiDetailsScreen.this);
                ListenerManager.getInstance().putUiTopLayerUpdateListener(PoiDetailsScreen.this);

            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                Log.d("20260623", "PoiDetailsScreen onDestroy");

                /**
                 * Dispose map component and remove listener
                 */
                PolnavAndroidApplication.getInstance().getMapViewPanel().ClearSelectedObjectOnMap();
                ListenerManager listenerManager = ListenerManager.getInstance();
                PolnavAndroidApplication.getInstance().set_listener_manager(null, listenerManager);
                listenerManager.removeGuidaleListener(PoiDetailsScreen.this);
                ListenerManager.getInstance().removeUiTopLayerUpdateListener(PoiDetailsScreen.this);
            }
        });
    }

    @Override
    public void onFinished2() {

    }

    @NonNull
    @Override
    public Template onGetTemplate() {

        // The title is a fixed string rather than a resource, so it is not localized.
        Action waypoints = new Action.Builder().setTitle("路線").setBackgroundColor(CarColor.GREEN).setOnClickListener(()-> openRoutePreview()).build();
        Action backAction = Action.BACK;
        // The pane has a single row, and subtitle and address are always empty strings set by the
        // constructor.
        Pane pane = new Pane.Builder()
                .addRow(new Row.Builder()
                        .setTitle(placeName)
                        .addText(subtitle)
                        .addText(address)
                        .build())
                .addAction(waypoints)
                .build();
        Header header = new Header.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.map_view)).setStartHeaderAction(backAction).build();
        return new MapTemplate.Builder().setPane(pane)
                .setHeader(header)
                .build();
    }

    /**
     * Marks a route as pending and turns guidance audio off before switching screens. Popping
     * before pushing replaces this screen, so going back from the preview skips it. The
     * settings-icon action passed along does nothing when clicked.
     */
    private void openRoutePreview() {
        AndroidAutoManager.getInstance().setRoutePending(true);
        AndroidAutoManager.getInstance().setGuidanceAudio(false);
        Action saveButton = new Action.Builder().setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_settings)).build()).setOnClickListener(()->doNothing()).build();
        PoiMarker destination = core.findOrCreateRecordFromRecord(ItineraryManager.getInstance().getCurrentRecord());

        getScreenManager().pop();
        getScreenManager().push(new RoutePreviewScreen(getCarContext(),saveButton, renderer, 0, destination));
    }

    private static void doNothing() {
    }

    @Override
    public void onRefresh() {
        // Each guard returns without drawing: a null renderer, a null surface container, a zero
        // surface width or height, or a null fit rect.
        if (renderer == null) {
            needsRecenter = false;
            return;
        }
        SurfaceContainer container = renderer.mSurfaceContainer;
        if (container == null) {
            return;
        }

        int bitmapWidth = renderer.getSurfaceWidth();
        int bitmapHeight = renderer.getSurfaceHeight();
        if (bitmapWidth == 0 || bitmapHeight == 0 || renderer.getFitRect() == null) {
            return;
        }
        // Render the layer as Bitmap
        Bitmap bitmapLayer = MapTopLayer.getInstance().renderLayer(7, bitmapWidth, bitmapHeight, renderer.getFitRect());
        Canvas canvas = new Canvas(bitmapLayer);
        Bitmap bitmapVehicle = BitmapFactory.decodeResource(MobileApplication.getInstance().getResources(), R.drawable.ic_cursor_android);
        int vehicleSize = core.getSizeConfig().sizeIcon;
        // Enlarge icon by 50%
        vehicleSize = (int) (vehicleSize * 1.5F);
        bitmapVehicle = Bitmap.createScaledBitmap(bitmapVehicle, vehicleSize, vehicleSize, true);
        Matrix m = new Matrix();
        // Scaling by -1 on both axes and then translating by the icon size rotates it 180 degrees
        // while keeping it at the bitmap's origin.
        m.setScale(-1, -1);
        m.postTranslate(bitmapVehicle.getWidth(), bitmapVehicle.getHeight());
        canvas.drawBitmap(bitmapVehicle, m, null);

        // Center Map
        Rect fitRect = renderer.getFitRect();
        float centerX = fitRect.centerX();
        float centerY = fitRect.centerY();

        // This is the fit rect's horizontal centre as a fraction of surface width, for example 400
        // on a 1000-wide surface gives 0.4; the vertical fraction is fixed at 0.5.
        float marginX = centerX / (float)renderer.getSurfaceWidth();

        core.getMapViewPanel().SetCenterXYat(cursorX.get(), cursorY.get(), marginX, 0.5F);
        core.getMapViewPanel().SetCursorXY(cursorX.get(), cursorY.get(), (int)centerX, container.getHeight()/2);

        // The layer's origin is offset by half the icon size so the icon drawn at its corner lands
        // centred on the fit rect: with centre (400,240) and a 60-pixel icon the origin is
        // (370,210).
        PolnavAndroidApplication.getInstance().getMapViewPanel().DrawTopLayerWithBitmapBuffer(
                (int)centerX - bitmapVehicle.getWidth() /2,
                (int)centerY - bitmapVehicle.getHeight() /2,
                bitmapLayer.getWidth(), bitmapLayer.getHeight(), bitmapLayer);

    }
}
