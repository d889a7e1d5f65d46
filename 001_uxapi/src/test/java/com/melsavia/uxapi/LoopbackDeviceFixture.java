/*
 * Base class for the USB tests. It installs the loopback shadows and starts the app by creating
 * its content provider. It then offers helpers that attach devices to the shadow UsbManager and
 * open them by path. Each opened device is tracked so that it is closed after the test. Before
 * every test the simulated user refuses the permission dialog, and open() switches that answer to
 * yes.
 */
package com.melsavia.uxapi;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.melsavia.uxapi.stubs.LoopbackUsbDeviceConnection;
import com.melsavia.uxapi.stubs.LoopbackUsbRequest;
import com.melsavia.uxapi.stubs.NativeUxApi;
import com.melsavia.uxapi.stubs.PermissionDialogUsbManager;
import com.melsavia.uxapi.stubs.UsbDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and attaches loopback devices of the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoopbackUsbDeviceConnection.class, LoopbackUsbRequest.class,
        PermissionDialogUsbManager.class, NativeUxApi.Pipe.class, NativeUxApi.Trace.class})
public abstract class LoopbackDeviceFixture {
    static final String PATH = "/dev/bus/usb/001/002";
    // The status the tests expect UxAndroidException to report when USB permission is refused.
    static final long NOT_ENOUGH_RIGHTS = 3791650848L;

    UsbManager usbManager;

    // Devices opened through open(), closed one by one in closeDevices after each test.
    private final List<UxAndroidDevice> opened = new ArrayList<>();

    @Before
    public void startApp() {
        Robolectric.setupContentProvider(UxAndroidDummyDataProvider.class);
        usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Refusing by default means a test gets permission only through open() or a permitted
        // attach.
        PermissionDialogUsbManager.setUserAnswer(false);
    }

    @After
    public void closeDevices() {
        for (UxAndroidDevice device : opened) {
            device.close();
        }
    }

    UsbDevice attach(UsbDevice device, boolean permitted) {
        // permitted true grants permission up front; false leaves it to the permission dialog.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** One vendor-specific interface with bulk IN 0x81 and bulk OUT 0x01. */
    UsbDevice attachLoopback(String path, boolean permitted) {
        return attach(UsbDeviceStandIn.build(path, 0x1234, 0x5678, 0, 0, 0, "Melsavia", "Loopback",
                "SN-0001", UsbDeviceStandIn.usbInterface(0, 0xFF, 0x01, 0x02,
                        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0))), permitted);
    }

    /** Opens the device, the user granting permission. */
    UxAndroidDevice open(String path) {
        // The answer must be yes before the constructor runs, since opening asks for permission
        // and a refusal makes it throw, as UxAndroidDeviceTest checks.
        PermissionDialogUsbManager.setUserAnswer(true);
        UxAndroidDevice device = new UxAndroidDevice(path);
        // Added only after the constructor returns, so a device that failed to open is never
        // closed.
        opened.add(device);
        return device;
    }

    /** The bulk IN and OUT pipes of an opened loopback device. */
    UxAndroidPipe[] openLoopbackPipes() {
        // Attached without permission, so opening goes through the dialog that open() answers yes.
        attachLoopback(PATH, false);
        UxAndroidInterface intf = open(PATH).createInterface(0);
        // Index 0 is bulk IN 0x81 and index 1 is bulk OUT 0x01, in the order attachLoopback lists
        // them.
        return new UxAndroidPipe[] {intf.createEndpoint((short) 0), intf.createEndpoint((short) 1)};
    }
}
