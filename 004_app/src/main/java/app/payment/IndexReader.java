package app.payment;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads the names section at the end of index.dat: an int count, then that many names, the
 * group headings of the catalogue.
 */
public final class IndexReader {
    private static final IndexReader instance = new IndexReader();
    public final Vector names = new Vector();

    public static IndexReader getInstance() {
        return instance;
    }

    public void readNames(LoadCallback callback, DataInputStream in) throws IOException {
        names.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            names.addElement(in.readUTF());
        }
        if (callback != null) {
            callback.setProgress(count);
        }
    }
}
