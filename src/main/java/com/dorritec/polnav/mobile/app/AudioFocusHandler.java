/*
 * Links the app's mute and volume settings to Android audio focus. acquire reads the current mute
 * flag and volume. If audio is not muted, it requests transient, duckable focus on the music
 * stream and mutes when focus is refused. onAudioFocusChange then mutes on loss, plays at half the
 * saved volume while ducking, and restores the saved volume on gain. release abandons focus if it
 * was granted, and lets the next acquire run again.
 */
package com.dorritec.polnav.mobile.app;

import android.content.Context;
import android.media.AudioManager;

import com.dorritec.polnav.mobile.manager.ManagerCallback;

public class AudioFocusHandler implements ManagerCallback, AudioManager.OnAudioFocusChangeListener
{
    private final PolnavAndroidApplication settings;
    private final AudioManager audioManager;
    private boolean active = false;
    private boolean hasFocus = false;
    private boolean wasMuted;
    private int savedVolume;

    public AudioFocusHandler(Context context, PolnavAndroidApplication settings)
    {
        this.settings = settings;
        // These starting values come from stored config, but acquire replaces both from the common
        // configures before any focus callback uses them.
        wasMuted = settings.getConfigBool(settings.findConfig("mute"));
        savedVolume = settings.getConfigInt(settings.findConfig("volume"), 50);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void release()
    {
        if (hasFocus)
            audioManager.abandonAudioFocus(this);
        active = false;
    }

    @Override
    public void acquire()
    {
        // Further acquire calls before release do nothing, so the volume is saved once per
        // acquire/release cycle.
        if (active)
            return;
        active = true;

        // Get current state
        wasMuted = settings.getCommonConfigures().isMuted();
        savedVolume = settings.getCommonConfigures().getVolumeValue();
        if (wasMuted)
        {
            /* Do nothing */
        }
        else
        {
            // Request focus
            hasFocus = (1 == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK));

            // If no focus granted, mute
            settings.setMute(!hasFocus);

            // Reset volume after the audio manager response
            settings.setVolume(savedVolume);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            settings.setMute(true);
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            settings.setMute(true);
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        {
            settings.setMute(false);
            // Integer halving: a saved volume of 50 plays at 25, and a saved volume of 1 plays at
            // 0.
            settings.setVolume(savedVolume / 2);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            settings.setMute(false);
            settings.setVolume(savedVolume);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        {
            settings.setMute(false);
            settings.setVolume(savedVolume);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        {
            settings.setMute(false);
            settings.setVolume(savedVolume / 2);
        }
    }
}
