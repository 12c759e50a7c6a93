/*
 * Stand-in for Play services' com.google.android.gms.gcm.GcmReceiver (play-services-gcm), which no public
 * registry serves: a plain BroadcastReceiver that hands a push intent on to the app's service that declares
 * the push's action in the manifest (GcmIntentService).
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(service, 0);
        if (!services.isEmpty()) {
            service.setClassName(context, services.get(0).serviceInfo.name);
            service.putExtras(intent);
            context.startService(service);
        }
    }
}
