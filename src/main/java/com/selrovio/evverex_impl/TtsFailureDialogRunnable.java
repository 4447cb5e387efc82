/*
 * Failure path of the TextToSpeech check started by TtsToggleChangeListener. It shuts down the
 * engine held in holder.f and clears that field. It then shows an info dialog whose OK button runs
 * MenuActionListener with 6 and whose Cancel button runs DialogClickListener2 with 6.
 */
package com.selrovio.evverex_impl;

import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;

import com.google.android.gms.internal.auth.l_2;

import com.selrovio.evverex.R;

import app.evverex.ui.DialogClickListener2;
import app.evverex.ui.MenuActionListener;

// TtsFailureDialogRunnable — show Google TTS install prompt.
public final class TtsFailureDialogRunnable implements Runnable {
    public final TtsToggleChangeListener toggle;
    public final l_2 holder;
    public TtsFailureDialogRunnable(TtsToggleChangeListener toggle, l_2 holder) { this.toggle = toggle; this.holder = holder; }
    @Override public final void run() {
        // Any error while shutting down is swallowed so the dialog is still shown; the switch
        // stays off because the change was rejected earlier.
        try { TextToSpeech tts = ((TextToSpeech)holder.f); if (tts != null) { tts.shutdown(); }
              holder.f = null; } catch (Throwable ignore) {}
        SettingAct activity = toggle.owner.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.eu_opengoogleplay_t);
        builder.setMessage(R.string.sa_gplay_n2tts);
        builder.setPositiveButton(R.string.dialog_ok, new MenuActionListener(activity, 6));
        builder.setNegativeButton(R.string.dialog_cancel, new DialogClickListener2(6));
        builder.show();
    }
}
