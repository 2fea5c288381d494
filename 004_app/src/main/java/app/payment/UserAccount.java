/*
 * Single account object that holds login state, builds and parses every account request and
 * persists itself through RecordStoreManager. Each request method sets requestType and the fields
 * it needs, then sends the account itself, and appendXml and parseXml branch on that same field. A
 * request started before an earlier reply is parsed therefore changes how that reply is handled.
 * The step field selects what an oauth-token request carries, and replies, read and AuthCallback
 * rewrite it. The access token can be kept encrypted under a user key, and setPhone starts a
 * background lookup whose result lands in operatorId.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.payment.model.Amount;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import app.util.XmlReader;
import app.util.XmlUtil;

/**
 * Класс учетной записи (сохраняющий параметры входа и получаемые токены)
 *
 * @see Storable
 */
public final class UserAccount implements Requestable, Cancelable, Item, Storable {

    // настройки пользователя
    private boolean autoEncrypt = true;
    private boolean cacheEnabled = true;

    /**
     * Starts at -1, becomes -2 when setPhone runs, and then takes the lookup result through
     * setStateOf.
     */
    private   int               operatorId     = -1;    // оператор телефона (id провайдера)
    /**
     * Selects what an oauth-token request sends in appendXml; parseXml, read and AuthCallback
     * rewrite it.
     */
    public    int               step           = 0;
    private   String            errorMessage;
    private   String            phone;       // телефон
    private   boolean           phoneRegistered= false;
    private   String            password       = "";
    private   String            newPassword;
    /**
     * smsCode also holds the confirmation id parsed from oauth-token replies, which step 6 sends
     * back as confirmation-id.
     */
    public  String            smsCode        = "", verificationCode = "";
    /**
     * Holds either a plain token or the text "encrypted" followed by Base64 ciphertext;
     * decryptToken tells the two apart by that prefix.
     */
    private   String            accessToken    = "";
    private   String            encryptionKey  = "";
    /**
     * Filled from the cur attributes of qvc_bal elements in a ping reply.
     */
    public  int[]             balances       = new int[0];
    public   Vector             balanceList    = new Vector();

    private RecordStoreManager storage;

    // параметры запроса к сети
    private String requestType;

    /**
     * Fixed tables filled in the constructor and searched linearly by findCountries and the
     * currency lookups.
     */
    private Vector countries;
    Vector currencies;

