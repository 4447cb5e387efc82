/*
 * Runs one of three blocking jobs off the UI thread, chosen by kind, and hands results back
 * through runOnUiThread. Kinds 0 and 1 take an ImportDialogClickListener whose owner
 * GDriveImportTask supplies the activity and folders. Kind 0 restores from the Drive download
 * folder, and kind 1 imports from the "yttrk" subfolder of workDir. Each of these posts a success
 * or failure message, deletes its temporary folders and then posts a UiTask. Any other kind takes
 * a TtsInitListener and speaks text through the SpeechService engine again and again, until a
 * count limit, a missing flag file or a change in the service's instance counter stops it.
 */
package app.evverex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.AlarmReceiver;
import com.selrovio.evverex_impl.SpeechService;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import tasks.DispatchTask;

public final class BackgroundTaskThread extends Thread {
    public final int kind;
    public final Object payload;

    public BackgroundTaskThread(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        String message;
        Context context;
        int text;
        switch (this.kind) {
            case 0:
                ImportDialogClickListener listener0 = (ImportDialogClickListener) this.payload;
                try {
                    GDriveImportTask task0 = listener0.owner;
                    // Only an IOException from the restore selects the failure text; in that case
                    // the message and cleanup steps below still run.
                    GoogleDriveSync.restoreFromDir(task0.activity, task0.gdriveLocalDir, task0.gdriveLock);
                    context = listener0.owner.activity;
                    text = R.string.gdi_t_success;
                } catch (IOException e0) {
                    context = listener0.owner.activity;
                    text = R.string.gdi_t_failed;
                }

                // The string is resolved on this worker thread and then handed to the UI thread
                // inside a DispatchTask of kind 6.
                message = context.getString(text);
                listener0.owner.activity.runOnUiThread(new DispatchTask(6, this, message));
                GDriveImportTask task = listener0.owner;
                // Both the work folder and the Drive download folder are removed whether the
                // restore succeeded or failed.
                FileUtil.deleteRecursive(new File(task.workDir));
                FileUtil.deleteRecursive(task.gdriveLocalDir);
                // UiTask kind 2 is posted only after both deletions return, so it runs once the
                // temporary files are gone.
                task.activity.runOnUiThread(new UiTask(2, this));
                break;

            case 1:
                ImportDialogClickListener listener = (ImportDialogClickListener) this.payload;

                // The flag is reset first, so an IOException or a false result leaves it false;
                // only a true result from importFromDir sets it.
                listener.owner.importSucceeded = false;

                try {
                    GDriveImportTask importTask = listener.owner;
                    // The import folder is the "yttrk" child of workDir; for example, workDir
                    // "/x/tmp" gives "/x/tmp/yttrk".
                    boolean ok = importTask.importFromDir(importTask.workDir + File.separator + "yttrk");
                    if (ok) {
                        listener.owner.importSucceeded = true;
                    }
                } catch (IOException ignored) {
                }

                // The owner's importSucceeded field decides the message, so the outcome also stays
                // recorded on the owner task.
                if (listener.owner.importSucceeded) {
                    context = listener.owner.activity;
                    text = R.string.gdi_t_success;
                } else {
                    context = listener.owner.activity;
                    text = R.string.gdi_t_failed;
                }

                message = context.getString(text);
                listener.owner.activity.runOnUiThread(new DispatchTask(7, this, message));
                // Unlike kind 0, only workDir is deleted here before UiTask kind 3 is posted.
                FileUtil.deleteRecursive(new File(listener.owner.workDir));
                listener.owner.activity.runOnUiThread(new UiTask(3, this));
                break;

            default:
                // By the casts below, fallback holds the SpeechService and primary holds the
                // Intent carrying the speech request.
                TtsInitListener holder = (TtsInitListener) this.payload;

                SpeechService svc = (SpeechService) holder.fallback;
                // The result of isDebuggable is discarded.
                ExternalUtil.isDebuggable(svc.appContext);

                Intent intent = (Intent) holder.primary;
                String textToSpeak = intent.getStringExtra("p1");
                // Extra p2 sets how many times the text is spoken, with a default of 1.
                int speechCountLimit = intent.getIntExtra("p2", 1);
                SpeechService.logDebug("textB=" + textToSpeak);
                // One fixed phrase is swapped for another before speaking; the debug lines log the
                // text before and after the swap.
                textToSpeak = textToSpeak.replace("欠測", "結束");
                SpeechService.logDebug("textA=" + textToSpeak);
                SpeechService.logDebug("speechCountLimit=" + speechCountLimit);
                // When extra p3 is true, the engine language is set to English before speaking.
                boolean singleUtterance = intent.getBooleanExtra("p3", false);

                // Create or reset a cancellation flag file in cache
                File flagFile = new File(svc.appContext.getCacheDir().getAbsolutePath(), "speech");
                // Deleting and then rewriting gives a fresh flag file holding "1". The loop below
                // runs only while this file exists, so removing it elsewhere cancels speech. If
                // the write fails for lack of space, the file may be missing and the loop then
                // ends at once.
                flagFile.delete();

                try {
                    FileUtil.writeText(flagFile, "1", false);
                } catch (NoSpaceException e) {
                    // ignore
                }

                // This is a snapshot of the static instance counter; if the counter moves while
                // speaking, this loop stops.
                int startInstanceCount = SpeechService.instanceCount;

                try {
                    // Speech already in progress is stopped so this request starts from silence.
                    if (svc.tts.isSpeaking()) {
                        svc.tts.stop();
                    }

                    if (singleUtterance) {
                        svc.tts.setLanguage(Locale.ENGLISH);
                    }

                    int spoken = 0;

                    // The loop polls once a second and speaks again only when the engine is idle;
                    // queue mode 0 flushes anything queued. Trace with limit 2: speak (spoken=1),
                    // wait until idle, speak (spoken=2), wait until idle, and then spoken >= 2
                    // calls stopAlarm and exits.
                    while (SpeechService.instanceCount == startInstanceCount && flagFile.exists()) {
                        if (!svc.tts.isSpeaking()) {
                            if (spoken >= speechCountLimit) {
                                AlarmReceiver.stopAlarm(svc.appContext);
                                break;
                            }

                            svc.tts.speak(textToSpeak, 0, null);
                            SpeechService.logDebug("speak:" + spoken);
                            ++spoken;

                        }

                        // The check is repeated after speaking, so a cancel during this pass ends
                        // the loop without the one-second sleep.
                        if (SpeechService.instanceCount != startInstanceCount || !flagFile.exists()) {
                            SpeechService.logDebug("NF speechingFile");
                            break;
                        }
                        SystemClock.sleep(1000L);
                    }
                } catch (Throwable ignored) {
                }

                // This is reached after every loop exit and after any Throwable, so the engine is
                // shut down however speaking ends.
                svc.shutdownTts();
        }

    }
}
