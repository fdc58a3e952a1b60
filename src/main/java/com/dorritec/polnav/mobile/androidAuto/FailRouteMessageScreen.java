/*
 * Shows a car-screen message that route planning failed, with a warning icon, a back header action
 * and one OK button. A back callback registered in the constructor and the OK listener both remove
 * this screen from the stack, returning to whichever screen pushed it.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import com.dorritec.polnav.mobile.R;

/**
 * Shows the route-planning failure. The header back arrow, system back and the OK button all call
 * getScreenManager().pop().
 */
public class FailRouteMessageScreen extends Screen {
    public FailRouteMessageScreen(@NonNull CarContext carContext) {
        super(carContext);

        // Created enabled, so it takes over back presses as soon as the screen is started; the
        // header Action.BACK is also delivered through this dispatcher.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The back arrow in the top/navigation bar was pressed.
                Log.i("FailRouteMessage","+++++++++ handleOnBackPressed");
                getScreenManager().pop();
            }
        };
        // Tied to this screen's lifecycle, so the callback is active only while the screen is
        // started and is dropped when it is destroyed.
        carContext.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Click target for the OK button; it does the same pop as the back callback.
     */
    private void finishScreen()
    {
        getScreenManager().pop();
    }

    @Override
    @NonNull
    public Template onGetTemplate() {
        return new MessageTemplate.Builder(getCarContext().getString(R.string.itinerary_can_not_route))
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.warning_ME))
                        .setTint(CarColor.GREEN)
                        .build()
                )
                .setHeaderAction(Action.BACK)
                .addAction(
                        new Action.Builder()
                                .setOnClickListener(this::finishScreen)
                                .setTitle("OK")
                                .build())
                .build();
    }
}
