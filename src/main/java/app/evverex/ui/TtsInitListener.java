/*
 * Reacts to text-to-speech initialisation in one of two modes set by the constructor. With a
 * SpeechService and an Intent, it starts a BackgroundTaskThread, but only on success. With two
 * runnables, it runs the primary on success and the fallback on any other status.
 */
package app.evverex.ui;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.selrovio.evverex_impl.SpeechService;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

	public final int mode;

	public final Object fallback;

	public final Object primary;

	/**
	 * Mode 1 lands in the default branch, with the shutdown task as primary and the dialog task as
	 * fallback.
	 */
	public TtsInitListener(com.selrovio.evverex_impl.TtsShutdownRunnable shutdownTask, com.selrovio.evverex_impl.TtsFailureDialogRunnable dialogTask) {
		this.mode = 1;
		this.primary = shutdownTask;
		this.fallback = dialogTask;
	}

	@Override
	public final void onInit(int status) {
		switch (this.mode) {
			case 0:
				if (status == TextToSpeech.SUCCESS) {
					// The thread gets code 2 and this listener. Any failure status does nothing.
					new BackgroundTaskThread(2, this).start();
				}
				return;
			default:
				Runnable runnable;
				if (status == TextToSpeech.SUCCESS) {
					runnable = (Runnable) this.primary;
					// A null runnable for the given outcome means nothing runs.
					if (runnable == null) {
						return;
					}
				} else {
					runnable = (Runnable) this.fallback;
					if (runnable == null) {
						return;
					}
				}
				runnable.run();
		}
	}

	public TtsInitListener(SpeechService service, Intent intent) {
		mode = 0;
		fallback = service;
		primary = intent;
	}
}