    public boolean isBeeline() {
        if (operatorId == 2) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isMts() {
        if (operatorId == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isMegafon() {
        // Operator id 3 gives true at once. Otherwise the first provider whose id equals
        // operatorId decides, by whether its parent id is 900, and no match gives false.
        if (operatorId==3) return true;
        for (int i = 0; i < ProviderList.getInstance().size(); i++) {
            if (((Entry) ProviderList.getInstance().elementAt(i)).getProviderId() == operatorId) {
                if ((((Entry) ProviderList.getInstance().elementAt(i)).getParentId() == 900) || (operatorId == 3)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public boolean isTele2(){
        if (operatorId==42) return true;
        else return false;
    }

    public int getState() {
        // Returns the operator id, not step.
        return operatorId;
    }

//Методы для работы с токеном
    public void setAccessToken(String token){
        // The raw token is stored first because encryptToken reads the field. It is then replaced
        // by its encryption under the current encryptionKey; an empty or null token becomes empty.
        accessToken=token;
        accessToken = encryptToken(encryptionKey);
    }

    public boolean isTokenEncrypted(){
        if (accessToken.startsWith("encrypted")){
            return true;
        } else {
            return false;
        }
    }

    public void saveToken(String key){
        // Decrypts with the old encryptionKey, re-encrypts with key, and only then records the new
        // key. Swapping these steps would decrypt with the new key and lose the token.
        accessToken=getDecryptedToken();
        accessToken = encryptToken(key);
        encryptionKey = key;
    }

     public boolean storeKey(String key){
        // Keeps key and returns true only when the stored token decrypts under it to a non-empty
        // string. A plain, non-empty token passes with any key, because decryptToken returns it
        // unchanged.
        String tok = decryptToken(key);
        if (tok != null && (!"".equals(tok))){
            encryptionKey = key;
        } if (!"".equals(tok)) return true;
        else return false;
    }

    public String getDecryptedToken(){
        // An empty result means the stored key did not fit or no token is held.
        return decryptToken(encryptionKey);
    }

    private String encryptToken(String key){
        // Appends a digest of the token to its bytes and encrypts the whole with AES in CBC mode
        // with padding, keyed by a digest of key. It returns "encrypted" plus Base64; any
        // exception yields an empty string.
        if (accessToken==null||"".equals(accessToken)){
            return "";
        } else {
            try{
                byte[] tokenBytes = accessToken.getBytes(XmlUtil.getEncoding());
                byte[] md5 = XmlUtil.digest(tokenBytes);
                byte[] result = new byte[tokenBytes.length + md5.length];
                System.arraycopy(tokenBytes, 0, result, 0, tokenBytes.length);
                System.arraycopy(md5, 0, result, tokenBytes.length, md5.length);//Контрольная сумма считается над токеном

                byte keyBytes[]=XmlUtil.digest(key.getBytes(XmlUtil.getEncoding()));//The digest of the user key is used as the encryption key

                //IV - 16 zero bytes
                byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

                KeyParameter keyParam = new KeyParameter(keyBytes);
                PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));//CBC with padding
                ParametersWithIV keyWithIV = new ParametersWithIV(keyParam, iv);//on encrypt

                cipher.init(true, keyWithIV);

                // getOutputSize gives only an upper bound, so output is trimmed to the length
                // processBytes and doFinal report together.
                byte[] buffer = new byte[cipher.getOutputSize(result.length)];// ciphertext bytes
                int processed = cipher.processBytes(result, 0, result.length, buffer, 0);
                byte[] output = new byte[processed + cipher.doFinal(buffer, processed)];
                System.arraycopy(buffer, 0, output, 0, output.length);

                return "encrypted" + new String(Base64.encode(output));
            } catch (Exception e){
                e.printStackTrace();
                return "";
            }
        }
    }

    private String decryptToken(String key){
        // Reverses encryptToken: strips the nine-character prefix, decrypts, splits off the
        // trailing 16 bytes as checksum and compares them with a fresh digest of the rest. A
        // mismatch or any exception, such as bad padding under a wrong key, gives an empty string.
        try{
            String token =accessToken;
            if (token.startsWith("encrypted")){
                System.out.println("Token is encrypted - decrypting");
                byte keyBytes[]=XmlUtil.digest(key.getBytes(XmlUtil.getEncoding()));
                byte[] encrypted = Base64.decode(token.substring(9));

                KeyParameter keyParam = new KeyParameter(keyBytes);
                PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
                byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                ParametersWithIV keyWithIV = new ParametersWithIV(keyParam, iv);

                cipher.init(false, keyWithIV);
                byte[] buffer = new byte[cipher.getOutputSize(encrypted.length)];
                int processed = cipher.processBytes(encrypted, 0, encrypted.length, buffer, 0);
                byte[] dbytes = new byte[processed + cipher.doFinal(buffer, processed) - 16];//the checksum is 16 bytes long
                byte[] md5bytes = new byte[16];
                System.arraycopy(buffer, 0, dbytes, 0, dbytes.length);
                System.arraycopy(buffer, dbytes.length, md5bytes, 0, md5bytes.length);
                byte[] checkbytes = XmlUtil.digest(dbytes);
                if (Arrays.areEqual(checkbytes, md5bytes)){
                    System.out.println("Token is encrypted - decryption success");
                    return new String(dbytes);
                } else{
                    System.out.println("Token is encrypted - decryption failure");
                    return "";
                }
            } else {
                System.out.println("Token is not encrypted - decrypting");
                return token; //Not encrypted
            }
        } catch (Exception e){
            e.printStackTrace();
            System.out.println("Token encryption - failure");
            return "";
        }
    }

    // возвращает единственный экземпляр класса
    private static UserAccount instance;
    /**
     * Lazily creates the one instance and only then attaches its RecordStoreManager, which
     * receives the account itself; the constructor leaves storage null.
     */
    public static UserAccount getInstance() {
        if (instance == null) {
            instance = new UserAccount();
            instance.storage = new RecordStoreManager(instance);
        }
        return instance;
    }

    public void setPassword (String password){
        this.password = password;
    }

    public void logout() {
        // setPhone("") also starts a new operator lookup and sets operatorId to -2. The password
        // becomes null, while the key and token become empty.
        setPhone("");
        password = null;
        encryptionKey = "";
        accessToken = "";
    }

    public void clearPassword(){
        password = null;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Fills the fixed country and currency tables. balanceList starts with one zero amount until a
     * ping reply replaces it.
     */
    private UserAccount() {
        new Hashtable();
        storage = null;
        invalidateTokens = false;
        countries = new Vector();
        countries.addElement(new CountryCode("RU", "7"));
        countries.addElement(new CountryCode("GE", "9955"));
        countries.addElement(new CountryCode("PA", "507"));
        countries.addElement(new CountryCode("GB", "44"));
        countries.addElement(new CountryCode("TJ", "992"));
        countries.addElement(new CountryCode("LT", "370"));
        countries.addElement(new CountryCode("IL", "972"));

        countries.addElement(new CountryCode("KG", "996"));
        countries.addElement(new CountryCode("UA", "380"));
        countries.addElement(new CountryCode("VN", "84"));
        countries.addElement(new CountryCode("TR", "90"));
        countries.addElement(new CountryCode("AZ", "994"));
        countries.addElement(new CountryCode("AM", "374"));
        countries.addElement(new CountryCode("LV", "371"));

        countries.addElement(new CountryCode("IN", "91"));
        countries.addElement(new CountryCode("TH", "66"));
        countries.addElement(new CountryCode("MD", "373"));
        countries.addElement(new CountryCode("US", "1"));
        countries.addElement(new CountryCode("JP", "81"));
        countries.addElement(new CountryCode("UZ", "998"));
        countries.addElement(new CountryCode("KZ", "77"));
        countries.addElement(new CountryCode("EE", "372"));

        countries.addElement(new CountryCode("KR", "82"));

        currencies = new Vector();
        currencies.addElement(new Currency("RUB", 643));
        currencies.addElement(new Currency("KZT", 398));
        currencies.addElement(new Currency("USD", 840));
        currencies.addElement(new Currency("UAH", 980));
        currencies.addElement(new Currency("EUR", 978));
        currencies.addElement(new Currency("BYR", 974));
        currencies.addElement(new Currency("TJS", 972));

        balanceList.addElement(new Amount(0L, 643));// Рубли

    }

    /**
     * Written by write and restored by read, so a loaded record replaces the value taken at class
     * load.
     */
    private static long startTime = System.currentTimeMillis();

    public void setPhone(String phone) {
        // operatorId stays -2 from here until StateUpdateTask copies in the result of the
        // RequestTask started with the phone as query; read, logout and setLoggedOut all pass
        // through here.
        this.phone = phone;
        operatorId = -2;
        RequestTask task = new RequestTask(null);
        task.setQuery(phone);
        task.setCallback(new StateUpdateTask(this, task));
        task.start();
    }

    public Vector findCountries(String prefix) {
        // Returns the countries whose prefix agrees with the typed digits and keeps only the
        // longest matches. prefLen tracks the longest overlap found so far, so shorter prefixes
        // met later are skipped, and a final pass drops entries shorter than the smaller of the
        // input length and prefLen. Example: "7" gives RU and KZ, since "77" cut to one digit
        // matches; "77" first adds RU, then KZ raises prefLen to 2 and RU is removed. Null or
        // empty input gives an empty vector.
        Vector retval = new Vector();

        if ((prefix == null) || (prefix.length() == 0)) {
            return retval;
        }
        int prefLen = 0;
        for (int i = 0; i < countries.size(); i++) {
            String s = ((CountryCode) (countries.elementAt(i))).prefix;
            if (prefLen <= s.length()) {
                String preftmp = s;
                if (s.length() > prefix.length()) {
                    preftmp = s.substring(0, prefix.length());
                }
                if (prefix.startsWith(preftmp)) {
                    retval.addElement(countries.elementAt(i));
                    if (s.length() > prefix.length()) {
                        prefLen = prefix.length();
                    } else {
                        prefLen = s.length();
                    }
                }
            }
        }
        int max;
        if (prefix.length() < prefLen) {
            max = prefix.length();
        } else {
            max = prefLen;
        }
        for (int i = 0; i < retval.size(); i++) {
            if (((CountryCode) retval.elementAt(i)).prefix.length() < max) {
                retval.removeElementAt(i);
                // Steps back so the element shifted into slot i is checked too.
                i--;
            }
        }

        return retval;
    }

    public String getPhone() {
        // Never returns null, so write can hand the result to writeUTF.
        if (phone == null) return "";
        else return phone;
    }

    public void setStep(int s) {
        if (step != s) {
            step = s;
        }
    }

    public int getMode() {
        return 1;
    }

    public int getStep() {
        return step;
    }

    public void changePassword(String oldPassword, String newPassword, boolean invalidateTokens, ResponseListener callback){
        // The fields are set before sending because appendXml reads them. The caller's listener is
        // wrapped in AuthCallback, which may follow a success with a token request.
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        requestType = "pwd-change";
        this.invalidateTokens = invalidateTokens;
        new RequestBuilder().send(this, new AuthCallback(this, callback));
    }

    boolean invalidateTokens;
    private String oldPassword;
    public String newPasswordRestore;
    private String restoreId;
    private String smsRestoreCode;

    public void requestRestoreBySms(ResponseListener callback, String newPassword) {
        // First phase of the restore: clearing restoreId and smsRestoreCode makes appendXml send
        // no extras and makes parseXml read the returned id, which moves step to 7.
        this.newPasswordRestore = newPassword;
        restoreId = null;
        smsRestoreCode = null;
        requestType = "pwd-restore-with-sms";
        new RequestBuilder().send(this, callback);
    }

    public void submitRestoreCode(ResponseListener callback, String code) {
        // Second phase: with the code set, appendXml sends the new password, the code and the id
        // from the first reply. parseXml then resets step to 1 and clears the restore fields.
        smsRestoreCode = code;
        requestType = "pwd-restore-with-sms";
        new RequestBuilder().send(this, callback);
    }

    public void ping(ResponseListener callback){
        // parseXml rebuilds balanceList, balances and the message from the reply.
        requestType = "ping";
        new RequestBuilder().send(this, callback);
    }

    public void addBalance(Amount b) {
        this.balanceList.addElement(b);
    }

    public void requestOAuthToken(ResponseListener callback) {
        // Clears the old password, token and both codes before sending; step decides which of
        // these values go out.
        requestType = "oauth-token";
        password = null;
        accessToken = "";
        smsCode = "";
        verificationCode = "";
        new RequestBuilder().send(this, callback);
    }

    public void confirmOAuthToken(ResponseListener callback) {
        // Sends the same request type without clearing anything, so the current values for the
        // step go out, such as the new password after a change.
        requestType = "oauth-token";
        new RequestBuilder().send(this, callback);
    }

    public String getRequestName() {
        return requestType;
    }

    public boolean isPost() {
        return true;
    }

    public void appendXml(StringBuffer xml) {
        if ("check-user".equals(this.requestType)) {
            // check-user sends only the escaped phone as an extra.
            xml.append("<extra name=\"phone\">");
            xml.append(XmlUtil.escape(phone));
            xml.append("</extra>");
        } else if ("pwd-restore-with-sms".equals(this.requestType)) {
            // Extras go out only in the second restore phase, when both the code and the new
            // password are set.
            if (smsRestoreCode != null && newPasswordRestore != null) {
                xml.append(RequestBuilder.extra("new_password", newPasswordRestore));
                xml.append(RequestBuilder.extra("sms_code", smsRestoreCode));
                xml.append(RequestBuilder.extra("id", restoreId));
            }
        } else if ("ping".equals(this.requestType)) {
            //nothing to append
        } else if ("oauth-token".equals(this.requestType)) {
            xml.append("<auth-version>2.0</auth-version>");//Версия протокола
            xml.append("<phone>");
            xml.append(XmlUtil.escape(phone));
            xml.append("</phone>");
            // step picks the payload: 2 asks for a confirmation code, 1 sends the password, 4
            // sends the SMS and verification codes, and 6 sends a new password with its
            // confirmation data. Any other step sends only the version and the phone.
            if (step == 2) {
                xml.append("<send-confirmation-code>true</send-confirmation-code>");
            } else if (step == 1) {
                xml.append("<password>");
                xml.append(XmlUtil.escape(password));
                xml.append("</password>");
            } else if (step == 4) {
                xml.append("<code>");
                xml.append(XmlUtil.escape(smsCode));
                xml.append("</code>");
                xml.append("<vcode>");
                xml.append(XmlUtil.escape(verificationCode));
                xml.append("</vcode>");
            } else if (step == 6) {
                xml.append("<new-password>");
                xml.append(XmlUtil.escape(password));
                xml.append("</new-password>");
                xml.append("<confirmation-code>");
                xml.append(XmlUtil.escape(verificationCode));
                xml.append("</confirmation-code>");
                xml.append("<new-password-days-count>");
                xml.append("90");
                xml.append("</new-password-days-count>");
                // smsCode holds the confirmation id taken from an earlier oauth-token reply.
                xml.append("<confirmation-id>");
                xml.append(XmlUtil.escape(smsCode));
                xml.append("</confirmation-id>");
            }
        } else if ("pwd-change".equals(this.requestType)) {
            xml.append("<extra name=\"old_password\">");
            xml.append(XmlUtil.escape(oldPassword));
            xml.append("</extra>");
            xml.append("<extra name=\"new_password\">");
            xml.append(XmlUtil.escape(newPassword));
            xml.append("</extra>");
            // Sent as "1" or "0"; after the reply, parseXml and AuthCallback read the same flag.
            xml.append(RequestBuilder.extra("invalidate_all_tokens", invalidateTokens ? "1" : "0"));
        }
    }

    public String getMessage() {
        return errorMessage;
    }

    public String getFormat() {
        return "xml";
    }

    // события разбора: 1 - конец документа, 2 - открывающий тег, 3 - закрывающий тег
    public void parseXml(XmlReader r) {

        // reset error message
        errorMessage = null;

        // Reads the code attribute and the text of each balance element into balanceList until the
        // closing balances tag. A missing or non-numeric code makes parseInt throw
        // NumberFormatException.
        if ("ping".equals(this.requestType)) {
            // собираем балансы из <balance>
            this.balanceList.removeAllElements();

            while (!((r.getEventType() == 1) || ((r.getEventType() == 3) && "balances".equals(r.getName())))) {
                if ((r.getEventType() == 2) && "balance".equals(r.getName())) {
                    int code = Integer.parseInt(r.getAttribute("code"));
                    String balance = r.nextText();
                    addBalance(new Amount(balance, code));
                }
                r.next();
            }
            // A reply without balances (an error) leaves the message to its result code.
            if (r.getEventType() == 1) {
                return;
            }

            // Then collects the cur attribute of each qvc_bal element, in order, into the balances
            // array.
            Vector v = new Vector();

            while (!((r.getEventType() == 1) || ((r.getEventType() == 3) && "qvc".equals(r.getName())))) {
                if ((r.getEventType() == 2) && "qvc_bal".equals(r.getName())) {
                    int code = Integer.parseInt(r.getAttribute("cur"));
                    v.addElement(new Integer(code));
                }
                r.next();
            }
            balances = new int[v.size()];
            for (int i = 0; i < v.size(); i++) {
                balances[i] = ((Integer) v.elementAt(i)).intValue();
            }

            // getMessage then returns the balance lines joined by newlines rather than an error.
            errorMessage = joinBalances();

            return;
        } else if ("pwd-restore-with-sms".equals(this.requestType)) {
            // A set code or id means this is the second-phase reply, so the flow ends at step 1
            // without reading the reply.
            if (smsRestoreCode != null || restoreId != null) {

                step = 1;
                restoreId = null;
                newPasswordRestore = null;
                smsRestoreCode = null;
                return;
            }

            // First phase: the text of an opening id element becomes restoreId and moves step to
            // 7; a reply without one leaves both unchanged.
            while (!(r.getEventType() == 1)) {
                if (("id".equals(r.getName())) && (r.getEventType() == 2)) {
                    restoreId = r.nextText();
                    step = 7;
                }
                r.next();
            }
            return;
        } else if ("check-user".equals(this.requestType)) {
            while (!(r.getEventType() == 1)) {
                if (("result-code".equals(r.getName())) && (r.getEventType() == 2)) {
                    r.next();
                    int errorCode = Integer.parseInt(r.getText());
                    // Codes 0 and 335 count as success; any other code sets errorMessage from
                    // RequestBuilder.errorText.
                    switch (errorCode) {
                        case 0:
                        case 335:
                            break;
                        default:
                            errorMessage = RequestBuilder.errorText(errorCode);
                            break;
                    }
                }
                if (("p".equals(r.getName())) && (r.getEventType() == 2)) {
                    r.next();
                    // The phone counts as registered only when the text of the p element is
                    // exactly "1".
                    this.phoneRegistered = "1".equals(r.getText());
                }
                r.next();
            }
        } else if ("oauth-token".equals(this.requestType)) {
            while (!(r.getEventType() == 1)) {
                if (("result-code".equals(r.getName())) && (r.getEventType() == 2)) {
                    r.next();
                    int errorCode = Integer.parseInt(r.getText());
                    // Codes 0 and 860 are not treated as errors; other codes set errorMessage.
                    switch (errorCode) {

                        case 0:
                        case 860:
                            break;

                        default:
                            errorMessage = RequestBuilder.errorText(errorCode);
                            break;

                    }
                }

                //Здесь будет парситься: Код СМС, токен
                if ((("confirmation-id".equals(r.getName())) || ("code".equals(r.getName()))) && (r.getEventType() == 2)) {
                    r.next();
                    smsCode = r.getText();
                } else if (("access-token".equals(r.getName())) && (r.getEventType() == 2)) {
                    // The token is stored as received, not through setAccessToken, so it stays
                    // unencrypted until saveToken or setAccessToken runs.
                    r.next();
                    if (step == 6) {
                        accessToken = r.getText();
                    } else {
                        System.out.println("Plaintext token");
                        accessToken = r.getText();
                    }
                    //Сразу же и очистим запрошенные данные
                    verificationCode = "";
                    password = "";
                }
                r.next();
            }
        } else if ("pwd-change".equals(this.requestType)) {
            // When several result-code elements appear, the last one wins; a reply with none
            // counts as success.
            int resultCode = 0;
            while (!(r.getEventType() == 1)) {
                if (("result-code".equals(r.getName())) && (r.getEventType() == 2)) {
                    r.next();
                    resultCode = Integer.parseInt(r.getText());
                }
                r.next();
            }
            // On failure the password, token and step stay as they were.
            if (resultCode != 0) {
                errorMessage = RequestBuilder.errorText(resultCode);
                return;
            }
            // Success adopts the new password. With invalidateTokens the token and code are
            // dropped and step returns to 1, so the oauth-token request AuthCallback sends next
            // carries the new password.
            password = newPassword;
            if (invalidateTokens){
                accessToken="";
                smsCode="";
                step=1;
            }
            // Persists the change right away through the record store.
            getStorage().save();
            errorMessage = "Пароль успешно изменен";
        }
    }

    public RecordStoreManager getStorage() {
        System.out.println("getStorage(); State=" + step);
        return storage;
    }

    public void read(DataInputStream in) throws IOException {

        // read takes the fields in exactly the order write produces them, so the two must change
        // together. setPhone runs first and starts an operator lookup; the phone it sets also
        // supplies the key for the password.
        boolean passwordEncrypted = false;

        setPhone(in.readUTF());
        String name = in.readUTF();
        int type = in.readInt();
        this.password = in.readUTF();
        this.phoneRegistered = in.readBoolean();
        boolean blockainState = in.readBoolean();

        long version = in.readLong();
        ProviderList.getInstance().version = version;
        startTime = in.readLong();
        String balanceS = in.readUTF();
        // The fields from here on may be missing. A record that ends early throws, marks step -1
        // and leaves the remaining fields at their current values.
        try {
            passwordEncrypted = in.readBoolean();
            boolean encryptedPhone = in.readBoolean();
            smsCode = in.readUTF();
            // write always leaves the first token slot and the byte block empty; the real token
            // comes from the later slot.
            accessToken = in.readUTF();
            int tokenLen = in.readInt();
            byte[] tokenRead = new byte[tokenLen];
            in.read(tokenRead);
            step = in.readInt();
            accessToken = in.readUTF();
            restoreId = in.readUTF();
            newPasswordRestore = in.readUTF();
            // Empty strings stand for values that were not set.
            restoreId = restoreId.length() == 0 ? null : restoreId;
            newPasswordRestore = newPasswordRestore.length() == 0 ? null : newPasswordRestore;
        } catch (IOException e){
           step = -1;
        }
        // The stored password goes back through XmlUtil.scramble with the key derived from the
        // phone, the same call write uses.
        if (passwordEncrypted) {
            String key = XmlUtil.deriveKey(phone);
            password = XmlUtil.scramble(password, key);
        }
        // Without a stored step one is rebuilt: phone and password both set give 4, otherwise a
        // non-empty token gives 5, otherwise 0.
        if (step == -1) {
            if (!((this.phone == null) || ("".equals(this.phone))) &&
                    ((this.password != null) && !("".equals(this.password)))) {
                setStep(4);
                return;
            }
            if ((accessToken != null) && (!("".equals(accessToken)))) {
                setStep(5);
                return;
            }
            setStep(0);
        }

    }

    public void write(DataOutputStream out) throws IOException {
        // The field order must match read exactly, and the fixed values fill slots that read takes
        // and then ignores.
        out.writeUTF(this.getPhone());
        out.writeUTF("");
        out.writeInt(0);

        String pass = this.password;

        // The password is scrambled only when auto-encryption is on and both the phone and the
        // password are set.
        if (this.autoEncrypt && this.phone != null &&
                this.password != null && this.password.length() != 0) {
            String key = XmlUtil.deriveKey(this.phone);
            pass = XmlUtil.scramble(this.password, key);
        }

        if (pass == null) pass = "";

        out.writeUTF(pass);
        out.writeBoolean(this.phoneRegistered);
        out.writeBoolean(false);
        out.writeLong(ProviderList.getInstance().getVersion());

        out.writeLong(startTime);
        out.writeUTF("");
        out.writeBoolean(this.autoEncrypt && this.phone != null); // whether the password was scrambled
        out.writeBoolean(this.cacheEnabled);
        out.writeUTF(this.smsCode);
        out.writeUTF("");//пустые поля сохраняют формат записи
        out.writeInt(0);
        byte[] a = {};
        out.write(a);
        out.writeInt(step);
        out.writeUTF(accessToken);

        // Nulls are written as empty strings, which read turns back into null.
        out.writeUTF(restoreId == null ? "" : restoreId);
        out.writeUTF(newPasswordRestore == null ? "" : newPasswordRestore);

    }

    public int getKind() {
        return 0;
    }

    public String getRecordName() {
        return "user";
    }

    public Enumeration enumerateItems() {
        // The account stores itself as its only item, and newItem returns this, so loading fills
        // this same object.
        Vector v = new Vector(1);
        v.addElement(this);
        return v.elements();
    }

    public void addItem(Item item) {
    }

    public Item newItem() {
        return this;
    }

    public void setDirty(boolean dirty) {
    }

    public void setLoggedOut(boolean logout){
        // setPhone(null) still starts an operator lookup; getPhone then reports an empty string.
        if (logout){
            setPhone(null);
            password=null;
        }
    }

    public void load(LoadCallback callback) {
        // The callback, if given, only receives a status message; storage.load does the actual
        // loading.
        if (callback != null) {
            callback.setMessage("Загрузка учетной записи");
        }
        storage.load();
    }

    private String joinBalances() {
        // Puts each amount on its own line, and trim drops the final newline; an empty list gives
        // an empty string.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < balanceList.size(); i++) {
            Amount amount = (Amount) balanceList.elementAt(i);
            sb.append(amount.toString()).append("\n");
        }
        return sb.toString().trim();
    }


    public String getCurrencyCode(int cur) {
        // Linear search of the currency table, so 978 gives "EUR"; an unknown numeric code gives
        // null.
        for (int i = 0; i < this.currencies.size(); i++) {
            if (((Currency) currencies.elementAt(i)).numericCode == cur) {
                return ((Currency) currencies.elementAt(i)).alphaCode;
            }
        }
        return null;
    }

    public int getCurrencyNumber(String cur) {
        // Returns 0 for an unknown or null code; "USD", for example, gives 840.
        for (int i = 0; i < this.currencies.size(); i++) {
            if ((((Currency) currencies.elementAt(i)).alphaCode).equals(cur)) {
                return ((Currency) currencies.elementAt(i)).numericCode;
            }
        }
        return 0;
    }

    /**
     * Package-level access to operatorId, used by StateUpdateTask to publish the lookup result;
     * setStateOf returns the value it stored.
     */
    static int setStateOf(UserAccount account, int state) {
        account.operatorId = state;
        return state;
    }

    static int getStateOf(UserAccount account) {
        return account.operatorId;
    }

}
