/*
 * Persists the items of a Storable in MIDP record stores and reads them back. Each store starts
 * with a 2-byte header record that is checked on load, and items follow as length-prefixed entries
 * batched into records. save deletes every store whose name starts with the source's record name,
 * then rewrites them, spilling into numbered overflow stores when one is full; load reads every
 * such store into the source. Both end by setting the source's dirty flag to whether the pass
 * failed.
 */
package app.payment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.util.XmlUtil;

public final class RecordStoreManager {
    /**
     * The second header byte; verifyStore rejects stores whose header holds a different value, so
     * such stores are skipped on load and the source is marked dirty.
     */
    public byte formatVersion = 0;

    private Storable dataSource;

    public RecordStoreManager(Storable dataSource) {
        this.dataSource = dataSource;
    }

    public final synchronized void load() {
        readAll();
    }

    public final synchronized void save() {
        writeAll();
    }

    /**
     * Matches by prefix, so the overflow stores name2, name3 and so on are found along with the
     * base store. Returns null, not an empty vector, when nothing matches.
     */
    private synchronized Vector findStores(String prefix) {
        String[] storeList = RecordStore.listRecordStores();
        if (storeList == null) {
            return null;
        }
        Vector v = new Vector(storeList.length);
        for (int i = 0; i < storeList.length; ++i) {
            if (!storeList[i].startsWith(prefix)) {
                continue;
            }
            v.addElement(storeList[i]);
        }
        return v.size() == 0 ? null : v;
    }

