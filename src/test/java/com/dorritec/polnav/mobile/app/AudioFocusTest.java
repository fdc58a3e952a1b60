/*
 * Checks how guidance speech holds audio focus through ListenerManager's play start and end
 * notifications. It reads the request from Robolectric's audio manager shadow and the engine
 * voice's mute and volume from the ShadowPolnavApplication extracted from the engine. While muted
 * no focus is requested. Otherwise a transient may-duck request is made, and focus changes sent to
 * that request's listener adjust the voice, which the end notification gives back.
 */
package com.dorritec.polnav.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows.ShadowPolnavApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

/** Audio focus around guidance speech: requested when the engine starts speaking, ducked, lost, regained and given back. */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {

    @Test
    public void focusFollowsTheEnginesSpeechAndOtherApps() {
        PolnavAndroidApplication engine = AppStart.ready().getPolnavApp();
        // The shadow records the mute flag and volume the app sets on the engine, which is how
        // focus changes are observed.
        ShadowPolnavApplication voice = Shadow.extract(engine);
        ShadowAudioManager audio = shadowOf((AudioManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));

        engine.getCommonConfigures().setMuted(true); // the user muted guidance: no focus is asked for
        ListenerManager.getInstance().notifyAudioPlayStart();
        // A null here means no focus request was made at all while muted.
        assertNull(audio.getLastAudioFocusRequest());
        // Closes the muted sentence so the next start begins a new one.
        ListenerManager.getInstance().notifyAudioPlayEnd();

        engine.getCommonConfigures().setMuted(false);
        engine.getCommonConfigures().setVolumeValue(60);

        ListenerManager.getInstance().notifyAudioPlayStart(); // the engine starts a sentence
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertNotNull(request);
        // Other apps may keep playing, ducked, during a guidance sentence.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.durationHint);
        assertFalse(voice.mute);
        assertEquals(60, voice.volume);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss halves the voice volume: 60 becomes 30.
        assertEquals(30, voice.volume);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A full loss mutes the voice rather than lowering it.
        assertTrue(voice.mute);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(voice.mute);
        // Regaining focus unmutes and restores the volume set before ducking, 60, not the ducked
        // 30.
        assertEquals(60, voice.volume);

        ListenerManager.getInstance().notifyAudioPlayEnd(); // the sentence has ended
        // Focus is abandoned with the same listener it was requested with.
        assertEquals(request.listener, audio.getLastAbandonedAudioFocusListener());
    }
}
