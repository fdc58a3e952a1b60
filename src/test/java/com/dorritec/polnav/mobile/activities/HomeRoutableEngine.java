package com.dorritec.polnav.mobile.activities;

import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.googlecode.javacpp.IntPointer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test input for the engine stand-in: a route planner that reaches every point, plans each route asked for, and says whether a route is active. */
@Implements(Polnav6.CRoutePlanner.class)
public class HomeRoutableEngine extends EngineShadows.ShadowCRoutePlanner {
    static boolean hasRoute;

    @Implementation protected boolean CanRoute(Polnav6.CSdkFeature feature, IntPointer diff) { return true; }
    @Implementation protected boolean HasRoute() { return hasRoute; }
    @Implementation protected boolean DoRoute(IntPointer error) { return true; }
    @Implementation protected boolean MultiRoute_DoRoute(IntPointer error) { return true; }
}
