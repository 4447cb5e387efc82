/*
 * Turning the switch off is accepted directly. Turning it on is rejected for now and instead
 * creates a TextToSpeech engine, kept in holder.f, with a TtsInitListener given two runnables.
 * Both share that holder; the success one checks the switch, the failure one shows a dialog.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.speech.tts.TextToSpeech;

import androidx.preference.SwitchPreferenceCompat;

import app.evverex.ui.TtsInitListener;

// TtsToggleChangeListener — on enable, starts a TextToSpeech check instead of switching directly.
public final class TtsToggleChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingAct.SettingFragment owner;
    public final SwitchPreferenceCompat switchPref;
    public TtsToggleChangeListener(SettingAct.SettingFragment owner, SwitchPreferenceCompat switchPref) { this.owner = owner; this.switchPref = switchPref; }
    @Override public final boolean onPreferenceChange(Preference preference, Object v) {
        boolean newVal = (boolean)v;
        if (newVal) {
            com.google.android.gms.internal.auth.l_2 holder = new com.google.android.gms.internal.auth.l_2(owner.activity, 17);
            TtsShutdownRunnable bh = new TtsShutdownRunnable(this, holder);
            TtsFailureDialogRunnable onFail = new TtsFailureDialogRunnable(this, holder);
            try {
                // If the constructor throws, the error is dropped and neither runnable is handed
                // on, so the switch simply stays off.
                holder.f = new TextToSpeech(owner.activity, new TtsInitListener(bh, onFail));
            } catch (Throwable ignore) {}
            return false;
        } else {
            return true;
        }
    }
}
