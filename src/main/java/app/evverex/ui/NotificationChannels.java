/*
 * Registers the app's notification channels with the system NotificationManager. Normally a
 * channel is created only when its id is not yet registered. With recreateIfExists each channel is
 * deleted and created again so that new settings take effect. createChannels handles the quiet
 * "nc1" and the alerting "nc2", and createInfoChannel handles "nc3b" on its own.
 */
package app.evverex.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import com.selrovio.evverex.R;

public final class NotificationChannels {
    /**
     * Needs API 26 or later, where NotificationChannel exists.
     */
    public static void createChannels(NotificationChannels nc, Context context, boolean recreateIfExists) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (recreateIfExists || (notificationManager.getNotificationChannel("nc1"))==null) {
            NotificationChannel ncNormal = new NotificationChannel("nc1", context.getString(R.string.su_chan_normal), NotificationManager.IMPORTANCE_LOW);
            ncNormal.enableLights(false);
            ncNormal.enableVibration(false);
            // Deleting first matters because createNotificationChannel on an existing id keeps
            // most of the old settings, such as lights and vibration.
            if (recreateIfExists) {
                notificationManager.deleteNotificationChannel("nc1");
            }
            notificationManager.createNotificationChannel(ncNormal);
        }
        // This high-importance channel lights red and vibrates, unlike the two low-importance
        // ones.
        if (recreateIfExists || (notificationManager.getNotificationChannel("nc2"))==null) {
            NotificationChannel ncKira = new NotificationChannel("nc2", context.getString(R.string.su_chan_alarm), NotificationManager.IMPORTANCE_HIGH);
            ncKira.enableLights(true);
            ncKira.setLightColor(Color.RED);
            ncKira.enableVibration(true);
            if (recreateIfExists) {
                notificationManager.deleteNotificationChannel("nc2");
            }
            notificationManager.createNotificationChannel(ncKira);
        }
    }

    public static void createInfoChannel(NotificationChannels nc, Context context, boolean recreateIfExists) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (recreateIfExists || (notificationManager.getNotificationChannel("nc3b"))==null) {
            NotificationChannel ncInfo = new NotificationChannel("nc3b", context.getString(R.string.su_chan_info), NotificationManager.IMPORTANCE_LOW);
            ncInfo.enableLights(false);
            ncInfo.enableVibration(false);
            if (recreateIfExists) {
                notificationManager.deleteNotificationChannel("nc3b");
            }
            notificationManager.createNotificationChannel(ncInfo);
        }
    }
}
