/*
 * Stores typed values under string keys by encoding each one into its own Message in a MessageMap.
 * Every setter builds a fresh Message from the value, and every getter decodes the stored Message;
 * all access is serialized on map_LOCK. The whole map converts to a Message, to compressed bytes
 * (the Message bytes run through BestCaseCompressor), or to WebBase64 text of those bytes. Each
 * form has a matching static factory that rebuilds a TypedMap.
 */
package utils.message;

import java.util.ArrayList;
import java.util.Properties;

import utils.progtools.BestCaseCompressor;
import utils.string.WebBase64;

public class TypedMap {

    Object map_LOCK = new Object();
    MessageMap map = new MessageMap();

    public String toBase64() {
        return WebBase64.byteArrayToBase64(toCompressedBytes());
    }

    public static TypedMap fromBase64(String s) {
        return fromCompressedBytes(WebBase64.base64ToByteArray(s));
    }

    public Message toMessage() {
        return map.toMessage();
    }

    /**
     * Replaces the new instance's empty map with the one decoded from m.
     */
    public static TypedMap fromMessage(Message m) {
        TypedMap map = new TypedMap();
        map.map = MessageMap.fromMessage(m);

        return map;
    }

    /**
     * The compressed bytes are carried as a single byte-array field, which fromCompressedMessage
     * reads back.
     */
    public Message toCompressedMessage() {
        Message m = new Message();
        m.append(toCompressedBytes());
        return m;
    }

    public static TypedMap fromCompressedMessage(Message m) {
        return fromCompressedBytes(m.getNextByteArray());
    }

    public byte[] toCompressedBytes() {
        // Round trip: toMessage, then Message bytes, then compression; fromCompressedBytes undoes
        // these steps in reverse order.
        byte[] dat = MessageUtils.messageToBytes(toMessage());
        dat = BestCaseCompressor.compress(dat);
        return dat;
    }

    public static TypedMap fromCompressedBytes(byte[] dat) {
        dat = BestCaseCompressor.decompress(dat);
        return fromMessage(MessageUtils.bytesToMessage(dat));
    }

    /** Sets a TypedMap keyed by <i>key</i>. */
    public void setTypedMap(String key, TypedMap v) {
        synchronized (map_LOCK) {
            Message m = v.map.toMessage();
            map.put(key, m);
        }
    }

    /**
     * Returns a new TypedMap built from the stored message, not the instance given to setTypedMap.
     */
    public TypedMap getTypedMap(String key) {
        synchronized (map_LOCK) {
            Message m = map.get(key);
            TypedMap map = new TypedMap();
            map.map = MessageMap.fromMessage(m);
            return map;
        }
    }

    public void setProperties(String key, Properties p) {
        synchronized (map_LOCK) {
            Message m = new Message();
            // Keys are copied to an array first, and each must be a String or the cast throws
            // ClassCastException. Entries are stored as alternating key and value fields, for
            // example {a=1, b=2} becomes a, 1, b, 2 in key iteration order.
            for (Object keyobj : p.keySet().toArray()) {
                String skey = (String) keyobj;
                String val = p.getProperty(skey);
                m.append(skey);
                m.append(val);
            }
            map.put(key, m);
        }
    }

    public Properties getProperties(String key) {
        synchronized (map_LOCK) {
            Message m = map.get(key);
            Properties p = new Properties();
            // Reads fields two at a time as key then value, matching the layout written by
            // setProperties.
            while (m.hasNext()) {
                String key_p = m.getNextString();
                String val = m.getNextString();
                p.setProperty(key_p, val);
            }
            return p;
        }
    }

    public void setStringArray(String key, String[] n) {
        synchronized (map_LOCK) {
            Message m = new Message();
            for (String s : n) {
                m.append(s);
            }
            map.put(key, m);
        }
    }

    public String[] getStringArray(String key) {
        synchronized (map_LOCK) {
            Message m = map.get(key);
            // Reads every field by index as a string rather than through the cursor, so a stored
            // empty array yields a zero-length result.
            String[] tmp = new String[m.length()];
            for (int i = 0; i < tmp.length; i++) {
                tmp[i] = m.getAsString(i);
            }
            return tmp;
        }
    }

    public void setStringList(String key, ArrayList<String> n) {
        synchronized (map_LOCK) {
            Message m = new Message();
            for (String s : n) {
                m.append(s);
            }
            map.put(key, m);
        }
    }

    /**
     * Uses the same indexed reading as getStringArray, collected into a list.
     */
    public ArrayList<String> getStringList(String key) {
        synchronized (map_LOCK) {
            Message m = map.get(key);
            ArrayList<String> tmp = new ArrayList<String>();
            for (int i = 0; i < m.length(); i++) {
                tmp.add(m.getAsString(i));
            }
            return tmp;
        }
    }

    /**
     * Each scalar setter stores a one-field Message, which the matching getter reads back with its
     * typed getNext call.
     */
    public void setInt(String key, int n) {
        synchronized (map_LOCK) {
            Message m = new Message();
            m.append(n);
            map.put(key, m);
        }
    }

    public int getInt(String key) {
        synchronized (map_LOCK) {
            Message m = map.get(key);
            return m.getNextInt();
        }
    }

    public void setString(String key, String n) {
        synchronized (map_LOCK) {
            Message m = new Message();
            m.append(n);
            map.put(key, m);
        }
    }

    public String getString(String key) {
        synchronized (map_LOCK) {
            Message m = map.get(key);
            return m.getNextString();
        }
    }

    public void setBytes(String key, byte[] n) {
        synchronized (map_LOCK) {
            Message m = new Message();
            m.append(n);
            map.put(key, m);
        }
    }

    public byte[] getBytes(String key) {
        synchronized (map_LOCK) {
            Message m = map.get(key);
            return m.getNextByteArray();
        }
    }

    /**
     * Stores m directly as the value, with no wrapping field, unlike the typed setters.
     */
    public void setMessage(String key, Message m) {
        synchronized (map_LOCK) {
            map.put(key, m);
        }
    }

    public Message getMessage(String key) {
        synchronized (map_LOCK) {
            return map.get(key);
        }
    }

    public void setLong(String key, long n) {
        synchronized (map_LOCK) {
            Message m = new Message();
            m.append(n);
            map.put(key, m);
        }
    }

    public long getLong(String key) {
        synchronized (map_LOCK) {
            Message m = map.get(key);
            return m.getNextLong();
        }
    }

    public void setDouble(String key, double n) {
        synchronized (map_LOCK) {
            Message m = new Message();
            m.append(n);
            map.put(key, m);
        }
    }

    public double getDouble(String key) {
        synchronized (map_LOCK) {
            Message m = map.get(key);
            return m.getNextDouble();
        }
    }
}
