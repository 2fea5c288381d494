package utils.message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The byte form of a Message: an int length of what follows, then the message body. A body is the
 * int type, the int element count and each element as its one-byte type code (Message.TYPE_*)
 * and value: ints, longs and doubles big-endian, booleans and bytes as one byte, strings as int
 * length and UTF-8 bytes, arrays as int length and items, a nested message as its body. A null
 * string, array or message has code TYPE_NULL.
 */
public class MessageUtils {

    public static byte[] messageToBytes(Message m) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream(64 + roughSize(m));
            DataOutputStream dout = new DataOutputStream(body);
            dout.writeInt(0);
            writeBody(dout, m);
            dout.flush();
            byte[] dat = body.toByteArray();
            int len = dat.length - 4;
            dat[0] = (byte) (len >>> 24);
            dat[1] = (byte) (len >>> 16);
            dat[2] = (byte) (len >>> 8);
            dat[3] = (byte) len;
            return dat;
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
    }

    public static Message bytesToMessage(byte[] dat) {
        try {
            DataInputStream din = new DataInputStream(new java.io.ByteArrayInputStream(dat));
            din.readInt();
            return readBody(din);
        } catch (IOException x) {
            throw new IllegalArgumentException("Not a message", x);
        }
    }

    /** Reads exactly one message, and nothing after it, from the stream. */
    public static Message readMessage(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        int len = din.readInt();
        if (len < 8) {
            throw new IOException("Bad message length " + len);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 65536));
        byte[] chunk = new byte[Math.min(len, 65536)];
        for (int left = len; left > 0; ) {
            int n = Math.min(left, chunk.length);
            din.readFully(chunk, 0, n);
            buf.write(chunk, 0, n);
            left -= n;
        }
        byte[] body = buf.toByteArray();
        return readBody(new DataInputStream(new java.io.ByteArrayInputStream(body)));
    }

    public static void writeMessage(OutputStream out, Message m) throws IOException {
        writeMessageNoFlush(out, m);
        out.flush();
    }

    public static void writeMessageNoFlush(OutputStream out, Message m) throws IOException {
        out.write(messageToBytes(m));
    }

    /** An estimate of the message's size in bytes, without encoding it. */
    public static int roughSize(Message m) {
        int size = 8;
        for (Object o : m.elements) {
            size += 1;
            if (o instanceof Message) {
                size += roughSize((Message) o);
            } else if (o instanceof String) {
                size += 4 + ((String) o).length();
            } else if (o instanceof byte[]) {
                size += 4 + ((byte[]) o).length;
            } else if (o instanceof Message.ByteRef) {
                size += 4 + ((Message.ByteRef) o).len;
            } else if (o instanceof int[]) {
                size += 4 + 4 * ((int[]) o).length;
            } else if (o instanceof String[]) {
                size += 4;
                for (String s : (String[]) o) {
                    size += 4 + (s == null ? 0 : s.length());
                }
            } else {
                size += 8;
            }
        }
        return size;
    }

    private static void writeBody(DataOutputStream out, Message m) throws IOException {
        out.writeInt(m.type);
        out.writeInt(m.elements.size());
        for (Object o : m.elements) {
            int code = Message.typeOf(o);
            out.writeByte(code);
            switch (code) {
            case Message.TYPE_INT:
                out.writeInt((Integer) o);
                break;
            case Message.TYPE_LONG:
                out.writeLong((Long) o);
                break;
            case Message.TYPE_STRING:
                writeString(out, (String) o);
                break;
            case Message.TYPE_MESSAGE:
                writeBody(out, (Message) o);
                break;
            case Message.TYPE_BYTES:
                if (o instanceof Message.ByteRef) {
                    Message.ByteRef r = (Message.ByteRef) o;
                    out.writeInt(r.len);
                    out.write(r.buf, r.off, r.len);
                } else {
                    out.writeInt(((byte[]) o).length);
                    out.write((byte[]) o);
                }
                break;
            case Message.TYPE_BOOLEAN:
                out.writeBoolean((Boolean) o);
                break;
            case Message.TYPE_BYTE:
                out.writeByte((Byte) o);
                break;
            case Message.TYPE_DOUBLE:
                out.writeDouble((Double) o);
                break;
            case Message.TYPE_STRING_ARRAY:
                String[] ss = (String[]) o;
                out.writeInt(ss.length);
                for (String s : ss) {
                    out.writeBoolean(s != null);
                    if (s != null) {
                        writeString(out, s);
                    }
                }
                break;
            case Message.TYPE_INT_ARRAY:
                int[] is = (int[]) o;
                out.writeInt(is.length);
                for (int i : is) {
                    out.writeInt(i);
                }
                break;
            default:
                break;
            }
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > in.available()) {
            throw new IOException("Bad element length " + len);
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    private static Message readBody(DataInputStream in) throws IOException {
        int type = in.readInt();
        int count = in.readInt();
        if (count < 0 || count > in.available()) {
            throw new IOException("Bad element count " + count);
        }
        ArrayList<Object> elements = new ArrayList<Object>(count);
        for (int k = 0; k < count; k++) {
            int code = in.readByte();
            switch (code) {
            case Message.TYPE_NULL:
                elements.add(null);
                break;
            case Message.TYPE_INT:
                elements.add(in.readInt());
                break;
            case Message.TYPE_LONG:
                elements.add(in.readLong());
                break;
            case Message.TYPE_STRING:
                elements.add(readString(in));
                break;
            case Message.TYPE_MESSAGE:
                elements.add(readBody(in));
                break;
            case Message.TYPE_BYTES:
                elements.add(readBytes(in));
                break;
            case Message.TYPE_BOOLEAN:
                elements.add(in.readBoolean());
                break;
            case Message.TYPE_BYTE:
                elements.add(in.readByte());
                break;
            case Message.TYPE_DOUBLE:
                elements.add(in.readDouble());
                break;
            case Message.TYPE_STRING_ARRAY:
                int sn = in.readInt();
                if (sn < 0 || sn > in.available()) {
                    throw new IOException("Bad string array length " + sn);
                }
                String[] ss = new String[sn];
                for (int i = 0; i < ss.length; i++) {
                    ss[i] = in.readBoolean() ? readString(in) : null;
                }
                elements.add(ss);
                break;
            case Message.TYPE_INT_ARRAY:
                int n = in.readInt();
                if (n < 0 || n > in.available() / 4) {
                    throw new IOException("Bad int array length " + n);
                }
                int[] is = new int[n];
                for (int i = 0; i < n; i++) {
                    is[i] = in.readInt();
                }
                elements.add(is);
                break;
            default:
                throw new IOException("Unknown element type " + code);
            }
        }
        return new Message(type, elements);
    }
}
