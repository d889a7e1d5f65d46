/*
 * Checks the interface and endpoint getters on a device with one interface numbered 3. That
 * interface holds an interrupt IN endpoint and an isochronous OUT endpoint. Positions past the
 * last endpoint or interface must throw.
 */
package com.melsavia.uxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import com.melsavia.uxapi.stubs.UsbDeviceStandIn;

import org.junit.Test;

/** Inspects interfaces and endpoints. */
public class UxAndroidInterfaceTest extends LoopbackDeviceFixture {
    @Test
    public void givesInterfaceAndEndpointCodes() {
        attach(UsbDeviceStandIn.build(PATH, 0x1234, 0x5678, 0, 0, 0, "Melsavia", "Sensor", "SN-1",
                UsbDeviceStandIn.usbInterface(3, 0x0A, 0x01, 0x02,
                        new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 10),
                        new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_ISOC, 1024, 1))), false);
        UxAndroidDevice device = open(PATH);

        UxAndroidInterface intf = device.createInterface(0);
        // createInterface(0) picks the first interface by position; its number is the 3 it was
        // built with.
        assertEquals(3, intf.getInterfaceNumber());
        assertEquals(0, intf.getAlternateSetting());
        assertEquals(0x0A, intf.getInterfaceClass());
        assertEquals(0x01, intf.getInterfaceSubClass());
        assertEquals(0x02, intf.getInterfaceProtocol());
        assertEquals(2, intf.getNumberOfEndpoints());

        UxAndroidPipe interruptIn = intf.createEndpoint((short) 0);
        // Types are the USB codes used by UsbConstants: 3 is interrupt, 1 is isochronous.
        assertEquals(3, interruptIn.getEndpointType());
        // Direction is the 0x80 bit of address 0x82, giving 128, and 0 for OUT address 0x04.
        assertEquals(128, interruptIn.getDirection());
        UxAndroidPipe isochronousOut = intf.createEndpoint((short) 1);
        assertEquals(1, isochronousOut.getEndpointType());
        assertEquals(0, isochronousOut.getDirection());
        assertEquals(4194304L, isochronousOut.getMaxTransferSize());

        // Position 2 is past the two endpoints and position 1 past the only interface.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> intf.createEndpoint((short) 2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> device.createInterface(1));
    }
}