    private synchronized void writeAll() {
        Vector stores = findStores(this.dataSource.getRecordName());
        // Удаляем
        if (stores != null) {
            Enumeration enumeration = stores.elements();
            while (enumeration.hasMoreElements()) {
                String store = (String)enumeration.nextElement();
                deleteStore(store);
            }
        }
        Enumeration enumeration = this.dataSource.enumerateItems();

        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            rs = RecordStore.openRecordStore(this.dataSource.getRecordName(), true);
        } catch (RecordStoreException e) {
            // If the base store cannot be opened, the method returns without calling setDirty, so
            // the flag keeps its old value.
            closeStore(null);
            return;
        }
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        boolean atNewStore = false;
        boolean writeFailed = false;
        try {

            // -63 is the byte 0xc1 that verifyStore checks. The header is added first, so it gets
            // record id 1, which is the record verifyStore reads.
            byte[] data = new byte[]{-63, formatVersion}; // magic header, 2 bytes
            rs.addRecord(data, 0, data.length);
            int n = -1;
            while (enumeration.hasMoreElements()) {
                // Trace: n runs from 0 to 19 for the first twenty items. At 20 the chunk is
                // flushed, n is reset to 0, and the loop continues without taking an item; the
                // next item makes n 1, so later chunks hold 19 items each.
                if (++n == 20) {
                    n = 0;
                    rs = writeChunk(rs, baos);
                    atNewStore = true;
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    continue;

                }
                Item item = (Item)enumeration.nextElement();
                atNewStore = false;
                writeEntry(dos, item);
            }
            // A flush only happens while items remain, and the next pass takes one, so the last
            // chunk is written here; with no items at all, this adds an empty record after the
            // header.
            if (atNewStore == false) {
                rs = writeChunk(rs, baos);
            }
        } catch (Exception e) {
            writeFailed = true;
        } finally {
            try {
                baos.close();
                dos.close();
            } catch (IOException e) {
            }
            closeStore(rs);
        }
        // Stays dirty when writing failed, so the next save rewrites the stores.
        this.dataSource.setDirty(writeFailed);
    }

    /**
     * Writes the item's size as an int, then its bytes, which is the layout readEntry parses;
     * serializing into a separate buffer first is what gives the size.
     */
    private void writeEntry(DataOutputStream dos, Item nextObject) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(baos);
        nextObject.write(b);
        dos.writeInt(baos.size());
        dos.write(baos.toByteArray());
    }

    /**
     * When a store is full, the chunk is retried in store name+2, name+3 and so on. After suffix
     * 10 it is dropped and RecordStoreFullException is thrown. Returns the store now written to,
     * where the next chunk goes.
     */
    private RecordStore writeChunk(RecordStore rs, ByteArrayOutputStream baos) throws RecordStoreException {
        byte[] data = baos.toByteArray();
        int suffix = 1;
        boolean failed = true;
        // When a store is full, suffix goes to 2, and name2 is opened, given a header if new, and
        // tried next. Failures from openRecordStore are not caught and leave this method. The
        // caller's store is closed here, so the caller must go on with the returned one.
        while (failed) {
            try {
                rs.addRecord(data, 0, data.length);
                failed = false;
            } catch (RecordStoreFullException e) {
                closeStore(rs);
                suffix++;
                rs = RecordStore.openRecordStore(this.dataSource.getRecordName() + suffix, true);
                if (rs.getNumRecords() == 0) {
                    byte[] header = new byte[]{-63, formatVersion}; // magic header, 2 bytes
                    rs.addRecord(header, 0, header.length);
                }
                failed = true;
            }
            if (suffix > 10) {
                break;
            }
        }
        if (failed) {
            closeStore(rs);
            throw new RecordStoreFullException();
        }
        return rs;
    }

    private synchronized void readAll() {
        Vector stores = findStores(this.dataSource.getRecordName());
        if (stores == null) {
            return;
        }
        boolean failed = false;
        RecordStore[] rs = new RecordStore[stores.size()];
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordEnumeration recordEnumeration = null;
        try {
            for (int suffix = 0; suffix < rs.length; suffix++) {
                rs[suffix] = RecordStore.openRecordStore((String)stores.elementAt(suffix), false);
                if (verifyStore(rs[suffix]) == false) {
                    failed = true;
                    continue;
                }
                // The enumeration also yields the 2-byte header record; readInt needs four bytes
                // and hits end of data there, so readEntry returns false and no item comes from
                // it.
                recordEnumeration = rs[suffix].enumerateRecords(null, null, false);
                while (recordEnumeration.hasNextElement()) {
                    byte[] data = recordEnumeration.nextRecord();
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    int n = 0;
                    // Reads entries until readEntry returns false, at most 61 per record: after
                    // the 60th read n is 60, which still passes, and the 61st read makes n 61,
                    // which ends the loop.
                    while (readEntry(dis) && ++n <= 60) {
                    }
                    XmlUtil.close(bais);
                    XmlUtil.close(dis);
                }
            }
        } catch (Throwable e) {
            // Any error, including a truncated entry, stops reading all remaining stores; items
            // added so far stay in the source.
            failed = true;
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
            XmlUtil.close(bais);
            XmlUtil.close(dis);
            closeStores(rs);
        }
        this.dataSource.setDirty(failed);
    }

    /**
     * Returns false at the clean end of a record, when no length int remains. It also returns
     * false when creating, reading or adding an item throws, which drops the rest of that record.
     * A record that ends inside an entry throws EOFException from readFully to the caller.
     */
    private boolean readEntry(DataInputStream dis) throws IOException {
        int length;
        try {
            length = dis.readInt();
        } catch (EOFException e) {
            return false;
        }
        byte[] data = new byte[length];
        dis.readFully(data, 0, length);
        ByteArrayInputStream bais = null;
        boolean success = false;
        try {
            bais = new ByteArrayInputStream(data);
            Item object = this.dataSource.newItem();
            object.read(new DataInputStream(bais));
            this.dataSource.addItem(object);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            XmlUtil.close(bais);
        }
        return success;
    }

    private boolean verifyStore(RecordStore rs) {
        try {
            // MIDP record ids start at 1, so this is the first record written to the store; a
            // missing record or a short array lands in the catch.
            byte[] magic = rs.getRecord(1);
            if (magic[0] != (byte)0xc1 || magic[1] != formatVersion) { // magic header, 2 bytes
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    //-------------------------------------------------------------------------
    // Вспомогательные методы
    //-------------------------------------------------------------------------

    /** Deletes the stores of this source, overflow stores included. */
    public final synchronized void clear() {
        Vector stores = findStores(this.dataSource.getRecordName());
        for (int i = 0; stores != null && i < stores.size(); i++) {
            deleteStore((String) stores.elementAt(i));
        }
    }

    /**
     * Deletes every record store of the suite, not only those of one source.
     */
    public static void clearAll() {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) {
            return;
        }
        for (int i = 0; i < stores.length; i++) {
            deleteStore(stores[i]);
        }
    }

    private static void deleteStore(String recordName) {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            try {
                // deleteRecordStore fails while the store is open; opening it and then calling
                // closeStore closes it repeatedly until closing fails, after which the delete is
                // retried.
                closeStore(RecordStore.openRecordStore(recordName, false));
                RecordStore.deleteRecordStore(recordName);
            } catch (RecordStoreException ex) {
            }
        }
    }

    // A store opened several times needs as many closes; repeat until closing fails.
    private static void closeStore(RecordStore rs) {
        if (rs == null) {
            return;
        }
        boolean failed = false;
        int i = 0;
        while (failed == false && i < 50) {
            try {
                rs.closeRecordStore();
                i++;
            } catch (RecordStoreException e) {
                failed = true;
            }
        }
    }

    private static void closeStores(RecordStore rs[]) {
        if (rs == null) return;
        for (int i = 0; i < rs.length; i++) {
            closeStore(rs[i]);
        }
    }
}
