/*
 * Part of the decoding-server stand-in (DecodingServer hands it a connection's "startTalvadex"): the server-driven
 * ePassport read, the server being the reader of the chip that lies on the client's NFC reader. JMRTD's
 * PassportService runs over this CardService, whose transmit sends each APDU to the client as {"type":"sendApdu",
 * "code":"00","uid":n,"data":[bytes]} and waits for its {"type":"apduResponse","uid":n,"data":[bytes]}: PACE with
 * canNumberStr when one is given and the chip's EF.CardAccess offers it, else BAC with the key of documentNumberStr,
 * dateOfBirthStr and dateOfExpiryStr; then DG1 and, when isPassportPhoto, DG2. The passport goes back as
 * {"type":"resultOk","code":"00","msg":"<the SDK's TalvaDexData as JSON>"} (MRZ fields; image: the first face image
 * as the chip holds it); a failed access or read is answered {"type":"resultFail"}. "startTalvadexDG" carries the
 * data groups a reader board read itself (dg1, dg11, dg2): they are decoded the same way.
 */
package stub.decoder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.PrintWriter;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;
import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.json.JSONArray;
import org.json.JSONObject;

class PassportSession extends CardService {
    private final BufferedReader in;
    private final PrintWriter out;
    private int uid;

    PassportSession(BufferedReader in, PrintWriter out) {
        this.in = in;
        this.out = out;
    }

    /** Reads the passport through the client and answers the result. */
    void run(JSONObject request) throws Exception {
        JSONObject reply = new JSONObject().put("code", "00");
        try {
            reply.put("msg", read(request).toString()).put("type", "resultOk");
        } catch (Exception e) {
            reply.put("msg", "护照读取失败: " + e.getMessage()).put("type", "resultFail");
        }
        out.println(reply);
    }

    private JSONObject read(JSONObject request) throws Exception {
        PassportService service = new PassportService(this, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
        service.open();
        boolean pace = !request.optString("canNumberStr").isEmpty() && pace(service, request.getString("canNumberStr"));
        service.sendSelectApplet(pace);
        if (!pace) {
            service.doBAC(new BACKey(request.optString("documentNumberStr"), request.optString("dateOfBirthStr"),
                    request.optString("dateOfExpiryStr")));
        }
        DG1File dg1 = new DG1File(service.getInputStream(PassportService.EF_DG1, PassportService.DEFAULT_MAX_BLOCKSIZE));
        return data(dg1, request.optBoolean("isPassportPhoto")
                ? new DG2File(service.getInputStream(PassportService.EF_DG2, PassportService.DEFAULT_MAX_BLOCKSIZE)) : null);
    }

    /** "startTalvadexDG": the passport from the data groups the client sent, as resultOk, or resultFail. */
    static JSONObject decode(JSONObject request) throws Exception {
        JSONObject reply = new JSONObject().put("code", "00");
        try {
            byte[] dg2 = bytes(request.optJSONArray("dg2"));
            JSONObject data = data(new DG1File(new ByteArrayInputStream(bytes(request.getJSONArray("dg1")))),
                    dg2.length == 0 ? null : new DG2File(new ByteArrayInputStream(dg2)));
            return reply.put("msg", data.toString()).put("type", "resultOk");
        } catch (Exception e) {
            return reply.put("msg", "护照解析失败: " + e.getMessage()).put("type", "resultFail");
        }
    }

    private static byte[] bytes(JSONArray a) throws Exception {
        byte[] b = new byte[a == null ? 0 : a.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) a.getInt(i);
        }
        return b;
    }

    /** The SDK's TalvaDexData: the MRZ fields, and the first face image when DG2 is given. */
    private static JSONObject data(DG1File dg1, DG2File dg2) throws Exception {
        MRZInfo mrz = dg1.getMRZInfo();
        JSONObject data = new JSONObject().put("documentNumber", mrz.getDocumentNumber())
                .put("primaryIdentifier", mrz.getPrimaryIdentifier()).put("secondaryIdentifier", mrz.getSecondaryIdentifier())
                .put("gender", mrz.getGender().name()).put("dateOfBirth", mrz.getDateOfBirth())
                .put("dateOfExpiry", mrz.getDateOfExpiry()).put("nationality", mrz.getNationality())
                .put("place", mrz.getIssuingState()).put("personNumber", mrz.getPersonalNumber()).put("mrz", mrz.toString());
        if (dg2 != null) {
            if (!dg2.getFaceInfos().isEmpty() && !dg2.getFaceInfos().get(0).getFaceImageInfos().isEmpty()) {
                FaceImageInfo face = dg2.getFaceInfos().get(0).getFaceImageInfos().get(0);
                byte[] image = new byte[face.getImageLength()];
                new DataInputStream(face.getImageInputStream()).readFully(image);
                data.put("image", new JSONArray(image));
            }
        }
        return data;
    }

    /** PACE with the CAN, if the chip's EF.CardAccess offers it. */
    private static boolean pace(PassportService service, String can) {
        try {
            CardAccessFile access = new CardAccessFile(service.getInputStream(PassportService.EF_CARD_ACCESS,
                    PassportService.DEFAULT_MAX_BLOCKSIZE));
            for (SecurityInfo info : access.getSecurityInfos()) {
                if (info instanceof PACEInfo) {
                    PACEInfo p = (PACEInfo) info;
                    service.doPACE(PACEKeySpec.createCANKey(can), p.getObjectIdentifier(),
                            PACEInfo.toParameterSpec(p.getParameterId()), p.getParameterId());
                    return true;
                }
            }
        } catch (Exception noCardAccess) {
            // no PACE on this chip
        }
        return false;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        String id = String.valueOf(++uid);
        try {
            out.println(new JSONObject().put("type", "sendApdu").put("code", "00").put("uid", uid)
                    .put("data", new JSONArray(command.getBytes())));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject answer = line.trim().isEmpty() ? new JSONObject() : new JSONObject(line);
                if ("apduResponse".equals(answer.optString("type")) && id.equals(answer.optString("uid"))) {
                    JSONArray a = answer.getJSONArray("data");
                    byte[] response = new byte[a.length()];
                    for (int i = 0; i < response.length; i++) {
                        response[i] = (byte) a.getInt(i);
                    }
                    return new ResponseAPDU(response);
                }
            }
        } catch (Exception e) {
            throw new CardServiceException(e.toString());
        }
        throw new CardServiceException("client gone");
    }

    @Override
    public void open() {
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public byte[] getATR() {
        return null;
    }

    @Override
    public boolean isExtendedAPDULengthSupported() {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return false;
    }
}
