/*
 * The steps depend on each other's order. The provider supplies the context used throughout, and
 * the device is attached before the enumerator scans. Permission is granted before UxAndroidDevice
 * opens the device, and both pipes come from its first interface. OUT transfers fill the loopback
 * FIFO that the following IN transfers drain, and async results are read from NativeUxApi instead
 * of being returned by the calls.
 */
package com.melsavia.uxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.melsavia.uxapi.stubs.LoopbackUsbDeviceConnection;
import com.melsavia.uxapi.stubs.LoopbackUsbRequest;
import com.melsavia.uxapi.stubs.NativeUxApi;
import com.melsavia.uxapi.stubs.PermissionDialogUsbManager;
import com.melsavia.uxapi.stubs.UsbDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Runs every job of the library once, on the stand-ins of stubs/: Android's part (app start, USB
 * attach) and the native caller's part (enumerate, open, inspect, transfer, halt, close), printing
 * each result. Run it with: mvn -B test -Dtest=UxApiExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoopbackUsbDeviceConnection.class, LoopbackUsbRequest.class,
        PermissionDialogUsbManager.class, NativeUxApi.Pipe.class, NativeUxApi.Trace.class})
public class UxApiExample {
    @Test
    public void runEveryJob() throws Exception {
        // Android: app start creates the provider of the manifest.
        Robolectric.setupContentProvider(UxAndroidDummyDataProvider.class);
        // The context is taken from the provider, where the library finds it, not from
        // RuntimeEnvironment.
        Context app = UxAndroidDummyDataProvider.getAppContext();
        System.out.println("app start> context of " + app.getPackageName());

        // Android: a loopback device is attached, without permission yet.
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        // The fixture's loopback layout, but with 0xFF as device class, the value getDeviceClass
        // reads back.
        UsbDevice attached = UsbDeviceStandIn.build("/dev/bus/usb/001/002", 0x1234, 0x5678,
                0xFF, 0, 0, "Melsavia", "Loopback", "SN-0001",
                UsbDeviceStandIn.usbInterface(0, 0xFF, 0x01, 0x02,
                        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)));
        // Not permitted yet, so the first serial read is refused and the open goes through the
        // dialog.
        shadowOf(usbManager).addOrUpdateUsbDevice(attached, false);

        // Android: the attach intent starts the activity that the manifest resolves for it, and it
        // launches the app that includes the library.
        ComponentName launcher = new ComponentName(app, "com.example.app.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // EXTRA_DEVICE carries the attached device, as the system's attach intent does; setPackage
        // keeps resolution inside this app.
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .setPackage(app.getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, attached);
        // resolveActivity gives the best match, the attach activity declared in the manifest.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(attach, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), attach).setup().get();
        System.out.println("usb attach> " + resolved.activityInfo.name + " started "
                + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Native caller: rescan and read every descriptor.
        UxAndroidEnumerator enumerator = new UxAndroidEnumerator();
        // The count comes back as a short and bounds the loop.
        short count = enumerator.ReScanForUSBDevices();
        for (short i = 0; i < count; i++) {
            System.out.printf("enumerate> %s class %d/%d/%d id %04x:%04x '%s' by '%s'%n",
                    enumerator.getFullDevicePath(i), enumerator.getDeviceClass(i),
                    enumerator.getDeviceSubClass(i), enumerator.getDeviceProtocol(i),
                    enumerator.getVendorID(i), enumerator.getProductID(i),
                    enumerator.getProductName(i), enumerator.getManufacturerName(i));
            // No permission yet, so this read is expected to throw UxAndroidException with the
            // refused status, which is printed in its place.
            try {
                System.out.println("enumerate> serial " + enumerator.getSerialNumber(i));
            } catch (Exception e) {
                System.out.println("enumerate> serial refused, status "
                        + ((UxAndroidException) e).getUXSTATUS());
            }
        }

        // Native caller: open the device; the user grants permission in the dialog.
        PermissionDialogUsbManager.setUserAnswer(true);
        // Index 0 is the only attached device; opening asks for permission, which is answered yes
        // just above.
        UxAndroidDevice device = new UxAndroidDevice(enumerator.getFullDevicePath((short) 0));
        // The enumerator is scanned again after the grant, and the serial that the first pass
        // refused is then read.
        enumerator.ReScanForUSBDevices();
        System.out.println("open> " + device.getNumberOfInterfaces() + " interface(s) claimed, serial "
                + enumerator.getSerialNumber((short) 0));

        UxAndroidInterface intf = device.createInterface(0);
        System.out.printf("inspect> interface %d alt %d class %d/%d/%d, %d endpoint(s)%n",
                intf.getInterfaceNumber(), intf.getAlternateSetting(), intf.getInterfaceClass(),
                intf.getInterfaceSubClass(), intf.getInterfaceProtocol(), intf.getNumberOfEndpoints());
        // Index 0 is bulk IN 0x81 and index 1 bulk OUT 0x01, in build order.
        UxAndroidPipe in = intf.createEndpoint((short) 0);
        UxAndroidPipe out = intf.createEndpoint((short) 1);
        for (UxAndroidPipe pipe : new UxAndroidPipe[] {in, out}) {
            System.out.printf("inspect> endpoint type %d direction %d max transfer %d%n",
                    pipe.getEndpointType(), pipe.getDirection(), pipe.getMaxTransferSize());
        }

        // Native caller: a sync bulk transfer out and back.
        int sent = out.syncBulkTransfer(ByteBuffer.wrap("ping".getBytes(StandardCharsets.US_ASCII)), 1000);
        // The buffer holds 16 bytes but only the 4 of "ping" come back, so received is 4 and only
        // those bytes are decoded.
        ByteBuffer echo = ByteBuffer.allocate(16);
        int received = in.syncBulkTransfer(echo, 1000);
        System.out.println("sync bulk> sent " + sent + ", received " + received + ": "
                + new String(echo.array(), 0, received, StandardCharsets.US_ASCII));

        // Native caller: async transfers, completed as the native side sees them.
        int inId = in.asyncBulkTransferPrepare();
        // The IN request is started before the OUT one, so the 10 bytes of "async pong" complete
        // both, one completion each.
        int outId = out.asyncBulkTransferPrepare();
        in.asyncBulkTransferStart(inId, ByteBuffer.allocate(64), 1000);
        out.asyncBulkTransferStart(outId, ByteBuffer.wrap("async pong".getBytes(StandardCharsets.US_ASCII)), 1000);
        // The two completions can come in either order and are printed as NativeUxApi reports
        // them.
        for (int i = 0; i < 2; i++) {
            System.out.println("async bulk> " + NativeUxApi.awaitCompletion(5000));
        }
        // inId is started again after its completion. The FIFO is now empty, so the request stays
        // pending and the cancel has something to complete.
        in.asyncBulkTransferStart(inId, ByteBuffer.allocate(64), 1000);
        in.asyncBulkTransferCancelAll(true);
        System.out.println("async bulk> cancelled " + NativeUxApi.awaitCompletion(5000));
        // Releasing both ids makes them available again.
        in.asyncBulkTransferRelease(inId);
        out.asyncBulkTransferRelease(outId);
        System.out.println("async bulk> released " + inId + " and " + outId);

        // Native caller: halt set, read and cleared.
        out.setStalledState(true);
        System.out.println("halt> after set, stalled " + out.getStalledState());
        out.setStalledState(false);
        System.out.println("halt> after clear, stalled " + out.getStalledState());

        // Closing releases the claimed interfaces, so the count printed after is expected to be 0.
        device.close();
        System.out.println("close> " + device.getNumberOfInterfaces() + " interface(s) claimed");
    }
}
