/*
 * Checks that UxAndroidDevice opens a device by path and claims every interface, and that close
 * releases them. It also checks that a refused permission or an unknown path fails with the
 * expected status or message.
 */
package com.melsavia.uxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import com.melsavia.uxapi.stubs.UsbDeviceStandIn;

import org.junit.Test;

/** Opens a device by path, claiming every interface; close releases them. */
public class UxAndroidDeviceTest extends LoopbackDeviceFixture {
    @Test
    public void openClaimsEveryInterfaceAndCloseReleasesThem() {
        // Two interfaces, numbered 0 and 1, each with one bulk endpoint.
        attach(UsbDeviceStandIn.build(PATH, 0x1234, 0x5678, 0, 0, 0, "Melsavia", "Dual", "SN-1",
                UsbDeviceStandIn.usbInterface(0, 0xFF, 0, 0,
                        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)),
                UsbDeviceStandIn.usbInterface(1, 0xFF, 0, 0,
                        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0))), false);

        UxAndroidDevice device = open(PATH);
        assertEquals(2, device.getNumberOfInterfaces());
        // createInterface takes a position in the list; here position 1 holds interface number 1.
        assertEquals(1, device.createInterface(1).getInterfaceNumber());

        device.close();
        assertEquals(0, device.getNumberOfInterfaces());
    }

    @Test
    public void refusedPermissionFails() {
        // Not permitted, and the fixture's default answer is no, so opening must fail.
        attachLoopback(PATH, false);

        Exception e = assertThrows(Exception.class, () -> new UxAndroidDevice(PATH));
        // The cast fails the test unless the constructor threw UxAndroidException.
        assertEquals(NOT_ENOUGH_RIGHTS, ((UxAndroidException) e).getUXSTATUS());
    }

    @Test
    public void unknownPathFails() {
        // Attached and permitted, so only the unknown path can make the open fail.
        attachLoopback(PATH, true);

        Exception e = assertThrows(Exception.class, () -> new UxAndroidDevice("/dev/bus/usb/009/009"));
        assertEquals("Can't find the '/dev/bus/usb/009/009' device!", e.getMessage());
    }
}
