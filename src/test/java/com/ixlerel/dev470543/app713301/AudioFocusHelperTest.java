/*
 * Checks how AudioFocusHelper maps AudioManager focus codes to AudioFocusListener calls, and that
 * requestFocus reports success under Robolectric.
 */
package com.ixlerel.dev470543.app713301;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {

    @Test
    public void focusChangesReachTheListener() {
        final List<String> events = new ArrayList<>();
        AudioFocusHelper helper = new AudioFocusHelper(RuntimeEnvironment.getApplication(), new AudioFocusListener() {
            @Override
            public void onFocusGained() {
                events.add("gained");
            }

            @Override
            public void onFocusLost(boolean canDuck) {
                events.add("lost " + canDuck);
            }
        });
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A transient loss without ducking is reported the same as a full loss, with canDuck
        // false.
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A transient gain produces no event, as the expected list shows. Only plain GAIN is
        // reported as gained.
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        assertEquals(Arrays.asList("gained", "lost false", "lost false", "lost true"), events);
        // Robolectric's AudioManager grants the request, so requestFocus returns true.
        assertEquals(true, helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
    }
}
