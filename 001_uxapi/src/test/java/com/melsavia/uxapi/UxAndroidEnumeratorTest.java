/*
 * Checks that UxAndroidEnumerator.ReScanForUSBDevices counts the attached devices. Each descriptor
 * getter, indexed by position in the last scan, must return the values passed to
 * UsbDeviceStandIn.build. An index past the end must throw, and reading the serial number needs
 * USB permission.
 */
package com.melsavia.uxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.melsavia.uxapi.stubs.UsbDeviceStandIn;

import org.junit.Test;

/** Enumerates devices and reads each one's descriptors. */
public class UxAndroidEnumeratorTest extends LoopbackDeviceFixture {
    @Test
    public void readsTheDescriptorsOfEveryAttachedDevice() {
        // Both devices are permitted so their serial numbers can be read.
        attach(UsbDeviceStandIn.build("/dev/bus/usb/001/002", 0x1234, 0x5678, 0xEF, 0x02, 0x01,
                "Melsavia", "Scope", "SN-A"), true);
        attach(UsbDeviceStandIn.build("/dev/bus/usb/002/007", 0x0ABC, 0x0DEF, 0xFF, 0x03, 0x04,
                "Other", "Probe", "SN-B"), true);

        UxAndroidEnumerator enumerator = new UxAndroidEnumerator();
        assertEquals(2, enumerator.ReScanForUSBDevices());
        // Scan order is not fixed: if index 0 has the scope's path then scope is 0 and probe is 1,
        // otherwise scope is 1 and probe is 0.
        short scope = (short) (enumerator.getFullDevicePath((short) 0).equals("/dev/bus/usb/001/002") ? 0 : 1);
        short probe = (short) (1 - scope);

        assertEquals("/dev/bus/usb/001/002", enumerator.getFullDevicePath(scope));
        assertEquals(0xEF, enumerator.getDeviceClass(scope));
        assertEquals(0x02, enumerator.getDeviceSubClass(scope));
        assertEquals(0x01, enumerator.getDeviceProtocol(scope));
        assertEquals(0x1234, enumerator.getVendorID(scope));
        assertEquals(0x5678, enumerator.getProductID(scope));
        assertEquals("Scope", enumerator.getProductName(scope));
        assertEquals("Melsavia", enumerator.getManufacturerName(scope));
        assertEquals("SN-A", enumerator.getSerialNumber(scope));

        assertEquals("/dev/bus/usb/002/007", enumerator.getFullDevicePath(probe));
        assertEquals(0xFF, enumerator.getDeviceClass(probe));
        assertEquals(0x0ABC, enumerator.getVendorID(probe));
        assertEquals(0x0DEF, enumerator.getProductID(probe));
        assertEquals("Other", enumerator.getManufacturerName(probe));
        assertEquals("SN-B", enumerator.getSerialNumber(probe));

        // Index 2 is one past the two devices found.
        assertThrows(IndexOutOfBoundsException.class, () -> enumerator.getFullDevicePath((short) 2));
    }

    @Test
    public void serialNumberWithoutPermissionFails() {
        // Without permission, only the serial number read is expected to be refused.
        attachLoopback(PATH, false);
        UxAndroidEnumerator enumerator = new UxAndroidEnumerator();
        // The returned count is not needed; the rescan fills the list that index 0 reads.
        enumerator.ReScanForUSBDevices();

        Exception e = assertThrows(Exception.class, () -> enumerator.getSerialNumber((short) 0));
        assertEquals(NOT_ENOUGH_RIGHTS, ((UxAndroidException) e).getUXSTATUS());
    }
}
