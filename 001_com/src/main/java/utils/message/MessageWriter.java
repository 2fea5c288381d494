package utils.message;

import java.io.IOException;
import java.io.OutputStream;

/** Writes whole Messages (or their bytes from MessageUtils.messageToBytes) to a stream, flushing each. */
public class MessageWriter {

    final OutputStream out;

    public MessageWriter(OutputStream out) {
        this.out = out;
    }

    public synchronized void write(Message m) throws IOException {
        MessageUtils.writeMessage(out, m);
    }

    public synchronized void write(byte[] messageBytes) throws IOException {
        out.write(messageBytes);
        out.flush();
    }
}
