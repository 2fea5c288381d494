package utils.message;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A typed message: an int type followed by an ordered list of elements (int, long, String, nested
 * Message, byte[], boolean, byte, double, String[], int[]). Elements are read back either by index
 * (get, getAs*) or in order through a read index (getNext*); peek and pop work on the last element.
 * MessageUtils gives the byte form.
 */
public class Message {

    /** When set, each message keeps the stack that created it, shown by toString and toPretty. */
    public static boolean INCLUDE_CREATION_STACKS = false;

    /** Element type codes, as getNextType reports them and the byte form writes them. */
    public static final int TYPE_NULL = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_LONG = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_MESSAGE = 4;
    public static final int TYPE_BYTES = 5;
    public static final int TYPE_BOOLEAN = 6;
    public static final int TYPE_BYTE = 7;
    public static final int TYPE_DOUBLE = 8;
    public static final int TYPE_STRING_ARRAY = 9;
    public static final int TYPE_INT_ARRAY = 10;

    /** A byte range appended by reference; written as a byte[] element. */
    static final class ByteRef {
        final byte[] buf;
        final int off;
        final int len;

        ByteRef(byte[] buf, int off, int len) {
            this.buf = buf;
            this.off = off;
            this.len = len;
        }
    }

    int type;
    final ArrayList<Object> elements;
    int index = 0;
    String creationStack;

    public Message() {
        this(0);
    }

    public Message(int type) {
        this(type, new ArrayList<Object>());
    }

