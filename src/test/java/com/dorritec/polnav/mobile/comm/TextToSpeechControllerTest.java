/*
 * Builds and sets up a plain Activity and runs init of the TextToSpeechController singleton with
 * it. It then checks that no Android TextToSpeech instance was created and that the application
 * reports TTS not registered.
 */
package com.dorritec.polnav.mobile.comm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.dorritec.polnav.mobile.app.MobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Android's speech engine is used only with a voice purchase (the billing stand-in answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechControllerTest {
    @Test
    public void anUnpurchasedVoiceIsNotUsed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        TextToSpeechController.getInstance().init(activity);

        // Null means no TextToSpeech was constructed at all in this test process.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertFalse(MobileApplication.getInstance().isTtsRegistered());
    }
}
