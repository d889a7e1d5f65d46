/*
 * Builds UsbDevice descriptors with one configuration holding the given interfaces; the serial
 * reader checks permission through UsbManager when read.
 */
package com.melsavia.uxapi.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the USB device, its descriptors: builds a {@link UsbDevice} from what its caller
 * gives, through the {@code UsbDevice.Builder} of android-all. As on Android, its serial number
 * can only be read while the app has permission for the device. Attach it with Robolectric's
 * {@code ShadowUsbManager.addOrUpdateUsbDevice}.
 */
public final class UsbDeviceStandIn {
    private UsbDeviceStandIn() {
    }

    public static UsbInterface usbInterface(int id, int interfaceClass, int subclass, int protocol,
            UsbEndpoint... endpoints) {
        UsbInterface intf = new UsbInterface(id, 0, null, interfaceClass, subclass, protocol);
        intf.setEndpoints(endpoints);
        return intf;
    }

    public static UsbDevice build(String path, int vendorId, int productId, int deviceClass,
            int subclass, int protocol, String manufacturer, String product, String serial,
            UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        UsbDevice[] built = new UsbDevice[1];
        IUsbSerialReader serialReader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
                if (!usbManager.hasPermission(built[0])) {
                    throw new SecurityException("User has not given permission to device " + path);
                }
                return serial;
            }
        };
        // Device version and the five trailing flags are fixed, not taken from the caller.
        built[0] = new UsbDevice.Builder(path, vendorId, productId, deviceClass, subclass, protocol,
                manufacturer, product, "1.00", new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false).build(serialReader);
        return built[0];
    }
}
