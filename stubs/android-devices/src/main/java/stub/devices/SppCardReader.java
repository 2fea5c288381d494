/*
 * Stands in for the classic-Bluetooth card readers (ReadCardType.BLE_ZG_BJ back-clip reader,
 * BLE_FX_YL reader): a bonded device whose serial-port-profile link is Robolectric's
 * ShadowBluetoothSocket, the reader reading the app's frames from the socket's output and writing
 * its replies to the socket's input. Frames both ways: AA AA AA 96 69, length (2 bytes), body,
 * XOR of length and body; a reply's body starts with three status bytes (00 00 90 = done).
 * Commands: empty body = hardware number; 0F xx = card hold; 01 01 / 01 00 = auto scan on / off
 * (when on, a card in the field is pushed with status 01 01 90 and data: kind (00 IC card, 10 ID
 * card), UID length, UID); 0C = ID-card UID, 0D = IC card UID (FX); 06 = the ID card's DN, 07 / 08
 * + 8 bytes = internal / external authentication with the ID card (FX); 0B file length(2) = an ID
 * card's file, read by the reader (select, read binary); else a card APDU, answered with data:
 * total length, length, response. With no card the card commands get status 00 00 80.
 */
package stub.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class SppCardReader {
    private static final byte[] HEADER = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final byte[] DONE = {0, 0, (byte) 0x90};
    private static final byte[] FAILED = {0, 0, (byte) 0x80};

    public final BluetoothDevice device;
    private final byte[] hardwareNumber;
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final InputStream appSide;
    private volatile byte[] uid;
    private volatile BleCardReader.Card card;
    private volatile ShadowNfcB.Card idCard;
    private volatile boolean scanning;

    /** A bonded reader with [address], [name] and its 6-byte [hardwareNumber]. */
    public SppCardReader(String address, String name, byte[] hardwareNumber) throws IOException {
        this.hardwareNumber = hardwareNumber;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        // Robolectric hands every RFCOMM connection the same socket: the reader holds its far end.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket far = Shadow.extract(socket);
        fromApp = far.getOutputStreamSink();
        toApp = far.getInputStreamFeeder();
        appSide = socket.getInputStream();
        Thread t = new Thread(this::serve, "spp-reader");
        t.setDaemon(true);
        t.start();
    }

    /** Lays a card with [uid] on the reader, its APDUs answered by [apdus] (null: a memory card); null takes it away. */
    public synchronized void lay(byte[] uid, BleCardReader.Card apdus) throws IOException {
        this.uid = uid;
        this.card = apdus;
        idCard = null;
        if (scanning) push();
    }

    /** Lays a second-generation ID card on the reader. */
    public synchronized void layIdCard(ShadowNfcB.Card id) throws IOException {
        uid = null;
        card = null;
        idCard = id;
        if (scanning) push();
    }

    private void serve() {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        try {
            while (true) {
                int n = fromApp.available();
                if (n <= 0) {
                    Thread.sleep(2);
                    continue;
                }
                byte[] chunk = new byte[n];
                in.write(chunk, 0, fromApp.read(chunk));
                byte[] buf = in.toByteArray();
                if (buf.length < 8) continue;
                int len = ((buf[5] & 0xFF) << 8) | (buf[6] & 0xFF);
                if (buf.length < 7 + len) continue;
                in.reset();
                in.write(buf, 7 + len, buf.length - 7 - len);
                if (!Arrays.equals(Arrays.copyOf(buf, 5), HEADER) || xor(buf, 5, 7 + len - 1) != buf[7 + len - 1]) continue;
                answer(Arrays.copyOfRange(buf, 7, 7 + len - 1));
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    private synchronized void answer(byte[] body) throws IOException {
        int cmd = body.length == 0 ? -1 : body[0] & 0xFF;
        if (cmd == -1) {
            send(DONE, Arrays.copyOf(hardwareNumber, 16));
        } else if (cmd == 0x0F) {
            send(DONE, new byte[0]);
        } else if (cmd == 0x01 && body.length == 2) {
            scanning = body[1] == 1;
            send(DONE, new byte[0]);
            if (scanning) push();
        } else if (cmd == 0x0C) {
            byte[] id = idCard == null ? null : toIdCard(new byte[] {0, 0x36, 0, 0, 8});
            if (id == null) send(FAILED, new byte[0]);
            else send(DONE, cat(new byte[] {0x0C, 0}, Arrays.copyOf(id, 8)));
        } else if (cmd == 0x0D) {
            if (uid == null) send(FAILED, new byte[0]);
            else send(DONE, cat(new byte[] {0x0D, 0, 0, (byte) uid.length}, uid));
        } else if (cmd == 0x06 && idCard != null && body.length == 1) {
            byte[] dn = readFile(0x02, 32);
            send(dn == null ? FAILED : DONE, dn == null ? new byte[0] : cat(new byte[] {0x06, 0}, dn));
        } else if ((cmd == 0x07 || cmd == 0x08) && idCard != null && body.length == 9) {
            // The reader authenticates with the card: 07 internal (the card's answer, then its challenge), 08 external.
            byte[] auth = toIdCard(cat(new byte[] {0, (byte) (cmd == 0x07 ? 0x88 : 0x82), 0, 0x52, 0x0A, (byte) 0xF0, 0},
                    Arrays.copyOfRange(body, 1, 9)));
            byte[] challenge = cmd == 0x07 && auth != null && ok(auth) ? toIdCard(new byte[] {0, (byte) 0x84, 0, 0, 8}) : null;
            if (auth == null || !ok(auth) || (cmd == 0x07 && (challenge == null || !ok(challenge)))) send(FAILED, new byte[0]);
            else if (cmd == 0x08) send(DONE, new byte[] {0x08, 0});
            else send(DONE, cat(new byte[] {0x07, 0}, cat(Arrays.copyOf(auth, 8), Arrays.copyOf(challenge, 8))));
        } else if (cmd == 0x0B && idCard != null && body.length == 4) {
            byte[] file = readFile(body[1] & 0xFF, ((body[2] & 0xFF) << 8) | (body[3] & 0xFF));
            send(file == null ? FAILED : DONE, file == null ? new byte[0] : file);
        } else if (idCard != null) {
            byte[] response = toIdCard(body);
            if (response == null) send(FAILED, new byte[0]);
            else send(DONE, cat(new byte[] {(byte) response.length, (byte) response.length}, response));
        } else if (card == null) {
            send(FAILED, new byte[0]);
        } else {
            byte[] response = card.transceive(body);
            send(DONE, cat(new byte[] {(byte) response.length, (byte) response.length}, response));
        }
    }

    /** The card in the field, as auto scan reports it: kind (00 IC card, 10 ID card), UID length, UID. */
    private void push() throws IOException {
        byte[] id = idCard == null ? null : toIdCard(new byte[] {0, 0x36, 0, 0, 8});
        if (id == null && uid == null) return;
        scanning = false;
        if (id != null) send(new byte[] {1, 1, (byte) 0x90}, cat(new byte[] {0x10, 8}, Arrays.copyOf(id, 8)));
        else send(new byte[] {1, 1, (byte) 0x90}, cat(new byte[] {0, (byte) uid.length}, uid));
    }

    /** The ID card's answer (status word included, its frame's closing byte left off), or null. */
    private byte[] toIdCard(byte[] apdu) {
        try {
            byte[] answer = idCard.transceive(apdu);
            return answer == null || answer.length < 3 ? null : Arrays.copyOf(answer, answer.length - 1);
        } catch (IOException e) {
            return null;
        }
    }

    /** File 60xx of the ID card: selected, then read 128 bytes at a time. */
    private byte[] readFile(int file, int length) {
        byte[] selected = toIdCard(new byte[] {0, (byte) 0xA4, 0, 0, 2, 0x60, (byte) file});
        if (selected == null || !ok(selected)) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < length) {
            int n = Math.min(0x80, length - out.size());
            byte[] part = toIdCard(new byte[] {(byte) 0x80, (byte) 0xB0, (byte) (out.size() >> 8), (byte) out.size(), (byte) n});
            if (part == null || !ok(part)) return null;
            out.write(part, 0, part.length - 2);
        }
        return out.toByteArray();
    }

    private static boolean ok(byte[] answer) {
        return answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0;
    }

    private void send(byte[] status, byte[] data) throws IOException {
        int len = status.length + data.length + 1;
        byte[] frame = cat(cat(HEADER, new byte[] {(byte) (len >> 8), (byte) len}), cat(status, data));
        frame = cat(frame, new byte[] {xor(frame, 5, frame.length)});
        // In packets, as the link carries them, each once the app's side of the socket has room for it.
        for (int at = 0; at < frame.length; at += 256) {
            try {
                while (appSide.available() > 512) Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            toApp.write(frame, at, Math.min(256, frame.length - at));
            toApp.flush();
        }
    }

    private static byte xor(byte[] b, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) x ^= b[i];
        return (byte) x;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
