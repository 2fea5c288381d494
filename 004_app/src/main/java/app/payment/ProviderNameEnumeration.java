package app.payment;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import common.CountingInputStream;
import app.util.XmlUtil;

/**
 * Enumerates loaded and resource providers' names.
 */
final class ProviderNameEnumeration implements Enumeration {
    /**
     * Reads prv.dat forward in step with the shared list; close() must be called to release it.
     */
    private CountingInputStream stream = null;
    private DataInputStream dataStream = null;
    private int index = 0;

    public ProviderNameEnumeration() {
        stream = new CountingInputStream(getClass().getResourceAsStream("/prv.dat"));
        dataStream = new DataInputStream(stream);
    }

    public final void close() {
        XmlUtil.close(stream);
        Runtime.getRuntime().gc();
    }

    public final boolean hasMoreElements() {
        return ProviderList.getInstance().size() > index;
    }

    public final int getLastIndex() {
        return index - 1;
    }

    public final Object nextElement() {
        Runtime.getRuntime().gc();

        final Object obj = ProviderList.getInstance().elementAt(index++);

        if (obj instanceof Provider)
            return ((Provider) obj).title;
        else if (obj instanceof ProviderIndexEntry) {
            try {
                // The int consumed here is the file header on the first record and part of the
                // previous record afterwards. The skip lands on the offset either way, as long as
                // offsets ascend.
                dataStream.readInt();
                dataStream.skip(((ProviderIndexEntry)obj).offset - stream.getPosition());
                // Only the title is read, and null means the record couldn't be read.
                return dataStream.readUTF();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }
}
