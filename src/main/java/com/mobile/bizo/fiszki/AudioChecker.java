/*
 * Reads device audio settings from the system AudioManager, fetched from the given Context on
 * every call: whether the ringer is in normal mode, and the music-stream volume as a fraction of
 * its maximum.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.media.AudioManager;

public class AudioChecker {
    private AudioChecker() {
    }

    public static boolean isSystemSoundEnabled(Context context) {
        AudioManager am = getAudioManager(context);
        int ringerMode = am.getRingerMode();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                return true;
            default:
                return false;
        }
    }

    public static float getSystemSoundVolume(Context context) {
        AudioManager am = getAudioManager(context);
        float actualVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Both values are floats, so volume 5 of a maximum of 15 gives about 0.33 instead of 0.
        return actualVolume / maxVolume;
    }

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
