/*
 * Background intent service for push messages; construction and each delivered intent only write a
 * log entry.
 */
package com.zaltarix.takara;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class GcmIntentService extends IntentService {
    /*
    //Use to create intentservice subclass for GCM
     */

    public GcmIntentService() {
        // The string names the worker thread.
        super("com.zaltarix.takara");

        Log.e("TAG","push get1");


    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.e("TAG","push get2");

    }

}
