package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Text, stream and key helpers shared by the requests, the stores and the forms.
 */
public final class XmlUtil {
    private XmlUtil() {
    }

    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescape(String s) {
        if (s == null) {
            return "";
        }
        String[] from = {"&lt;", "&gt;", "&quot;", "&apos;", "&amp;"};
        String[] to = {"<", ">", "\"", "'", "&"};
        for (int i = 0; i < from.length; i++) {
            int at;
            int start = 0;
            while ((at = s.indexOf(from[i], start)) != -1) {
                s = s.substring(0, at) + to[i] + s.substring(at + from[i].length());
                start = at + to[i].length();
            }
        }
        return s;
    }

    /** Text for a label: null shows as empty, surrounding blanks are dropped. */
    public static String format(String s) {
        return s == null ? "" : s.trim();
    }

    /** Folds a name for search: lower case, and ё as е. */
    public static String normalize(String s) {
        return s == null ? "" : s.toLowerCase().replace('\u0451', '\u0435');
    }

    /** Sorts in place by the elements' own compareTo. */
    public static void sort(Vector v) {
        for (int i = 1; i < v.size(); i++) {
            Object o = v.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((Comparable) v.elementAt(j)).compareTo(o) > 0) {
                v.setElementAt(v.elementAt(j), j + 1);
                j--;
            }
            v.setElementAt(o, j + 1);
        }
    }

    /** Drops the spare capacity of a list that is kept. */
    public static void release(Vector v) {
        v.trimToSize();
    }

    public static void reset(Vector v) {
        v.removeAllElements();
    }

    /** Runs the task on its own thread; owner names the object it works for. */
    public static void schedule(Object owner, Runnable task) {
        new Thread(task, String.valueOf(owner.getClass().getName())).start();
    }

    /** Password strength from 0 to 100: length and the kinds of characters used. */
    public static int rate(String password) {
        if (password == null) {
            return 0;
        }
        boolean lower = false, upper = false, digit = false, other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isDigit(c)) digit = true;
            else if (Character.isLowerCase(c)) lower = true;
            else if (Character.isUpperCase(c)) upper = true;
            else other = true;
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        return Math.max(0, Math.min(100, Math.min(password.length(), 10) * 5 + kinds * 15 - 10));
    }

    public static String getEncoding() {
        return "UTF-8";
    }

    /** MD5 of the data: 16 bytes. */
    public static byte[] digest(byte[] data) {
        MD5Digest md5 = new MD5Digest();
        md5.update(data, 0, data.length);
        byte[] out = new byte[md5.getDigestSize()];
        md5.doFinal(out, 0);
        return out;
    }

    public static String deriveKey(String seed) {
        try {
            return new String(Hex.encode(digest((seed == null ? "" : seed).getBytes(getEncoding()))));
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /** XOR of the text with the key; applying it twice gives the text back. */
    public static String scramble(String s, String key) {
        if (s == null || key == null || key.length() == 0) {
            return s;
        }
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) (c[i] ^ key.charAt(i % key.length()));
        }
        return new String(c);
    }
}
