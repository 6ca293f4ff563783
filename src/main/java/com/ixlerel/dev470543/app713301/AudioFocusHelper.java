/*
 * Wraps AudioManager focus requests for music playback and turns the system's focus-change
 * callbacks into the two AudioFocusListener calls. The int-hint request and abandonFocus register
 * this object itself as the system listener, so those changes arrive at onAudioFocusChange. The
 * AudioFocusRequest pair passes the caller's request object through instead.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusListener listener;

    /**
     * The listener may be null; focus changes are then ignored.
     */
    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean abandonFocus() {
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    public boolean requestFocus(int durationHint) {
        // durationHint is passed through unchanged, for example AUDIOFOCUS_GAIN.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    // Granted and delayed both count as success
    public boolean requestFocus(AudioFocusRequest request) {
        if (request != null) {
            int requestCode = audioManager.requestAudioFocus(request);
            return requestCode == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || requestCode == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }

        return false;
    }

    public boolean abandonFocusRequest(AudioFocusRequest request) {
        // A null request returns false without calling AudioManager.
        return request != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(request);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (listener == null)
            return;

        // Permanent and transient loss both report canDuck false, and only the can-duck loss
        // reports true. Other values, such as transient gains, call nothing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;
        }
    }

}
