/*
 * Sends and receives Messages on a stream pair with a two-marker recovery handshake. readMessage
 * throws ProtectiveDrainNowInstruction when the peer sends the first marker.
 * finishWithProtectiveDrain sends both markers, then discards incoming messages until the peer's
 * second marker, leaving reads positioned after it.
 */
package utils.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtectiveDrain {

    private int DRAIN_1 = -308150289;
    private int DRAIN_2 = -308084753;
    InputStream in;
    OutputStream out;

    public ProtectiveDrain(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /**
     * Lets both sides use marker types other than the defaults.
     */
    public ProtectiveDrain(InputStream in, OutputStream out, int MSGTYPE_1, int MSGTYPE_2) {
        this.in = in;
        this.out = out;
        this.DRAIN_1 = MSGTYPE_1;
        this.DRAIN_2 = MSGTYPE_2;
    }

    public void writeMessage(Message m) throws IOException {
        MessageUtils.writeMessage(out, m);
    }

    public Message readMessage() throws IOException, ProtectiveDrainNowInstruction {
        Message m = MessageUtils.readMessage(in);
        if (m.getType() == DRAIN_1) {
            throw new ProtectiveDrainNowInstruction("Remote side has failed, entering recovery protocol");
        }
        return m;
    }

    public void finishWithProtectiveDrain() throws IOException {
        MessageUtils.writeMessage(out, new Message(DRAIN_1));
        MessageUtils.writeMessage(out, new Message(DRAIN_2));
        // Blocks until the second marker arrives; an IOException from the read ends the wait.
        while (true) {
            Message m = MessageUtils.readMessage(in);
            if (m.getType() == DRAIN_2) {
                return;
            }
        }
    }
}
