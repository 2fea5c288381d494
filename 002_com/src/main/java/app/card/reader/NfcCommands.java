/*
 * Defines fixed byte sequences for card reading as public static arrays, all built once in the
 * static initializer. The tag arrays share leading bytes, and tagAttrTable collects some of them
 * in a fixed order. The select and read commands are combined into four read sets, and cmdGroups
 * nests those sets. Some read commands come from NFcCmd, so initializing this class also
 * initializes NFcCmd.
 */
package app.card.reader;

import com.vallerex.constants.NFcCmd;
import com.vallerex.utils.BytesUtils;

import org.jetbrains.annotations.NotNull;

public final class NfcCommands {
    public static final NfcCommands instance;
    @NotNull
    public static final byte[] tagSetup;
    @NotNull
    public static final byte[] tagAttr1;
    @NotNull
    public static final byte[] tagAttr2;
    @NotNull
    public static final byte[] tagAttr3;
    @NotNull
    public static final byte[] tagAttr4;
    @NotNull
    public static final byte[] tagAttr5;
    @NotNull
    public static final byte[] tagAttr6Id17;
    @NotNull
    public static final byte[] tagAttr6Id18;
    @NotNull
    public static final byte[] tagAttr6Id19;
    @NotNull
    public static final byte[] tagAttr6Id33;
    @NotNull
    public static final byte[] tagStatus;
    @NotNull
    public static final byte[][] tagAttrTable;
    @NotNull
    public static final byte[] seidPrefix;
    @NotNull
    public static final byte[] seidCheckCmd;
    @NotNull
    public static final byte[] seidCheckCmdAlt;
    @NotNull
    public static final byte[] seidCheckPrefix;
    @NotNull
    public static final byte[] seidCmd111;
    @NotNull
    public static final byte[] seidCmd120;
    @NotNull
    public static final byte[] seidCmd121;
    @NotNull
    public static final byte[] seidCmd132;
    @NotNull
    public static final byte[] seidReadCmd;
    @NotNull
    public static final byte[] selectFileAid;
    @NotNull
    public static final byte[] selectFile18;
    @NotNull
    public static final byte[] selectFile19;
    @NotNull
    public static final byte[] selectFile33;
    @NotNull
    public static final byte[] readFileCmd1;
    @NotNull
    public static final byte[] readFileCmd2;
    @NotNull
    public static final byte[][] readCmdsSet1;
    @NotNull
    public static final byte[][] readCmdsSet2;
    @NotNull
    public static final byte[][] readCmdsSet3;
    @NotNull
    public static final byte[][] readCmdsSet4;
    @NotNull
    public static final byte[][][] cmdGroups;

    static {
        // The instance is created before any array, so the constructor cannot see them assigned.
        instance = new NfcCommands();

        tagSetup = new byte[]{0x10, 0x02, 0x02};
        tagAttr1 = new byte[]{0x20, 0x01};
        tagAttr2 = new byte[]{0x20, 0x02};
        tagAttr3 = new byte[]{0x20, 0x03};
        tagAttr4 = new byte[]{0x20, 0x04};
        tagAttr5 = new byte[]{0x20, 0x05};
        tagAttr6Id17 = new byte[]{0x20, 0x06, 0x11};
        tagAttr6Id18 = new byte[]{0x20, 0x06, 0x12};
        tagAttr6Id19 = new byte[]{0x20, 0x06, 0x13};
        tagAttr6Id33 = new byte[]{0x20, 0x06, 0x21};
        tagStatus = new byte[]{0x30, 0x01};
        // The table holds references to the same arrays as the fields, not copies. It leaves out
        // tagAttr1 and tagAttr4 and keeps this order.
        tagAttrTable = new byte[][]{tagAttr2, tagAttr3, tagAttr5, tagAttr6Id17, tagAttr6Id18, tagAttr6Id19, tagAttr6Id33};

        // Results are discarded
        BytesUtils.hexStringToBytes("00A404000E315041592E5359532E444446303100");
        BytesUtils.hexStringToBytes("00A404000E325041592E5359532E444446303100");
        BytesUtils.hexStringToBytes("00B2010C00");
        BytesUtils.hexStringToBytes("00A4040008A00000033301010100");
        BytesUtils.hexStringToBytes("00A4040008A00000033301010200");
        BytesUtils.hexStringToBytes("00B2011400");

        // The seid command arrays below, except seidPrefix, all begin with 0xAA, 0x00 and differ
        // from the third byte on.
        seidPrefix = new byte[]{0x00, (byte) 0xA0};
        seidCheckCmd = new byte[]{(byte) 0xAA, 0x00, 0x70};
        // This differs from seidCheckPrefix only in its fourth byte, 0xFF here against 0x00 there.
        seidCheckCmdAlt = new byte[]{(byte) 0xAA, 0x00, 0x63, (byte) 0xFF, 0x14, 0x02};
        seidCheckPrefix = new byte[]{(byte) 0xAA, 0x00, 0x63, 0x00, 0x14, 0x02};
        seidCmd111 = new byte[]{(byte) 0xAA, 0x00, 0x72, 0x00, 0x32, 0x00, 0x32, 0x01};
        seidCmd120 = new byte[]{(byte) 0xAA, 0x00, 0x6F};
        seidCmd121 = new byte[]{(byte) 0xAA, 0x00, 0x78};
        seidCmd132 = new byte[]{(byte) 0xAA, 0x00, 0x79};
        seidReadCmd = new byte[]{(byte) 0xAA, 0x00, (byte) 0x84};

        // The four select arrays differ only in their last byte: 0x11, 0x12, 0x13 and 0x21. These
        // are the same last bytes as tagAttr6Id17, Id18, Id19 and Id33.
        selectFileAid = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x11};
        selectFile18 = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x12};
        // The two read arrays differ only in their last two bytes.
        readFileCmd1 = new byte[]{(byte) 0x80, (byte) 0xB0, 0x00, 0x00, (byte) 0xA0};
        readFileCmd2 = new byte[]{(byte) 0x80, (byte) 0xB0, 0x00, (byte) 0xA0, 0x60};
        selectFile19 = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x13};
        selectFile33 = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x21};

        // In each read set the select array comes first, followed by the reads to send after it.
        readCmdsSet1 = new byte[][]{selectFileAid, NFcCmd.INSTANCE.getCMD_Read11()};
        readCmdsSet2 = new byte[][]{selectFile18, readFileCmd1, readFileCmd2};
        // Sets 3 and 4 share the same five NFcCmd read commands and differ only in their select
        // array.
        readCmdsSet3 = new byte[][]{selectFile19, NFcCmd.INSTANCE.getCMD_OneRead(), NFcCmd.INSTANCE.getCMD_TwoRead(), NFcCmd.INSTANCE.getCMD_ThreeRead(), NFcCmd.INSTANCE.getCMD_FourRead(), NFcCmd.INSTANCE.getCMD_FiveRead()};
        readCmdsSet4 = new byte[][]{selectFile33, NFcCmd.INSTANCE.getCMD_OneRead(), NFcCmd.INSTANCE.getCMD_TwoRead(), NFcCmd.INSTANCE.getCMD_ThreeRead(), NFcCmd.INSTANCE.getCMD_FourRead(), NFcCmd.INSTANCE.getCMD_FiveRead()};
        // This must be built last because it nests the four sets assigned above, in order 1 to 4.
        cmdGroups = new byte[][][]{readCmdsSet1, readCmdsSet2, readCmdsSet3, readCmdsSet4};

    }
}
