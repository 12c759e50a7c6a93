/*
 * Lets the GCM receiver handle each incoming broadcast first, then always posts one fixed,
 * max-priority notification with a fixed title, text and vibration pattern, whatever the message
 * holds.
 */
package com.zaltarix.takara;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmReceiver;

public class BroadcastListenerService extends GcmReceiver  {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        extras.keySet();
        Log.e("TAG","In Receive Method of Broadcast Receiver");
        // The base GCM handling runs before the notification is built, so the message is passed on
        // even if building or posting the notification fails.
        super.onReceive(context, intent);

        // Build notification
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.takara_box_small).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle("Dsaf").setContentText("SADfasd").setTicker("DSAfsad").setVibrate(new long[] {100, 250, 100, 250, 100, 250}).setPriority(Notification.PRIORITY_MAX);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is used for every message, so each new broadcast replaces the notification left by
        // the one before.
        mNotificationManager.notify(0, nBuilder.build());


    }
}
