/*
 * Activity that, each time it resumes, asks the package manager for the host application's
 * launcher intent and starts that activity in a new task, clearing activities above it. When no
 * launch intent exists or any step throws, it logs the error and finishes itself.
 */
package com.melsavia.uxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MelsaviaUSBIDsDefaultActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();

        // get/launch the main activity of this application.
        try {
            // Throws if the content provider has not stored the context yet; the catch below
            // handles that case.
            Context context = UxAndroidDummyDataProvider.getAppContext();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (null == launchIntent) {
                Log.e("UXAPI_LOG", "MelsaviaUSBIDsDefaultActivity> can't find main activity!");
                finish();
                return;
            }
            // we are sure, we have an application to launch
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        } catch (Exception e) {
            Log.e("UXAPI_LOG", "MelsaviaUSBIDsDefaultActivity> can't start main activity!");
            finish();
        }
    }
}
