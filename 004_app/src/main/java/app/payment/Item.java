package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** One record of a record store. */
public interface Item {
    void read(DataInputStream in) throws IOException;

    void write(DataOutputStream out) throws IOException;
}
