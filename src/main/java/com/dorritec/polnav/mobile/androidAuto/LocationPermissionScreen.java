/*
 * Shows a parked-only prompt that asks the driver to grant fine location access from the car
 * screen. The confirm button triggers the platform permission request, and its result callback
 * checks through AndroidAutoManager whether the required permissions are now held. When they are,
 * the screen shows a toast and redraws itself; otherwise it calls the caller's PermissionCallback
 * and closes.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.ParkedOnlyOnClickListener;
import androidx.car.app.model.Template;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class LocationPermissionScreen extends Screen {
    @NonNull
    private CarContext carContext;
    /**
     * Supplied by the creating code and called at most once, just before this screen finishes.
     */
    PermissionCallback permissionCallback;

    public LocationPermissionScreen(@NonNull CarContext carContext, @NonNull PermissionCallback callback) {
        super(carContext);
        this.carContext = carContext;
        permissionCallback = callback;
    }
    
    /**
     * The granted and denied lists are not read; the outcome is decided by asking
     * AndroidAutoManager again.
     */
    private void onPermissionResult(List<String> grantedPermissions, List<String> deniedPermissions) {
        if (AndroidAutoManager.getInstance().hasRequiredPermissions(carContext))
        {
            CarToast.makeText(getCarContext(), String.format(""), 1).show();
            // invalidate() makes the host call onGetTemplate again, so the same prompt is shown
            // anew.
            invalidate();
        } else {
            permissionCallback.onResult();
            // The callback runs before finish(), so the caller is notified while this screen is
            // still on the stack.
            finish();
        }
    }

    private void requestPermissions(List<String> permissionsList) {
        // The host delivers the result later to onPermissionResult through the method reference.
        getCarContext().requestPermissions(permissionsList,
                      this::onPermissionResult
              );
    }
    @NonNull
    @Override
    public Template onGetTemplate() {
        List<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // ParkedOnlyOnClickListener delivers the click only while the vehicle is parked.
        ParkedOnlyOnClickListener listener = ParkedOnlyOnClickListener.create(() -> requestPermissions(permissionsList));
        return new MessageTemplate.Builder(ResourceHelper.getInstance().getString(R.string.auto_check_permission_hint))
                .setHeaderAction(Action.APP_ICON)
                .addAction(new Action.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.confirm))
                        .setOnClickListener(listener).build())
                .build();
    }
    /**
     * Implemented by the code that opens this screen to learn when the request flow has ended.
     */
    public interface PermissionCallback {
        void onResult();
    }
}
