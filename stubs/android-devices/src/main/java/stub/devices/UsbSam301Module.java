/*
 * Stands in for the fingerprint SAM module on USB that SAM_301_USB_NET drives: the UsbSamModule (GA/T 467
 * frames, find/select/read of the card laid on it) that also answers its serial number (A0 12). Without a
 * serial number set it is a module that does not know A0 12 (answered 21, unknown command).
 */
package stub.devices;

import java.nio.charset.StandardCharsets;

public class UsbSam301Module extends UsbSamModule {
    /** The serial number the module answers A0 12 with, or null. */
    public volatile String serialNumber;

    public UsbSam301Module(int vendorId, int productId, String samNumber, String serialNumber) {
        super(vendorId, productId, samNumber);
        this.serialNumber = serialNumber;
    }

    @Override
    protected synchronized void fromHost(byte[] data) {
        String sn = serialNumber;
        if (sn != null && data.length >= 10 && (data[0] & 0xFF) == 0xAA && data[3] == (byte) 0x96
                && data[5] == 0 && data[6] == 3 && (data[7] & 0xFF) == 0xA0 && data[8] == 0x12
                && (data[9] == (byte) (3 ^ 0xA0 ^ 0x12))) {
            byte[] s = sn.getBytes(StandardCharsets.US_ASCII);
            byte[] body = new byte[3 + s.length];
            body[2] = (byte) 0x90;
            System.arraycopy(s, 0, body, 3, s.length);
            send(SamModule.frame(body));
            return;
        }
        super.fromHost(data);
    }
}
