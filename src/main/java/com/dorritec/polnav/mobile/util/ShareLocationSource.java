package com.dorritec.polnav.mobile.util;

import listeners.MapGestureListener;

/**
 * Holds the listener told how a shared map link turned out.
 */
public interface ShareLocationSource {
    void setListener(MapGestureListener listener);

    void removeListener(MapGestureListener listener);

    void notifyShareCancelled();

    void notifyShareSucceeded(String longitude, String latitude, String text);

    void notifyShareError();
}
