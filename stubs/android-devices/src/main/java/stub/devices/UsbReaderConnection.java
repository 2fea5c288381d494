/*
 * Stands in for the USB host stack's transfers to a card reader: a Robolectric shadow of
 * UsbDeviceConnection that extends ShadowUsbDeviceConnection, whose bulk transfers only go out and
 * whose control transfers carry no data. Here a transfer towards the host (an IN endpoint, or a
 * control request with the IN bit) reads what the reader sent, and any other transfer hands the
 * bytes to the UsbReader emulator of the device the connection was opened on.
 */
package stub.devices;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbReaderConnection extends ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection realConnection;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return transfer(endpoint != null && endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, offset, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        return transfer((requestType & UsbConstants.USB_DIR_IN) != 0, buffer, offset, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    private int transfer(boolean in, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        UsbReader reader = UsbReader.of(device);
        if (reader == null || buffer == null && length > 0) return -1;
        if (in) return reader.toHost(buffer, offset, length, timeout);
        if (length > 0) reader.fromHost(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }
}
