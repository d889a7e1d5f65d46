/*
 * Asks the user to grant USB access to one device and blocks the caller until the answer arrives
 * or five minutes pass. requestPermission builds a short-lived requester, which registers a
 * receiver on its own handler thread. It then sends the system permission request with a one-shot
 * broadcast carrying the device name and waits on a lock condition that the receiver signals. The
 * outcome is read back from the USB manager, and the application-wide lock is held for the whole
 * wait.
 */
package com.melsavia.uxapi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UsbPermissionRequester implements AutoCloseable {
    private static final String ACTION_USB_PERMISSION = "com.melsavia.uxapi.USB_PERMISSION";

    Context context = null;

    UsbManager usbManager = null;

    private Lock lock = null;
    private Condition condition = null;

    private Boolean answerReceived = false;

    /**
     * Broadcasts naming another device are ignored.
     */
    private String requestedDeviceName = "";

    /**
     * Runs the receiver callbacks, so the answer can arrive even while the caller's thread is
     * blocked waiting.
     */
    private HandlerThread handlerThread = null;

    private BroadcastReceiver permissionReceiver =  new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                String answeredDeviceName = intent.getStringExtra(ACTION_USB_PERMISSION + ".STRING");
                if (null == answeredDeviceName) {
                    return;
                }
                if (!answeredDeviceName.equals(requestedDeviceName)) {
                    return;
                }
                lock.lock();
                try {
                    answerReceived = true;
                    condition.signal();
                } finally {
                    lock.unlock();
                }
            }
        }
    };


    private UsbPermissionRequester(Context ctxt, UsbManager usbMgr) {
        context = ctxt;
        usbManager = usbMgr;
        lock = new ReentrantLock();
        condition = lock.newCondition();
        handlerThread = new HandlerThread(ACTION_USB_PERMISSION + ".thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
    }

    private void awaitPermission(UsbDevice device) {
        try {
            // Waits up to 1000 ms for the application-wide lock; on timeout the else branch
            // throws, and requestPermission then returns false.
            if (UxAndroidDummyDataProvider.tryEnterAppLock(1000)) {
                try {
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    Handler handler = new Handler(handlerThread.getLooper());
                    // On Android 13 and later the receiver is registered as not exported, so other
                    // apps cannot send it this action; older versions pass 0.
                    context.registerReceiver(permissionReceiver, filter, null, handler,
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? Context.RECEIVER_NOT_EXPORTED : 0);

                    Intent intent = new Intent(ACTION_USB_PERMISSION);
                    intent.putExtra(ACTION_USB_PERMISSION + ".STRING", device.getDeviceName());
                    // Set before the request is sent, so an early answer already matches.
                    requestedDeviceName = device.getDeviceName();
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    answerReceived = false;
                    usbManager.requestPermission(device, pendingIntent);

                    // Absolute deadline five minutes ahead; awaitUntil returns false once it
                    // passes, which ends the loop.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.MINUTE, 5);
                    Date date = cal.getTime();

                    boolean awaitResult = true;

                    lock.lock();
                    try {
                        while (!answerReceived && awaitResult) {
                            try {
                                // Interrupts are swallowed and the loop retries, so only the
                                // answer or the deadline ends the wait.
                                awaitResult = condition.awaitUntil(date);
                            }
                            catch (InterruptedException ie) {
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                }
                finally {
                    try {
                        // if brodcast and receiver are not paired correctly
                        // it can throw an exception and we don't care
                        context.unregisterReceiver(permissionReceiver);
                    } catch (Exception e) {
                    }
                    try {
                        handlerThread.quitSafely();
                    } catch (Exception e) {
                    }
                    // Released last, after the receiver is gone, so the next request cannot
                    // overlap this one.
                    UxAndroidDummyDataProvider.exitAppLock();
                }
            } else {
                throw new Exception("AskSyncForPermission> can't enter AppLock!");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns false for any null argument and true at once if permission is already held;
     * otherwise it returns the permission state after the wait ends or fails.
     */
    public static boolean requestPermission(Context context, UsbManager usbManager, UsbDevice device) {
        if ((null == context) || (null == usbManager) || (null == device)) {
            return false;
        }
        if (usbManager.hasPermission(device)) {
            return true;
        }
        // try-with-resources stops the handler thread even when awaitPermission throws; exceptions
        // are dropped because hasPermission below decides the result.
        try (UsbPermissionRequester requester = new UsbPermissionRequester(context, usbManager)) {
            requester.awaitPermission(device);
        } catch (Exception ex) {
        }
        return usbManager.hasPermission(device);
    }

    @Override
    public void close() {
        if ((handlerThread != null) && (handlerThread.isAlive())) {
            handlerThread.quit();
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Returning RuntimeException lets callers write 'throw sneakyThrow(t)' so the compiler
        // sees the path end; the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
