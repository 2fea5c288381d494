/*
 * Stands in for the Bluetooth LE card reader (ReadCardType.BLE): a device that Robolectric's
 * ShadowBluetoothAdapter finds and ShadowBluetoothDevice connects over GATT. Each connection gets
 * the reader's service (a write and a notify characteristic); every command APDU written to it
 * goes to the card in the reader's field, and the card's response comes back as a notification,
 * once the app has switched notifications on (its CCC descriptor). No card in the field: 6A 82.
 * It advertises to the LE scans running on the default adapter when told to.
 */
package stub.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BleCardReader {
    /** A contact-less card: one command APDU in, its response (with status word) out. */
    public interface Card {
        byte[] transceive(byte[] apdu);
    }

    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private volatile Card card;

    /** The reader with [address] and [name], visible to the default adapter. */
    public BleCardReader(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::connected);
    }

    /** One advertisement, heard by every LE scan running on the default adapter. */
    public void advertise() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        byte[] record = {0x02, 0x01, 0x06, 0x05, 0x09, 'D', 'K', '3', '9'};
        for (BluetoothAdapter.LeScanCallback scan : adapter.getLeScanCallbacks()) scan.onLeScan(device, -60, record);
    }

    /** Lays [c] on the reader (null takes it away). */
    public void lay(Card c) {
        card = c;
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        notify.addDescriptor(ccc);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        // The reader's side of the link: it sees the app's writes; all else reaches the app as before.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (!WRITE.equals(c.getUuid()) || c.getValue() == null) return;
                if (!Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
                Card inField = card;
                byte[] reply = inField == null ? new byte[] {0x6A, (byte) 0x82} : inField.transceive(c.getValue());
                notify.setValue(reply);
                app.onCharacteristicChanged(g, notify);
                app.onCharacteristicChanged(g, notify, reply);
            }
        });
        shadow.notifyConnection(device.getAddress());
    }
}
