/*
 * Checks UsbPermissionRequester.requestPermission. It is expected to return the simulated user's
 * answer, show no dialog for a device that already has permission, and still succeed when the app
 * targets API 34.
 */
package com.melsavia.uxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.melsavia.uxapi.stubs.PermissionDialogUsbManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Asks the user for USB permission and blocks until the answer. */
public class UsbPermissionRequesterTest extends LoopbackDeviceFixture {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theUsersAnswerDecides() {
        UsbDevice device = attachLoopback(PATH, false);

        PermissionDialogUsbManager.setUserAnswer(false);
        assertFalse(UsbPermissionRequester.requestPermission(app, usbManager, device));

        PermissionDialogUsbManager.setUserAnswer(true);
        assertTrue(UsbPermissionRequester.requestPermission(app, usbManager, device));
        // A yes also leaves the permission granted in the UsbManager.
        assertTrue(usbManager.hasPermission(device));
    }

    @Test
    public void aPermittedDeviceNeedsNoDialog() {
        UsbDevice device = attachLoopback(PATH, true);
        // The dialog counter is cumulative, so it is compared with its value before the call.
        int dialogs = PermissionDialogUsbManager.getDialogsShown();

        assertTrue(UsbPermissionRequester.requestPermission(app, usbManager, device));
        assertEquals(dialogs, PermissionDialogUsbManager.getDialogsShown());
    }

    @Test
    public void anAppTargetingAndroid14IsAsked() {
        UsbDevice device = attachLoopback(PATH, false);
        // Target 34 with Robolectric's receiver export check switched on exercises the Android 14
        // rule that receivers registered at runtime must state whether they are exported.
        app.getApplicationInfo().targetSdkVersion = 34;
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            PermissionDialogUsbManager.setUserAnswer(true);
            assertTrue(UsbPermissionRequester.requestPermission(app, usbManager, device));
        } finally {
            // Cleared in finally so the property cannot leak into later tests.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }
}
