/*
 * Takes a snapshot of the attached USB devices from the USB manager and answers per-device
 * descriptor queries by index into that snapshot. ReScanForUSBDevices must run first, and indices
 * stay valid only until the next rescan. findDevice looks a device up by its path in the same
 * list.
 */
package com.melsavia.uxapi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.annotation.Keep;

import java.util.ArrayList;

public class UxAndroidEnumerator {
    private ArrayList<UsbDevice> devices = new ArrayList<>();

    @Keep
    UxAndroidEnumerator() {
    }

    @Keep
    short ReScanForUSBDevices() {
        try {
            // Cleared first, so devices detached since the last scan vanish, and a failure below
            // leaves the list empty.
            devices.clear();
            Object serviceobj = UxAndroidDummyDataProvider.getAppContext().getSystemService(
                    Context.USB_SERVICE);
            if (null == serviceobj) {
                throw new Exception("ReScanForUSBDevices() Can't find USB_SERVICE!");
            }
            UsbManager usbManager = (UsbManager) serviceobj;
            for (UsbDevice device :usbManager.getDeviceList().values()) {
                devices.add(device);
            }
            // The count is narrowed to short; index order follows the iteration order of the
            // manager's device map.
            return (short) devices.size();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Keep
    String getFullDevicePath(short idx) {
        // The index must be below the last rescan's count, otherwise ArrayList throws
        // IndexOutOfBoundsException; the same holds for every getter here.
        return devices.get(idx).getDeviceName();
    }

    @Keep
    short getDeviceClass(short idx) {
        // Descriptor byte values fit a short without loss.
        return (short)devices.get(idx).getDeviceClass();
    }

    @Keep
    short getDeviceSubClass(short idx) {
        return (short)devices.get(idx).getDeviceSubclass();
    }

    @Keep
    short getDeviceProtocol(short idx) {
        return (short)devices.get(idx).getDeviceProtocol();
    }

    @Keep
    int getVendorID(short idx) {
        return devices.get(idx).getVendorId();
    }

    @Keep
    int getProductID(short idx) {
        return devices.get(idx).getProductId();
    }

    @Keep
    String getSerialNumber(short idx) {
        try {
            try {
                // Reading the serial number can throw SecurityException when the app lacks
                // permission for the device; it is rethrown as UxAndroidException carrying a
                // status code.
                return devices.get(idx).getSerialNumber();
            } catch (SecurityException e) {
                throw new UxAndroidException("getSerialNumber()> We have not enough rights to read the SerialNumber!", 3791650848L);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Keep
    String getProductName(short idx) {
        return devices.get(idx).getProductName();
    }

    @Keep
    String getManufacturerName(short idx) {
        return devices.get(idx).getManufacturerName();
    }

    UsbDevice findDevice(String fullDevicePath) {
        try {
            if (null == fullDevicePath) {
                throw new IllegalArgumentException();
            }
            // Exact string match on the device name; an empty list, as before any rescan, always
            // ends in the not-found exception.
            for (UsbDevice nextDevice : devices) {
                if (nextDevice.getDeviceName().equals(fullDevicePath)) {
                    return nextDevice;
                }
            }
            throw new Exception("Can't find the '" + fullDevicePath + "' device!");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
