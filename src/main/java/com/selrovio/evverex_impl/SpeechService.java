/*
 * IntentService that builds a TextToSpeech engine for each handled intent and hands itself and the
 * intent to TtsInitListener. shutdownTts stops any speech in progress, releases the engine and
 * clears the field.
 */
package com.selrovio.evverex_impl;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import app.evverex.ui.TtsInitListener;

public class SpeechService extends IntentService {

	public static int instanceCount = 0;
	public TextToSpeech tts;
	public Context appContext;

	public SpeechService() {
		super("SpeechService");
	}

    public static void logDebug(String mes){
    	Log.d("**evverex SpeechService", mes);
    }

	@Override
	public final void onHandleIntent(Intent _intent) {
		final Intent intent = _intent;
		appContext = getApplicationContext();
		try {
			// Replaces the field on each intent, and any error from the constructor is ignored.
			tts = new TextToSpeech(appContext, new TtsInitListener(this, intent));
		} catch (Throwable ignored) {

		}
	}

	public final void shutdownTts(){
    	logDebug("finish");

        try {
            if(tts != null && tts.isSpeaking()) tts.stop();
            if(tts != null) tts.shutdown();
            // Clearing the field makes a repeated call do nothing.
            tts = null;
    	} catch (Throwable ignored) {
    	}
    }
}
