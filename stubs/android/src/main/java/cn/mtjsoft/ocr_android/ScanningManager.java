/*
 * Stand-in for the OCR camera library (cn.mtjsoft.ocr_android.ScanningManager): there is no camera here.
 * What lies in front of it is set in `view` (the two 44-character lines of a passport's machine-readable
 * zone, ICAO 9303 TD3); the scan reads them, checks their check digits and reports the fields as JSON, or
 * reports a failure to the listener when nothing lies there or a check digit is wrong.
 */
package cn.mtjsoft.ocr_android;

import android.content.Context;
import cn.mtjsoft.ocr_android.config.Config;
import org.json.JSONObject;

public class ScanningManager {
    private static final ScanningManager INSTANCE = new ScanningManager();

    /** The MRZ lines in front of the camera, or null. */
    public static volatile String[] view;

    public static ScanningManager getInstance() {
        return INSTANCE;
    }

    public void openCamera1Activity(Context context, Config config) {
        if (config.listener == null) {
            return;
        }
        String[] lines = view;
        if (lines == null) {
            config.listener.onFailureListener("no camera");
            return;
        }
        String l1 = lines[0], l2 = lines[1];
        if (l1.length() != 44 || l2.length() != 44 || !check(l2, 0, 9) || !check(l2, 13, 6) || !check(l2, 21, 6)) {
            config.listener.onFailureListener("MRZ check digit");
            return;
        }
        String[] names = l1.substring(5).split("<<", 2);
        try {
            JSONObject json = new JSONObject()
                    .put("documentNumber", l2.substring(0, 9).replace("<", ""))
                    .put("nationality", l2.substring(10, 13).replace("<", ""))
                    .put("dateOfBirth", l2.substring(13, 19))
                    .put("gender", l2.substring(20, 21))
                    .put("dateOfExpiry", l2.substring(21, 27))
                    .put("primaryIdentifier", names[0].replace('<', ' ').trim())
                    .put("secondaryIdentifier", names.length > 1 ? names[1].replace('<', ' ').trim() : "");
            config.listener.onSuccessListener(json.toString(), null);
        } catch (Exception e) {
            config.listener.onFailureListener(e.getMessage());
        }
    }

    /** The field of the given length at the given offset is followed by its check digit (weights 7 3 1). */
    private static boolean check(String line, int offset, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            char c = line.charAt(offset + i);
            int v = Character.isDigit(c) ? c - '0' : Character.isLetter(c) ? c - 'A' + 10 : 0;
            sum += v * new int[]{7, 3, 1}[i % 3];
        }
        return line.charAt(offset + length) == (char) ('0' + sum % 10);
    }
}
