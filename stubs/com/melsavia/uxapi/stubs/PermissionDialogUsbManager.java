/*
 * Answers each permission request with the preset userAnswer and sends the caller's PendingIntent.
 */
package com.melsavia.uxapi.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the system's USB permission dialog and the user's answer to it: a Robolectric
 * shadow of {@link UsbManager} that asks no one. The answer is a setting; a yes grants the
 * permission. As on Android, the caller's PendingIntent is then sent with the device and the
 * answer.
 */
@Implements(UsbManager.class)
public class PermissionDialogUsbManager extends ShadowUsbManager {
    private static volatile boolean userAnswer = false;

    private static volatile int dialogsShown = 0;

    public static void setUserAnswer(boolean grants) {
        userAnswer = grants;
    }

    public static int getDialogsShown() {
        return dialogsShown;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        // Counted even for a permitted device, which Android grants without a dialog.
        dialogsShown++;
        boolean granted = userAnswer;
        if (granted) {
            grantPermission(device);
        }
        Intent answer = new Intent();
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
