/*
 * Success path of the TextToSpeech check from TtsToggleChangeListener. It shuts down and clears
 * the engine in holder.f, ignoring any error, and then checks switchPref directly, since the
 * change itself was rejected.
 */
package com.selrovio.evverex_impl;

import android.speech.tts.TextToSpeech;

import com.google.android.gms.internal.auth.l_2;

// TtsShutdownRunnable — release tts handle and turn the switch on.
public final class TtsShutdownRunnable implements Runnable {
    public final TtsToggleChangeListener toggle;
    public final l_2 holder;
    public TtsShutdownRunnable(TtsToggleChangeListener toggle, l_2 holder) { this.toggle = toggle; this.holder = holder; }
    @Override public final void run() {
        try { TextToSpeech tts = ((TextToSpeech)holder.f); if (tts != null) { tts.shutdown(); }
              holder.f = null; } catch (Throwable ignore) {}
        toggle.switchPref.setChecked(true);
    }
}
