/*
 * Stands in for the serial cable between an Android board and a card reader: a pseudo-terminal pair made by
 * python3's pty module. The SDK opens the slave side by its path (read-write for this user, raw); the reader
 * emulator talks through the master side, relayed over the python process's stdin and stdout.
 */
package stub.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PtyLink implements AutoCloseable {
    private static final String RELAY = String.join("\n",
            "import os, pty, select, tty",
            "m, s = pty.openpty(); tty.setraw(s)",
            "print(os.ttyname(s), flush=True)",
            "while True:",
            "    r = select.select([m, 0], [], [])[0]",
            "    if m in r: os.write(1, os.read(m, 4096))",
            "    if 0 in r:",
            "        d = os.read(0, 4096)",
            "        if not d: break",
            "        os.write(m, d)");

    private final Process process;
    /** The slave path the SDK opens. */
    public final String path;
    /** What the SDK writes to the port. */
    public final InputStream in;
    /** What the SDK reads from the port. */
    public final OutputStream out;

    public PtyLink() throws IOException {
        process = new ProcessBuilder("python3", "-c", RELAY).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        in = process.getInputStream();
        out = process.getOutputStream();
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("python3 pty relay did not start");
            line.append((char) c);
        }
        path = line.toString();
    }

    /** Sends bytes to the SDK's side. */
    public synchronized void send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
