/*
 * Reads raw data from a contactless card over IsoDep by sending fixed commands and checking the
 * last two bytes of each response. readCardData sends one command and, while the card answers with
 * the statusMoreData trailer, keeps sending a continuation command and joins each response body.
 * readSeid sends a selection and then a query, and keeps part of a fixed-length reply. Both use
 * isSuccessStatus and isMoreDataStatus, and both return an empty array instead of throwing.
 */
package app.core.card.nfc.socialcard;

import android.nfc.tech.IsoDep;

import com.vallerex.utils.BytesUtils;

import java.util.Arrays;

public final class CardReader {
    public static final byte[] statusOk = new byte[]{(byte)0x90, (byte)0x00};
    public static final byte[] statusMoreData = new byte[]{(byte)0x63, (byte)0x10};

    /**
     * Returns the joined response bodies with every two-byte status trailer removed. It returns an
     * empty array when the first response has neither known status or when any transceive throws.
     */
    public static byte[] readCardData(IsoDep isoDep) {
        byte[] allData = new byte[0];

        try {
            byte[] readSelectCardApp = BytesUtils.hexStringToBytes("00863F0000");
            byte[] response = isoDep.transceive(readSelectCardApp);

            if (isSuccessStatus(response)) {
                // Diagnostic text, built but never logged
                String firstMessage = "第1次读取全部数据直接成功: " + BytesUtils.bytesToHex(response);
                // isSuccessStatus has already ensured at least two bytes, so length - 2 cannot go
                // negative.
                allData = BytesUtils.subBytesFromBeginToEnd(response, 0, response.length - 2);
                return allData;
            }

            // Any status other than the two known ones ends the read with nothing collected.
            if (!isMoreDataStatus(response)) {
                return allData;
            }

            String firstPartMessage = "第1次读取: " + BytesUtils.bytesToHex(response);
            allData = BytesUtils.subBytesFromBeginToEnd(response, 0, response.length - 2);
            int index = 1;

            byte[] readCardContent;
            // The same continuation command is sent again as long as each reply ends in
            // statusMoreData. There is no upper bound, so the loop runs until the card reports
            // another status.
            for (readCardContent = isoDep.transceive(BytesUtils.hexStringToBytes("00863F0100")); isMoreDataStatus(readCardContent); readCardContent = isoDep.transceive(BytesUtils.hexStringToBytes("00863F0100"))) {
                ++index;
                String partMessage = "第" + index + "次读取: " + BytesUtils.bytesToHex(readCardContent);
                allData = BytesUtils.concatByteArray(allData, BytesUtils.subBytesFromBeginToEnd(readCardContent, 0, readCardContent.length - 2));
            }

            // The final success body is added only on statusOk. Any other final status returns
            // just the parts already joined.
            if (isSuccessStatus(readCardContent)) {
                String lastPartMessage = "第" + (index + 1) + "次读取: " + BytesUtils.bytesToHex(readCardContent);
                allData = BytesUtils.concatByteArray(allData, BytesUtils.subBytesFromBeginToEnd(readCardContent, 0, readCardContent.length - 2));
            }
        } catch (Exception e) {
            String errorMessage = "Read CardInfo Error: " + e.getMessage();
            return new byte[0];
        }

        return allData;
    }

    /**
     * Returns a slice of the query reply only when the selection succeeds and the reply is exactly
     * 17 bytes long. In every other case, exceptions included, it returns an empty array.
     */
    public static byte[] readSeid(IsoDep isoDep) {
        byte[] seidData = new byte[0];

        try {
            byte[] readSelectBol = BytesUtils.hexStringToBytes("00A4040010D1560001010001600000000100000000");
            byte[] selectResp = isoDep.transceive(readSelectBol);
            if (isSuccessStatus(selectResp)) {
                byte[] getRespResp = isoDep.transceive(BytesUtils.hexStringToBytes("80CA004400"));
                // Diagnostic text, built but never logged
                String message = "SEID 读取: " + BytesUtils.bytesToHex(getRespResp);
                if (getRespResp != null && getRespResp.length == 17) {
                    // Takes the range that BytesUtils.subBytesFromBeginToEnd gives for offsets 5
                    // and 15 of the 17-byte reply.
                    seidData = BytesUtils.subBytesFromBeginToEnd(getRespResp, 5, 15);
                    return seidData;
                }
            }
        } catch (Exception e) {
            String errorMessage = "SEID Error: " + e.getMessage();
            seidData = new byte[0];
            return seidData;
        }

        return seidData;
    }

    /**
     * Compares only the final two bytes. For example, a reply ending 0x90 0x00 gives true, and a
     * null or one-byte reply gives false.
     */
    public static boolean isSuccessStatus(byte[] response) {
        if (response != null && response.length >= 2) {
            byte[] statusBytes = new byte[]{response[response.length - 2], response[response.length - 1]};
            return Arrays.equals(statusOk, statusBytes);
        } else {
            return false;
        }
    }

    public static boolean isMoreDataStatus(byte[] response) {
        if (response != null && response.length >= 2) {
            byte[] statusBytes = new byte[]{response[response.length - 2], response[response.length - 1]};
            return Arrays.equals(statusMoreData, statusBytes);
        } else {
            return false;
        }
    }
}
