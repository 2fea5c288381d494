/*
 * Stand-in for the L550 ID-card UART library (com.reader.idCardUartDevice.publicSecurityIDCardLib): one
 * SAM exchange on the device node. It writes the command frame to the node and reads the reply frame
 * (its length from bytes 5-6); result is the number of reply bytes, iDCardData the reply as hex.
 */
package com.reader.idCardUartDevice;

import java.io.RandomAccessFile;

public class publicSecurityIDCardLib {
    public JniReturnData idSamDataExchange(JniReturnData data, String devicePath, byte[] command) {
        try (RandomAccessFile port = new RandomAccessFile(devicePath, "rw")) {
            port.write(command);
            byte[] head = new byte[7];
            port.readFully(head);
            int len = ((head[5] & 0xFF) << 8) | (head[6] & 0xFF);
            byte[] reply = new byte[7 + len];
            System.arraycopy(head, 0, reply, 0, 7);
            port.readFully(reply, 7, len);
            StringBuilder sb = new StringBuilder();
            for (byte b : reply) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            data.result = reply.length;
            data.iDCardData = sb.toString();
        } catch (Exception e) {
            data.result = -1;
            data.iDCardData = "";
        }
        return data;
    }
}
