/*
 * Wraps creation of a platform AudioFocusRequest.Builder for the given focus type.
 */
package com.dorritec.polnav.mobile.androidAuto.nav;

import android.media.AudioFocusRequest;

public final class AudioFocusRequestFactory {
    public static AudioFocusRequest.Builder createBuilder(int focusType) {
        return new AudioFocusRequest.Builder(focusType);
    }
}