    Message(int type, ArrayList<Object> elements) {
        this.type = type;
        this.elements = elements;
        if (INCLUDE_CREATION_STACKS) {
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                sb.append("\n\tat ").append(e);
            }
            creationStack = sb.toString();
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void append(int n) {
        elements.add(Integer.valueOf(n));
    }

    public void append(Integer n) {
        elements.add(n);
    }

    public void append(long n) {
        elements.add(Long.valueOf(n));
    }

    public void append(Long n) {
        elements.add(n);
    }

    public void append(boolean b) {
        elements.add(Boolean.valueOf(b));
    }

    public void append(byte b) {
        elements.add(Byte.valueOf(b));
    }

    public void append(double d) {
        elements.add(Double.valueOf(d));
    }

    public void append(String s) {
        elements.add(s);
    }

    public void append(String[] s) {
        elements.add(s);
    }

    public void append(byte[] dat) {
        elements.add(dat);
    }

    public void append(byte[] dat, int off, int len) {
        elements.add(Arrays.copyOfRange(dat, off, off + len));
    }

    public void append(int[] dat) {
        elements.add(dat);
    }

    public void append(int[] dat, int off, int len) {
        elements.add(Arrays.copyOfRange(dat, off, off + len));
    }

    public void append(Message m) {
        elements.add(m);
    }

    /** Appends every element of m, in order, after this message's own. */
    public void appendAll(Message m) {
        elements.addAll(m.elements);
    }

    /**
     * Appends the byte range without copying it: the buffer must not change until the message has
     * been written. Meant for sending only; get and getNext* on it hand back a copy.
     */
    public void appendRef_WARNING_NO_GETS(byte[] dat, int off, int len) {
        elements.add(new ByteRef(dat, off, len));
    }

    public void set(int i, int n) {
        elements.set(i, Integer.valueOf(n));
    }

    public void set(int i, byte[] dat) {
        elements.set(i, dat);
    }

    public Object get(int i) {
        Object o = elements.get(i);
        if (o instanceof ByteRef) {
            ByteRef r = (ByteRef) o;
            return Arrays.copyOfRange(r.buf, r.off, r.off + r.len);
        }
        return o;
    }

    public int length() {
        return elements.size();
    }

    public boolean hasNext() {
        return index < elements.size();
    }

    public void resetIndex() {
        index = 0;
    }

    /** The type code of the element the next getNext* call will return. */
    public int getNextType() {
        return typeOf(elements.get(index));
    }

    /** The type code of the element at index i. */
    public int getType(int i) {
        return typeOf(elements.get(i));
    }

    /** The last element, left in place. */
    public Object peek() {
        return get(elements.size() - 1);
    }

    /** Removes and returns the last element. */
    public Object pop() {
        Object o = get(elements.size() - 1);
        elements.remove(elements.size() - 1);
        return o;
    }

    /** A new message of the same type holding the same element objects. */
    public Message cloneShallow() {
        return new Message(type, new ArrayList<Object>(elements));
    }

    public int getAsInt(int i) {
        return ((Integer) get(i)).intValue();
    }

    public long getAsLong(int i) {
        return ((Long) get(i)).longValue();
    }

    public boolean getAsBoolean(int i) {
        return ((Boolean) get(i)).booleanValue();
    }

    public byte getAsByte(int i) {
        return ((Byte) get(i)).byteValue();
    }

    public double getAsDouble(int i) {
        return ((Double) get(i)).doubleValue();
    }

    public String getAsString(int i) {
        return (String) get(i);
    }

    public Message getAsMessage(int i) {
        return (Message) get(i);
    }

    public int getNextInt() {
        return getAsInt(index++);
    }

    public long getNextLong() {
        return getAsLong(index++);
    }

    public boolean getNextBoolean() {
        return getAsBoolean(index++);
    }

    public byte getNextByte() {
        return getAsByte(index++);
    }

    public double getNextDouble() {
        return getAsDouble(index++);
    }

    public String getNextString() {
        return getAsString(index++);
    }

    public Message getNextMessage() {
        return getAsMessage(index++);
    }

    public byte[] getNextByteArray() {
        return (byte[]) get(index++);
    }

    public int[] getNextIntArray() {
        return (int[]) get(index++);
    }

    public String[] getNextStringArray() {
        return (String[]) get(index++);
    }

    static int typeOf(Object o) {
        if (o == null) return TYPE_NULL;
        if (o instanceof Integer) return TYPE_INT;
        if (o instanceof Long) return TYPE_LONG;
        if (o instanceof String) return TYPE_STRING;
        if (o instanceof Message) return TYPE_MESSAGE;
        if (o instanceof byte[] || o instanceof ByteRef) return TYPE_BYTES;
        if (o instanceof Boolean) return TYPE_BOOLEAN;
        if (o instanceof Byte) return TYPE_BYTE;
        if (o instanceof Double) return TYPE_DOUBLE;
        if (o instanceof String[]) return TYPE_STRING_ARRAY;
        if (o instanceof int[]) return TYPE_INT_ARRAY;
        throw new IllegalArgumentException("Not a message element: " + o.getClass());
    }

    /** Equal when the types and the elements are: arrays by content, nested messages by their own equality. */
    public boolean equals(Object o) {
        return o instanceof Message && ((Message) o).type == type && Arrays.deepEquals(contents(), ((Message) o).contents());
    }

    public int hashCode() {
        return 31 * type + Arrays.deepHashCode(contents());
    }

    /** The elements as get hands them back (a by-reference byte range as its bytes). */
    private Object[] contents() {
        Object[] a = new Object[elements.size()];
        for (int i = 0; i < a.length; i++) a[i] = get(i);
        return a;
    }

    public String toString() {
        return toPretty(null);
    }

    /**
     * Like toString, but the message type is shown with the name of the matching static int
     * constant of the given classes, where one exists, and nested messages are indented.
     */
    public String toPretty(Class[] refs) {
        StringBuilder sb = new StringBuilder();
        pretty(sb, refs, "");
        return sb.toString();
    }

    private void pretty(StringBuilder sb, Class[] refs, String indent) {
        sb.append("Message(").append(typeName(refs)).append(")[");
        for (int i = 0; i < elements.size(); i++) {
            Object o = get(i);
            sb.append(i == 0 ? "" : ", ");
            if (o instanceof Message) {
                sb.append('\n').append(indent).append("  ");
                ((Message) o).pretty(sb, refs, indent + "  ");
            } else if (o instanceof byte[]) {
                sb.append("byte[").append(((byte[]) o).length).append(']');
            } else if (o instanceof int[]) {
                sb.append(Arrays.toString((int[]) o));
            } else if (o instanceof String[]) {
                sb.append(Arrays.toString((String[]) o));
            } else if (o instanceof String) {
                sb.append('"').append(o).append('"');
            } else {
                sb.append(o);
            }
        }
        sb.append(']');
        if (creationStack != null) {
            sb.append(creationStack);
        }
    }

    private String typeName(Class[] refs) {
        if (refs != null) {
            for (Class c : refs) {
                for (Field f : c.getFields()) {
                    try {
                        if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class && f.getInt(null) == type) {
                            return f.getName() + "=" + type;
                        }
                    } catch (IllegalAccessException x) {
                    }
                }
            }
        }
        return String.valueOf(type);
    }
}
