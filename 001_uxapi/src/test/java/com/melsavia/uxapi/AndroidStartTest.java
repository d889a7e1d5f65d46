/*
 * Robolectric checks of the app's manifest as the package manager reads it. The declared content
 * provider must capture the application context and leave its lock usable. A USB attach intent
 * must resolve to exactly one activity whose meta-data points to a usb-device filter. That
 * activity either starts the app's launcher with new-task and clear-top flags and stays open, or,
 * when the package has no launcher, starts nothing and finishes. Each attach check creates the
 * provider first, as app start does.
 */
package com.melsavia.uxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/** The app start and the USB attach, through the manifest as Android reads it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidStartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void providerCapturesAppContextAndCreatesLock() throws Exception {
        // Looking the provider up by component fails the test if the manifest does not declare it;
        // its declared class name and authority are then used to create it, as Android does at
        // start.
        ProviderInfo info = app.getPackageManager().getProviderInfo(
                new ComponentName(app, UxAndroidDummyDataProvider.class), 0);
        Robolectric.setupContentProvider(
                Class.forName(info.name).asSubclass(UxAndroidDummyDataProvider.class), info.authority);

        assertSame(app, UxAndroidDummyDataProvider.getAppContext());
        // A lock that nobody holds is expected to be entered at once with argument 0; exitAppLock
        // frees it again so no later call finds it held.
        assertTrue(UxAndroidDummyDataProvider.tryEnterAppLock(0));
        UxAndroidDummyDataProvider.exitAppLock();
    }

    @Test
    public void attachResolvesToActivityThatLaunchesTheApp() throws Exception {
        Robolectric.setupContentProvider(UxAndroidDummyDataProvider.class);
        // Registers a launcher activity, with MAIN action plus LAUNCHER category, so the attach
        // activity has an app to start.
        ComponentName launcher = new ComponentName(app, "com.melsavia.uxapi.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        // setPackage keeps resolution inside this app's manifest, so exactly one match is
        // expected.
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName());
        // GET_META_DATA makes activityInfo carry the meta-data bundle that loadXmlMetaData reads
        // below.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(attach, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ActivityInfo activityInfo = found.get(0).activityInfo;
        assertEquals(MelsaviaUSBIDsDefaultActivity.class.getName(), activityInfo.name);
        XmlResourceParser filter = activityInfo.loadXmlMetaData(app.getPackageManager(),
                UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Walks the filter XML named by the meta-data keyed on the attach action until a
        // usb-device start tag; reaching the end of the document first fails the assertion in the
        // body.
        while (filter.next() != XmlPullParser.START_TAG || !"usb-device".equals(filter.getName())) {
            assertTrue(filter.getEventType() != XmlPullParser.END_DOCUMENT);
        }

        // The activity is built from the resolved class name and given the attach intent; setup()
        // runs its lifecycle up to resumed.
        Activity activity = Robolectric.buildActivity(
                Class.forName(activityInfo.name).asSubclass(Activity.class), attach).setup().get();

        // getNextStartedActivity gives the intent the activity started, or null if it started
        // none.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        // Only the two flag bits are compared, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void attachFinishesWhenTheAppHasNoLauncher() {
        Robolectric.setupContentProvider(UxAndroidDummyDataProvider.class);
        // No launcher is registered here, so the activity has nothing to start.
        Activity activity = Robolectric.buildActivity(MelsaviaUSBIDsDefaultActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        // With nothing to launch, the activity is expected to finish itself.
        assertTrue(activity.isFinishing());
    }
}
