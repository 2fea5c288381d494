/*
 * Stands in for a card reader plugged into the USB port: the UsbDevice that Robolectric's
 * ShadowUsbManager lists (one interface with one IN and one OUT endpoint), and the reader's end of
 * its transfers. Subclasses answer what the host sends (fromHost) by queueing data for the host
 * (send); UsbReaderConnection carries the transfers.
 */
package stub.devices;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import org.robolectric.Shadows;

public abstract class UsbReader {
    private static final Map<String, UsbReader> PLUGGED = new ConcurrentHashMap<>();
    private static final AtomicInteger ADDRESS = new AtomicInteger(1);

    public final UsbDevice device;
    private final LinkedBlockingDeque<byte[]> toHost = new LinkedBlockingDeque<>();

    /** A reader with the given ids; its endpoints are of endpointType (bulk or interrupt). */
    protected UsbReader(int vendorId, int productId, int interfaceClass, int endpointType) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, endpointType, 64, 1), new UsbEndpoint(0x01, endpointType, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        String name = String.format("/dev/bus/usb/001/%03d", ADDRESS.getAndIncrement());
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "stand-in", getClass().getSimpleName(),
                "1.00", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Plugs the reader in: the USB manager lists it, with or without the app's permission. */
    public void plugIn(Context context, boolean permitted) {
        PLUGGED.put(device.getDeviceName(), this);
        Shadows.shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
    }

    static UsbReader of(UsbDevice device) {
        return device == null ? null : PLUGGED.get(device.getDeviceName());
    }

    /** The host wrote data to the reader. */
    protected abstract void fromHost(byte[] data);

    /** Queues data for the host's next reads. */
    protected void send(byte[] data) {
        toHost.add(data);
    }

    /** Takes back what was sent and not yet read that matches, and tells whether there was any. */
    protected boolean unsend(Predicate<byte[]> which) {
        return toHost.removeIf(which);
    }

    /** The host reads: up to length bytes of what the reader sent, or -1 when nothing came within timeout ms. */
    int toHost(byte[] buffer, int offset, int length, int timeout) {
        byte[] chunk;
        try {
            chunk = toHost.poll(Math.max(timeout, 1), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (chunk == null) return -1;
        if (chunk.length > length) {
            toHost.addFirst(Arrays.copyOfRange(chunk, length, chunk.length));
            chunk = Arrays.copyOf(chunk, length);
        }
        System.arraycopy(chunk, 0, buffer, offset, chunk.length);
        return chunk.length;
    }
}
