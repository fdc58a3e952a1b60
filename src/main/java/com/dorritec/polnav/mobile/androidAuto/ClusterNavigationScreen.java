/*
 * Shows the navigation cluster as a NavigationTemplate whose only content is an action strip with
 * one localized cancel action. The template is rebuilt on each onGetTemplate call, and the cancel
 * listener's onClick body is empty. The lifecycle, finish, download and refresh callbacks either
 * defer to the interface defaults or have empty bodies, and isCancelled always returns false.
 */
package com.dorritec.polnav.mobile.androidAuto;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.DownloadCallback;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.RefreshListener;

/**
 * Screen shown on the navigation cluster. It uses a NavigationTemplate whose action strip
 * holds a single cancel action.
 */

@SuppressWarnings("WeakerAccess")
    public final class ClusterNavigationScreen extends Screen implements DefaultLifecycleObserver, FinishListener, DownloadCallback, RefreshListener {


        /**
         * Shared by every template this screen builds; a tap runs an empty body, so it changes no
         * state in this class.
         */
        private OnClickListener cancelAction = new OnClickListener() {
            @Override
            public void onClick() {
            }
        };

        @NonNull
        private final SurfaceRenderer renderer;

        @NonNull
        private final CarContext carContext;

        /**
         * The context goes to Screen as well, so getCarContext() in onGetTemplate resolves
         * resources against the car's configuration.
         */
        public ClusterNavigationScreen(@NonNull CarContext carContext, @NonNull SurfaceRenderer renderer) {
            super(carContext);
            this.renderer = renderer;
            this.carContext = carContext;
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onResume(owner);
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onDestroy(owner);
        }

        @NonNull
        @Override
        public Template onGetTemplate() {

            // A new builder per call means the host always gets a template built from the current
            // string resources; only the action strip is set.
            NavigationTemplate.Builder builder = new NavigationTemplate.Builder();
            ActionStrip.Builder stripBuilder = new ActionStrip.Builder();
            // The title comes from the auto_cancel resource, so its language follows the car
            // context's resources, not a literal.
            stripBuilder.addAction(
                new Action.Builder()
                    .setTitle(getCarContext().getResources().getString(R.string.auto_cancel))
                    .setOnClickListener(cancelAction)
                    .build()).build();
            builder.setActionStrip(stripBuilder.build());

            return builder.build();
        }

        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onCreate(owner);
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
        public void onStart(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onStart(owner);
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onFinished2() {
        }

        /**
         * Hard-coded false, so any DownloadCallback caller that polls this never sees the work as
         * cancelled.
         */
        @Override
        public boolean isCancelled() {
            return false;
        }
    }
