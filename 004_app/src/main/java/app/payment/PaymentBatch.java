/*
 * Holds a list of payment rows and acts as both the request body writer and the response reader
 * for payment, report, favorites, bill and card-type actions. Each public request method records
 * the action and its inputs in fields, then passes this object and a listener to a new
 * RequestBuilder. appendXml writes the body for the recorded action, and parseXml reads the reply
 * from an XmlReader, updating the list, the target item and resultMessage, which getMessage
 * exposes. The Storable methods let the RecordStoreManager held by the getInstance object save and
 * reload the rows under the "favorites" record. Card-type flags are static and shared by every
 * instance.
 */
package app.payment;

import app.payment.model.Amount;
import card.store.CardStore;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import app.util.XmlReader;
import app.util.XmlUtil;

/**
 * A Vector of PaymentItem rows that also builds and parses its own server requests. Each request
 * method stores the action and its inputs in fields, and appendXml and parseXml read
 * them later. Only one request can be outstanding per instance, and report, address-book and bill
 * responses replace the list contents.
 */
public final class PaymentBatch extends Vector implements Requestable, Cancelable, Storable {
    /**
     * Selects the branch in both appendXml and parseXml and is returned by getRequestName; it
     * stays null until a request method runs, so isNotPayment must not be called on a fresh
     * instance.
     */
    private String action;
    /**
     * 0 makes appendXml wrap the payment in an auth element with amounts and a from block, and
     * makes parseXml read per-payment status; 1 wraps it in a check element without amounts and
     * makes parseXml collect extra fields instead.
     */
    public int paymentMode = 0;
    /**
     * Values 0 to 3 are written as today, yesterday, week and custom; only 3 also sends fromDate
     * and toDate, and any other value leaves the period element empty.
     */
    public int period = 0;
    public String fromDate;
    public String toDate;
    /**
     * Target row for the address-book and bill actions, set by the request method and read again
     * by both appendXml and the matching response handler.
     */
    private PaymentItem currentItem;
    /**
     * Non-null only on the object built by getInstance; every response handler that saves or loads
     * goes through it.
     */
    private RecordStoreManager store;
    private static PaymentBatch instance;
    /**
     * Built with a Vector initial capacity of 1 and no store.
     */
    public static PaymentBatch defaultInstance = new PaymentBatch((byte) 0);
    /**
     * Static, so one flag covers all instances; parseAccountList resets it to false after every
     * bill list.
     */
    private static boolean favoritesLoaded = false;
    /**
     * 1 adds ALARM_SMS to a new-bill request, 2 adds ACCEPT_CALL, and any other value adds
     * neither.
     */
    private int alarmType = 0;
    /**
     * Cleared after an address-book response has been loaded and saved, or set directly through
     * setDirty.
     */
    public boolean dirty = false;
    /**
     * Decimal text of the ref argument given to the WithRef card-type methods, compared as a
     * string in both card-type parsers.
     */
    private static String refCode;
    /**
     * true sends the pan alone and reads the reply with parseCardType; false adds a type element
     * and reads the reply with parseCardTypeIntl.
     */
    public static boolean useCardPan = true;
    /**
     * Null until the first check response; each check response replaces it with a new Vector.
     */
    private Vector extraFields = null;
    /**
     * Stays -1 until a check response contains a payment element carrying a result-code attribute.
     */
    private int resultCode = -1;
    /**
     * Reset to null at the start of both appendXml and parseXml, so getMessage reports only text
     * set by the latest reply.
     */
    private String resultMessage;
    private String cardNumber;
    public static boolean useRefFilter = false;
    /**
     * Written only while useRefFilter is true; otherwise it keeps its last value.
     */
    public static boolean cardAllowed = false;


    /**
     * Only this lazily created instance gets a RecordStoreManager. defaultInstance and any other
     * instance keep store null, so get-ab, add-ab-item, del-ab-item and load work only
     * on the object returned here.
     */
    public static PaymentBatch getInstance() {
        if (instance == null) {
            instance = new PaymentBatch();
            instance.store = new RecordStoreManager(instance);
            instance.store.formatVersion = 2;
        }
        return instance;
    }

    /**
     * The row to pay must be the first element; appendXml reads it with firstElement, which throws
     * NoSuchElementException on an empty list.
     */
    public final void payAuth(ResponseListener responseListener) {
        paymentMode = 0;
        action = "pay";
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * Uses the same first row as payAuth but sends only the target service, account and processed
     * extras, with no transaction number or amounts.
     */
    public final void payCheck(ResponseListener responseListener) {
        paymentMode = 1;
        action = "pay";
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * Pass 0, 1 or 2 here; 3 sends custom dates, which getPaymentsReportByDates sets.
     */
    public final void getPaymentsReportByPeriod(int reportPeriod, ResponseListener responseListener) {
        action = "get-payments-report";
        period = reportPeriod;
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * Both dates are sent as given after XML escaping; period 3 is what makes appendXml include
     * them.
     */
    public final void getPaymentsReportByDates(String from, String to, ResponseListener responseListener) {
        action = "get-payments-report";
        period = 3;
        fromDate = from;
        toDate = to;
        new RequestBuilder().send(this, responseListener);
    }

    public final void getTodayPaymentsReport(ResponseListener responseListener) {
        action = "get-payments-report";
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * Sends an empty body; the reply replaces the whole list and is saved to the store, so this
     * needs the getInstance object.
     */
    public final void getAddressBook(ResponseListener responseListener) {
        action = "get-ab";
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * The row leaves the list only after the reply arrives, and Vector.removeElement removes the
     * first element equal to the given item.
     */
    public final void deleteAddressBookItem(PaymentItem paymentItem, ResponseListener responseListener) {
        action = "del-ab-item";
        currentItem = paymentItem;
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * An item with id 0 is appended to the list when the reply arrives; otherwise the row with the
     * id returned by the server is replaced.
     */
    public final void addAddressBookItem(PaymentItem paymentItem, ResponseListener responseListener) {
        action = "add-ab-item";
        currentItem = paymentItem;
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * Sends an empty body; the reply replaces the list with bill rows of kind 3.
     */
    public final void listMonthlyBills(ResponseListener responseListener) {
        action = "month-list-bill";
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * alarm is kept in alarmType and decides which notification element, if any, the request
     * carries.
     */
    public final void createBill(PaymentItem paymentItem, int alarm, ResponseListener responseListener) {
        action = "new-bill";
        currentItem = paymentItem;
        alarmType = alarm;
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * Sent with status accept; the reply removes the bill from the list without reading the body.
     */
    public final void changeBill(PaymentItem paymentItem, ResponseListener responseListener) {
        action = "change-bill";
        currentItem = paymentItem;
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * The reply removes the bill row from the list and sets a message that differs from the
     * change-bill one.
     */
    public final void cancelBill(PaymentItem paymentItem, ResponseListener responseListener) {
        action = "cancel-bill";
        currentItem = paymentItem;
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * Clears no filter flags, so a useRefFilter and refCode set by an earlier WithRef call still
     * apply to this reply.
     */
    public final void getCardType(String pan, ResponseListener responseListener) {
        useCardPan = true;
        action = "get-card-type";
        cardNumber = pan;
        new RequestBuilder().send(this, responseListener);
    }
    
    /**
     * Sets the static filter so parseCardType also decides cardAllowed from the returned country
     * code and this ref.
     */
    public final void getCardTypeWithRef(String pan, int ref, ResponseListener responseListener) {
        useCardPan = true;
        useRefFilter = true;
        refCode = String.valueOf(ref);
        action = "get-card-type";
        cardNumber = pan;
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * Trims the pan before sending, so pan must not be null; the reply is read by
     * parseCardTypeIntl.
     */
    public final void getCardTypeForCard(String pan, ResponseListener responseListener) {
        useCardPan = false;
        action = "get-card-type";
        cardNumber = pan.trim();
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * Combines the trimmed pan and typed request with the ref filter, which parseCardTypeIntl
     * checks against its own pair of ref codes.
     */
    public final void getCardTypeForCardWithRef(String pan, int ref, ResponseListener responseListener) {
        useCardPan = false;
        useRefFilter = true;
        refCode = String.valueOf(ref);
        action = "get-card-type";
        cardNumber = pan.trim();
        new RequestBuilder().send(this, responseListener);
    }

    /**
     * True for every action except pay, including bill, report and card-type requests.
     */
    public final boolean isNotPayment(){
        return !action.equals("pay");
    }

    public PaymentBatch() {
    }

    /**
     * The byte argument only picks this constructor; it gives the Vector an initial capacity of 1.
     */
    public PaymentBatch(byte b) {
        super(1);
    }

    /**
     * Writes only the inner elements for the current action into the caller's buffer; get-ab and
     * month-list-bill add nothing.
     */
    public final void appendXml(StringBuffer stringBuffer) {
        // Clears the previous reply's text so getMessage cannot return it while this request is
        // pending.
        resultMessage = null;
        // For example, period 1 writes <period>yesterday</period><full>1</full>, and period 3 also
        // writes from-date and to-date before the full element.
        if ("get-payments-report".equals(action)) {
            stringBuffer.append("<period>");
            switch (period) {
                case 0:
                    stringBuffer.append("today");
                    break;
                case 1:
                    stringBuffer.append("yesterday");
                    break;
                case 2:
                    stringBuffer.append("week");
                    break;
                case 3:
                    stringBuffer.append("custom");
                    break;
            }
            stringBuffer.append("</period>");
            if (period == 3) {
                stringBuffer.append("<from-date>").append(XmlUtil.escape(fromDate)).append("</from-date>");
                stringBuffer.append("<to-date>").append(XmlUtil.escape(toDate)).append("</to-date>");
            }
            stringBuffer.append("<full>1</full>");
        } else if ("pay".equals(action)) {
            // Only the first row is sent; any further rows in the list are ignored.
            PaymentItem paymentItem = (PaymentItem) firstElement();
            System.out.println(new StringBuffer("Trx-id before generating payment: ").append(Long.toString(paymentItem.transactionId)).toString());
            // Runs before any field of the row is read, so whatever it changes is what the XML
            // carries.
            paymentItem.prepare();
            if (paymentItem.getProvider() != null) {
                paymentItem.getProvider().getSourceServiceId();
            }
            // Auth mode opens with count 1 and to-amount equal to the row amount; check mode opens
            // a bare check element.
            if (paymentMode == 0) {
                stringBuffer.append("<auth count=\"1\" to-amount=\"").append(paymentItem.amount.getValue()).append("\">");
            } else if (paymentMode == 1) {
                stringBuffer.append("<check>");
            }
            stringBuffer.append("<payment>");
            // The transaction number written here is the one parseXml later matches against the
            // payment element in the reply.
            if (paymentMode == 0) {
                stringBuffer.append("<transaction-number>").append(Long.toString(paymentItem.transactionId)).append("</transaction-number>");
                stringBuffer.append("<from>");
                stringBuffer.append("<service-id>").append(paymentItem.getProvider().getSourceServiceId()).append("</service-id>");
                stringBuffer.append("<ccy>").append(paymentItem.getProvider().getCurrency().getCode()).append("</ccy>");
                stringBuffer.append("</from>");
            }
            stringBuffer.append("<to>");
            if (paymentMode == 0) {
                stringBuffer.append("<amount>").append(paymentItem.amount.getValue()).append("</amount>");
            }
            // The target service id is the provider's providerId, while the from block above uses
            // the provider's source service id.
            stringBuffer.append("<service-id>").append(paymentItem.getProvider().providerId).append("</service-id>");
            stringBuffer.append("<account-number>");
            // Provider 20082 sends the stored card number unescaped, 20244 sends the user's phone,
            // and any other provider sends the row account trimmed and escaped, falling back to
            // the phone when the account is empty.
            switch (paymentItem.getProvider().providerId) {
                case 20082:
                    stringBuffer.append(CardStore.getCardNumber());
                    break;
                case 20244:
                    stringBuffer.append(XmlUtil.escape(UserAccount.getInstance().getPhone()));
                    break;
                default:
                    String account = paymentItem.getAccount();
                    if (account.length() == 0) {
                        account = UserAccount.getInstance().getPhone();
                    }
                    stringBuffer.append(XmlUtil.escape(account.trim()));
                    break;
            }
            stringBuffer.append("</account-number>");
            if (paymentMode == 0) {
                stringBuffer.append("<ccy>").append(paymentItem.amount.currency).append("</ccy>");
            }
            stringBuffer.append("</to>");
            // Only extras that are not hidden and are marked processed are sent, each as an extra
            // element whose name attribute and text are escaped.
            Enumeration elements = paymentItem.getExtras().elements();
            while (elements.hasMoreElements()) {
                ExtraEntry extraEntry = (ExtraEntry) elements.nextElement();
                if (!extraEntry.isHidden() && extraEntry.isProcessed()) {
                    stringBuffer.append("<extra name=\"");
                    stringBuffer.append(XmlUtil.escape(extraEntry.name));
                    stringBuffer.append("\">");
                    int serviceId = paymentItem.getProvider().providerId;
                    stringBuffer.append(XmlUtil.escape(extraEntry.value));
                    stringBuffer.append("</extra>");
                }
            }
            // Sent whenever the comment is non-null, even if empty, unlike add-ab-item, which also
            // requires it to be non-empty.
            if (paymentItem.comment != null) {
                stringBuffer.append(RequestBuilder.element("comment", XmlUtil.escape(paymentItem.comment)));
            }
            stringBuffer.append("</payment>");
            if (paymentMode == 0) {
                stringBuffer.append("</auth>");
            } else {
                stringBuffer.append("</check>");
            }
            // These card elements are appended after the closing auth or check tag, outside the
            // payment element; exp_date is written when getExpiryDate is non-null but takes its
            // text from getExpiryText.
            if (paymentItem.getProvider().providerId == 20082) {
                stringBuffer.append(RequestBuilder.element("card_num", CardStore.getCardNumber()));
                if (CardStore.getFullCardNumber() != null) {
                    stringBuffer.append(RequestBuilder.element("card_num_full", CardStore.getFullCardNumber()));
                }
                if (CardStore.getClientId() != null) {
                    stringBuffer.append(RequestBuilder.element("clientid_rec", CardStore.getClientId()));
                }
                if (CardStore.getExpiryDate() != null) {
                    stringBuffer.append(RequestBuilder.element("exp_date", CardStore.getExpiryText()));
                }
            }
            System.out.println(new StringBuffer("Trx-id after generating payment: ").append(Long.toString(paymentItem.transactionId)).toString());
        } else if ("get-ab".equals(action)) {
        } else {
            // Identifies the favorite to delete by id alone.
            if ("del-ab-item".equals(action)) {
                stringBuffer.append("<item-list>");
                stringBuffer.append("<item>").append(currentItem.id).append("</item>");
                stringBuffer.append("</item-list>");
            } else if ("add-ab-item".equals(action)) {
                // Sends every non-hidden extra as an element named after the extra, with no
                // processed check, after the fixed title, id, prv, amount, to-cur and account
                // elements.
                stringBuffer.append("<item-list>");
                stringBuffer.append("<item>");
                stringBuffer.append("<title>").append(XmlUtil.escape(currentItem.favoriteName)).append("</title>");
                stringBuffer.append("<id>").append(currentItem.id).append("</id>");
                stringBuffer.append("<prv>").append(currentItem.getProvider().providerId).append("</prv>");
                stringBuffer.append("<amount>").append(currentItem.amount.getValue()).append("</amount>");
                stringBuffer.append("<to-cur>").append(Integer.toString(currentItem.amount.currency)).append("</to-cur>");
                stringBuffer.append("<account>");
                stringBuffer.append(XmlUtil.escape(currentItem.getAccount()));
                stringBuffer.append("</account>");
                Enumeration extras = currentItem.getExtras().elements();
                while (extras.hasMoreElements()) {
                    ExtraEntry entry = (ExtraEntry) extras.nextElement();
                    if (!entry.isHidden()) {
                        stringBuffer.append(RequestBuilder.element(entry.name, XmlUtil.escape(entry.value)));
                    }
                }
                if (currentItem.comment != null && currentItem.comment.length() != 0) {
                    stringBuffer.append(RequestBuilder.element("comment", XmlUtil.escape(currentItem.comment)));
                }
                stringBuffer.append("</item>");
                stringBuffer.append("</item-list>");
            } else if ("month-list-bill".equals(action)) {
            } else {
                // kind is set to 3 before prepare runs, so prepare sees the row as a bill.
                if ("new-bill".equals(action)) {
                    currentItem.kind = 3;
                    currentItem.prepare();
                    stringBuffer.append(RequestBuilder.element("to-account", currentItem.toTerminal));
                    stringBuffer.append(RequestBuilder.element("amount", currentItem.amount.getValue()));
                    if (alarmType == 1) {
                        stringBuffer.append(RequestBuilder.element("ALARM_SMS", "1"));
                    } else if (alarmType == 2) {
                        stringBuffer.append(RequestBuilder.element("ACCEPT_CALL", "1"));
                    }
                    stringBuffer.append(RequestBuilder.element("trm-id", currentItem.terminalTransaction));
                    stringBuffer.append(RequestBuilder.element("currency", String.valueOf(currentItem.amount.currency)));
                    if (currentItem != null) {
                        stringBuffer.append(RequestBuilder.element("comment", XmlUtil.escape(currentItem.comment)));
                    }
                } else if ("change-bill".equals(action)) {
                    // status is always accept; bill_to_prv is added only when billProvider is set
                    // and is not the text 0.
                    stringBuffer.append(RequestBuilder.element("bill-id", Integer.toString(currentItem.id)));
                    stringBuffer.append(RequestBuilder.element("status", "accept"));
                    stringBuffer.append(RequestBuilder.element("currency", String.valueOf(String.valueOf(currentItem.amount.currency))));
                    if (currentItem.billProvider != null && !currentItem.billProvider.equals("0")) {
                        stringBuffer.append(RequestBuilder.element("bill_to_prv", currentItem.billProvider));
                    }
                } else if ("cancel-bill".equals(action)) {
                    // Cancels one bill, identified by id inside a b-list element.
                    stringBuffer.append("<b-list>");
                    stringBuffer.append("<id>").append(currentItem.id).append("</id>");
                    stringBuffer.append("</b-list>");
                } else if ("get-card-type".equals(action)) {
                    // The type element is added only when useCardPan is false; the pan is always
                    // sent escaped.
                    if (!useCardPan) {
                        stringBuffer.append(RequestBuilder.element("type", "mc"));
                    }
                    stringBuffer.append(RequestBuilder.element("pan", XmlUtil.escape(cardNumber)));
                }
            }
        }
    }

    // Event types: 2 is an opening tag, 3 a closing tag.
    public final void parseXml(XmlReader xmlReader) {
        // Each branch reads to the end of its own element; the branches for del-ab-item and
        // new-bill do not move the reader at all.
        resultMessage = null;
        if ("pay".equals(action) && paymentMode == 0) {
            // Reads events until the closing response tag; a non-zero result-code returns at once
            // with the mapped error text, leaving the reader mid-response.
            while (xmlReader.getEventType() != 3 || !"response".equals(xmlReader.getName())) {
                int parseInt;
                if ("result-code".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                    parseInt = Integer.parseInt(xmlReader.getText());
                    if (parseInt != 0) {
                        resultMessage = RequestBuilder.errorText(parseInt);
                        return;
                    }
                }
                // Updates the row only when the reply's transaction-number equals the one sent; on
                // a mismatch no status is stored and resultMessage stays null.
                if ("payment".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                    PaymentItem paymentItem = (PaymentItem) firstElement();
                    long parseLong = Long.parseLong(xmlReader.getAttribute("transaction-number"));
                    if (paymentItem.transactionId == parseLong) {
                        paymentItem.status = Integer.parseInt(xmlReader.getAttribute("status"));
                        paymentItem.resultCode = Integer.parseInt(xmlReader.getAttribute("result-code"));
                        paymentItem.finalStatus = "true".equals(xmlReader.getAttribute("final-status"));
                        paymentItem.fatalError = "true".equals(xmlReader.getAttribute("fatal-error"));
                        // Success needs result-code 0 and no fatal error; otherwise a failure
                        // message is set and, for a non-zero code with known error text, that text
                        // is appended, e.g. code 5 appends errorText(5).
                        if (paymentItem.resultCode == 0 && !paymentItem.fatalError) {
                            resultMessage = "\u041f\u043b\u0430\u0442\u0435\u0436 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d. \n \u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 \u043c\u043e\u0436\u043d\u043e \u0443\u0437\u043d\u0430\u0442\u044c \u0432 \"\u043e\u0442\u0447\u0435\u0442\u0430\u0445\".";
                        } else {
                            resultMessage = "\u041f\u043b\u0430\u0442\u0435\u0436 \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d. ";
                            String errorText;
                            if (paymentItem.resultCode != 0 && (errorText = RequestBuilder.errorText(paymentItem.resultCode)) != null) {
                                resultMessage = new StringBuffer().append(resultMessage).append(errorText).toString();
                            }
                        }
                    }
                }
                // The text must parse as a long or a NumberFormatException leaves the loop; the
                // ProviderList calls run in this order for either tag name.
                if (("configuration-id".equals(xmlReader.getName()) || "cfg-id".equals(xmlReader.getName())) && xmlReader.getEventType() == 2) {
                    ProviderList.getInstance();
                    Long.parseLong(xmlReader.getText());
                    ProviderList.shutdown();
                }
                // The last-ver text is stored in the password field of the shared AppSettings.
                if ("last-ver".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                    AppSettings.getInstance().password = xmlReader.getText();
                }
                xmlReader.next();
            }
        } else if ("pay".equals(action) && paymentMode == 1) {
            parsePaymentResponse(xmlReader);
        } else if ("get-payments-report".equals(action)) {
            parsePaymentsReport(xmlReader);
        } else if ("get-ab".equals(action)) {
            parseAddressBook(xmlReader);
        } else if ("del-ab-item".equals(action)) {
            // Removes the row and saves the store without reading the reply, so store must be set
            // and the reply is taken as success.
            removeElement(currentItem);
            store.save();
            resultMessage = "\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u043f\u043b\u0430\u0442\u0435\u0436 \u0443\u0434\u0430\u043b\u0435\u043d";
        } else if ("add-ab-item".equals(action)) {
            parseAddItem(xmlReader);
        } else if ("month-list-bill".equals(action)) {
            parseAccountList(xmlReader);
        } else if ("new-bill".equals(action)) {
            // Only a fixed message is set; the list is not changed and the reply is not read.
            resultMessage = "\u0421\u0447\u0435\u0442 \u0432\u044b\u0441\u0442\u0430\u0432\u043b\u0435\u043d";
        } else if ("change-bill".equals(action)) {
            parseCancelBill(xmlReader);
        } else {
            if ("cancel-bill".equals(action)) {
                parseCancelBill(xmlReader);
            } else if ("get-card-type".equals(action)) {
                if (useCardPan) {
                    parseCardType(xmlReader);
                }else parseCardTypeIntl(xmlReader);
            }
        }
    }

    /**
     * Reads until the closing country tag; the text of the country element becomes resultMessage.
     */
    private void parseCardTypeIntl(XmlReader xmlReader) {
        while (xmlReader.getEventType() != 3 || !"country".equals(xmlReader.getName())) {
            if ("country".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                resultMessage = xmlReader.getText();
            }
            xmlReader.next();
        }
        // useRefFilter and refCode are static and only the WithRef variants set them. Once one
        // of those has run, every later card-type response is filtered against the last refCode,
        // even after a plain getCardType call.
        if(useRefFilter) {
            // With the filter on, country 643 allows the card only for ref 21013, and any other
            // country only for ref 21012; for example, country 398 with ref 21012 sets cardAllowed
            // to true.
            if("643".equals(resultMessage)) {
                cardAllowed =  refCode.equals("21013");
            } else {
                cardAllowed =  refCode.equals("21012");
            }
        }
    }

    /**
     * Like parseCardTypeIntl, but the country text VVC_CARD is replaced by the requested card
     * number.
     */
    private void parseCardType(XmlReader xmlReader) {
        while (xmlReader.getEventType() != 3 || !"country".equals(xmlReader.getName())) {
            if ("country".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                resultMessage = xmlReader.getText();
				if ("VVC_CARD".equals(resultMessage)) {
                    resultMessage = cardNumber;
                }
            }
            xmlReader.next();
        }
        // Country 643 allows the card only for ref 1963, the five listed countries only for ref
        // 1960, and any other country leaves cardAllowed at its previous value.
        if(useRefFilter) {
            if("643".equals(resultMessage)) {
                cardAllowed =  refCode.equals("1963") ;
            } else  if("268".equals(resultMessage) || "398".equals(resultMessage)
                    || "804".equals(resultMessage) || "860".equals(resultMessage)
                    || "762".equals(resultMessage)) {
                cardAllowed =  refCode.equals("1960");
            }
        }
    }

    /**
     * Null before any check response; after one, it holds the name and text of each extra element
     * in the reply.
     */
    public final Vector getExtraFields() {
        return extraFields;
    }

    public final int getResultCode() {
        return resultCode;
    }

    /**
     * A fresh Vector is made first, so a non-zero result-code still leaves an empty list rather
     * than the previous reply's fields.
     */
    private void parsePaymentResponse(XmlReader xmlReader) {
        extraFields = new Vector();
        while (xmlReader.getEventType() != 3 || !"response".equals(xmlReader.getName())) {
            int parseInt;
            if ("result-code".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                parseInt = Integer.parseInt(xmlReader.getText());
                if (parseInt != 0) {
                    resultMessage = RequestBuilder.errorText(parseInt);
                    return;
                }
            }
            // Records the per-payment result-code attribute, which getResultCode returns;
            // resultMessage is left null on this path.
            if ("payment".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                resultCode = Integer.parseInt(xmlReader.getAttribute("result-code"));
            }
            if ("extra".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                Vector fields = this.extraFields;
                boolean hidden = "1".equals(xmlReader.getAttribute("hidden"));
                boolean writable = "1".equals(xmlReader.getAttribute("writable"));
                boolean process = "1".equals(xmlReader.getAttribute("process"));
                fields.addElement(new ExtraField(xmlReader.getAttribute("name"), xmlReader.getText()));
            }
            xmlReader.next();
        }
    }

    /**
     * Clears the list first; any exception other than a bad id or p-id stops parsing, is printed,
     * leaves the rows read so far and leaves resultMessage null.
     */
    private void parsePaymentsReport(XmlReader xmlReader) {
        try {
            removeAllElements();
            while (xmlReader.getEventType() != 3 || !"p-list".equals(xmlReader.getName())) {
                if ("p".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                    PaymentItem paymentItem = new PaymentItem(null);
                    // Direction is 0 only for d equal to +; any other value, including a missing
                    // attribute, gives 1.
                    paymentItem.direction = (byte) ("+".equals(xmlReader.getAttribute("d")) ? 0 : 1);
                    paymentItem.date = xmlReader.getAttribute("t");
                    paymentItem.providerName = xmlReader.getAttribute("p");
                    paymentItem.reportAccount = xmlReader.getAttribute("a");
                    String sum = xmlReader.getAttribute("s");
                    int toCurrency = Integer.parseInt(xmlReader.getAttribute("to_c"));
                    paymentItem.amount = new Amount(sum, toCurrency);
                    paymentItem.status = Integer.parseInt(xmlReader.getAttribute("st"));
                    paymentItem.resultCode = Integer.parseInt(xmlReader.getAttribute("e"));
                    String fromSum = xmlReader.getAttribute("rs");
                    int fromCurrency = Integer.parseInt(xmlReader.getAttribute("from_c"));
                    // The source amount falls back to the target values, e.g. s=100, to_c=5, no rs
                    // and from_c=0 give fromAmount 100 in currency 5.
                    paymentItem.fromAmount = new Amount(fromSum == null ? sum : fromSum, fromCurrency == 0 ? toCurrency : fromCurrency);
                    String value = xmlReader.getAttribute("id");
                    if (value != null) {
                        // A missing or non-numeric id leaves the default transactionId; p-id is
                        // handled the same way below.
                        try {
                            paymentItem.transactionId = Long.parseLong(value);
                        } catch (Exception ignored) {
                        }
                    }
                    value = xmlReader.getAttribute("p-id");
                    if (value != null) {
                        try {
                            paymentItem.setProviderId(Integer.parseInt(value));
                        } catch (Exception ignored) {
                        }
                    }
                    paymentItem.source = xmlReader.getAttribute("from");
                    paymentItem.comment = xmlReader.getAttribute("cmnt");
                    // Kind 2 marks rows that came from a report.
                    paymentItem.kind = 2;
                    addElement(paymentItem);
                }
                xmlReader.next();
            }
            resultMessage = "\u041e\u0442\u0447\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the list, then builds one kind 1 row per book-item; rows whose provider cannot be
     * resolved after parsing are dropped.
     */
    private void parseAddressBook(XmlReader xmlReader) {
        removeAllElements();
        while (xmlReader.getEventType() != 3 || !"book-list".equals(xmlReader.getName())) {
            if ("book-item".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                PaymentItem paymentItem = new PaymentItem(null);
                paymentItem.kind = 1;
                paymentItem.extraValues = new Hashtable();
                String amountText = null;
                int currency = 0;
                // Reads child elements until this book-item closes, so each row only sees its own
                // elements.
                while (xmlReader.getEventType() != 3 || !"book-item".equals(xmlReader.getName())) {
                    if (xmlReader.getEventType() == 2) {
                        if ("id".equals(xmlReader.getName())) {
                            paymentItem.id = Integer.parseInt(xmlReader.getText());
                        } else if ("title".equals(xmlReader.getName())) {
                            paymentItem.favoriteName = xmlReader.getText();
                        } else if ("amount".equals(xmlReader.getName())) {
                            amountText = xmlReader.getText();
                        } else if ("to-cur".equals(xmlReader.getName())) {
                            currency = Integer.parseInt(xmlReader.getText());
                        } else if ("prv-id".equals(xmlReader.getName())) {
                            paymentItem.setProviderId(Integer.parseInt(xmlReader.getText()));
                        } else if ("account".equals(xmlReader.getName())) {
                            // The account element is stored under the key account, and an extra
                            // with that name is skipped so it cannot override it.
                            paymentItem.extraValues.put("account", xmlReader.getText());
                        } else if ("extra".equals(xmlReader.getName())) {
                            String name = xmlReader.getAttribute("name");
                            String text = xmlReader.getText();
                            // An extra named comment becomes the row comment instead of an extra
                            // value.
                            if ("comment".equals(name)) {
                                paymentItem.comment = text;
                            } else if (!"account".equals(name)) {
                                paymentItem.extraValues.put(name, text);
                            }
                        }
                    }
                    xmlReader.next();
                }
                // An amount is built only when both the amount text and a non-zero currency were
                // present.
                if (!(amountText == null || currency == 0)) {
                    paymentItem.amount = new Amount(amountText, currency);
                }
                if (paymentItem.getProvider() != null) {
                    addElement(paymentItem);
                }
            }
            xmlReader.next();
        }
        // The freshly loaded list is marked clean and saved; resultMessage stays null for this
        // action.
        dirty = false;
        store.save();
    }

    /**
     * Marks the item as a favorite and, when its id is 0, appends it and picks the second fixed
     * message instead of the first.
     */
    private void parseAddItem(XmlReader xmlReader) {
        currentItem.kind = 1;
        String str = "\u041f\u043b\u0430\u0442\u0435\u0436 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d";
        if (currentItem.id == 0) {
            addElement(currentItem);
            str = "\u041f\u043b\u0430\u0442\u0435\u0436 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d \u0432 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u0435";
        }
        while (!"add-list".equals(xmlReader.getName()) || xmlReader.getEventType() != 3) {
            // The server id replaces currentItem.id, then the first row with that id is swapped
            // for currentItem; when the item was just appended and no earlier row shares the id,
            // the match is currentItem itself.
            if ("id".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                currentItem.id = Integer.parseInt(xmlReader.getText());
                int id = currentItem.id;
                PaymentItem existing = null;
                int size = size();
                for (int i = 0; i < size; i++) {
                    PaymentItem candidate = (PaymentItem) elementAt(i);
                    if (candidate.id == id) {
                        existing = candidate;
                        break;
                    }
                }
                if (existing != null) {
                    setElementAt(currentItem, indexOf(existing));
                }
            }
            xmlReader.next();
        }
        // The message is set and the store saved even when the reply holds no id element.
        resultMessage = str;
        store.save();
    }

    /**
     * Clears the list and adds one kind 1 row per account element; each row is added before its
     * fields are read, so a parse error leaves a partly filled row in the list.
     */
    private void parseAccountList(XmlReader xmlReader) {
        removeAllElements();
        while (!"account-list".equals(xmlReader.getName()) || xmlReader.getEventType() != 3) {
            if ("account".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                PaymentItem paymentItem = new PaymentItem(null);
                paymentItem.kind = 3;
                addElement(paymentItem);
                String amountText = null;
                int currency = 0;
                while (!"account".equals(xmlReader.getName()) || xmlReader.getEventType() != 3) {
                    if ("id".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        paymentItem.id = Integer.parseInt(xmlReader.getText());
                    }
                    if ("term-ransaction".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        paymentItem.terminalTransaction = xmlReader.getText();
                    }
                    if ("from".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        // Nested from, to and src blocks are read to their own closing tags so
                        // their trm-id and amount elements cannot be mistaken for the outer ones.
                        while (!"from".equals(xmlReader.getName()) || xmlReader.getEventType() != 3) {
                            if ("trm-id".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                                paymentItem.fromTerminal = xmlReader.getText();
                            }
                            if ("prv".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                                paymentItem.fromProvider = xmlReader.getText();
                                // A non-numeric prv value is tolerated; fromProvider keeps the raw
                                // text either way.
                                try {
                                    int providerId = Integer.parseInt(paymentItem.fromProvider);
                                    new ProviderRegistry().findById(providerId);
                                } catch (Exception e) {
                                }
                            }
                            xmlReader.next();
                        }
                    }
                    if ("to".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        while (!"to".equals(xmlReader.getName()) || xmlReader.getEventType() != 3) {
                            if ("trm-id".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                                paymentItem.toTerminal = xmlReader.getText();
                            }
                            xmlReader.next();
                        }
                    }
                    if ("amount".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        amountText = xmlReader.getText();
                    }
                    if ("currency".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        currency = Integer.parseInt(xmlReader.getText());
                    }
                    if ("src".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        while (!"src".equals(xmlReader.getName()) || xmlReader.getEventType() != 3) {
                            if ("amount-lk".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                                paymentItem.cabinetAmount = xmlReader.getText();
                            }
                            if ("amount-mob".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                                xmlReader.getText();
                            }
                            if ("card-pay".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                                xmlReader.getText();
                            }
                            xmlReader.next();
                        }
                    }
                    if ("bill-date".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        paymentItem.date = xmlReader.getText();
                    }
                    if ("comment".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        paymentItem.comment = xmlReader.getText();
                    }
                    if ("status".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        paymentItem.status = Integer.parseInt(xmlReader.getText());
                    }
                    if ("direct".equals(xmlReader.getName()) && xmlReader.getEventType() == 2) {
                        paymentItem.direction = (byte) Integer.parseInt(xmlReader.getText());
                    }
                    xmlReader.next();
                }
                // Unlike the address book, an amount is always built here, even when the amount
                // text is null or the currency is 0.
                paymentItem.amount = new Amount(amountText, currency);
            }
            xmlReader.next();
        }
        // Clears the static favorites flag after every bill list, then sets a fixed message.
        favoritesLoaded = false;
        resultMessage = "\u0421\u043f\u0438\u0441\u043e\u043a \u0441\u0447\u0435\u0442\u043e\u0432 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d";
    }

    /**
     * Skips the reply up to the closing response tag, then removes currentItem; the store is not
     * saved on this path.
     */
    private void parseCancelBill(XmlReader xmlReader) {
        while (!"response".equals(xmlReader.getName()) || xmlReader.getEventType() != 3) {
            xmlReader.next();
        }
        removeElement(currentItem);
        resultMessage = "change-bill".equals(action) ? "\u0421\u0447\u0435\u0442 \u043e\u043f\u043b\u0430\u0447\u0435\u043d" : "\u0421\u0447\u0435\u0442 \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d";
    }

    /**
     * Null after appendXml and after any reply whose handler sets no text.
     */
    public final String getMessage() {
        return resultMessage;
    }

    /**
     * Record name under which the store saves and loads the rows.
     */
    public final String getRecordName() {
        return "favorites";
    }

    /**
     * Blank row the store fills when it reads a saved record.
     */
    public final Item newItem() {
        return new PaymentItem(null);
    }

    /**
     * Rows loaded into the shared instance are marked as favorites with kind 1; other instances
     * keep the kind the row already has.
     */
    public final void addItem(Item item) {
        addElement(item);
        if (this == instance) {
            ((PaymentItem) item).kind = 1;
        }
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final Enumeration enumerateItems() {
        return elements();
    }

    /**
     * true empties the list; false hands this list to XmlUtil.reset.
     */
    public final void clearItems(boolean removeAll) {
        if (removeAll) {
            removeAllElements();
        } else {
            XmlUtil.reset(this);
        }
    }

    /**
     * Static, so the flag applies to every instance; parseAccountList also clears it.
     */
    public static void setFavoritesLoaded(boolean loaded) {
        if (favoritesLoaded != loaded) {
            favoritesLoaded = loaded;
        }
    }

    public static boolean isFavoritesLoaded() {
        return favoritesLoaded;
    }

    /**
     * The progress message is set before loading, which needs the store of the shared instance.
     */
    public final void load(LoadCallback loadCallback) {
        if (loadCallback != null) {
            loadCallback.setMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u0445 \u043f\u043b\u0430\u0442\u0435\u0436\u0435\u0439");
        }
        this.store.load();
    }

    /**
     * Hands this list and a new FavoritesRequest to XmlUtil.schedule.
     */
    public final void requestFavorites() {
        XmlUtil.schedule(this, new FavoritesRequest((byte) 0));
    }

    public final int getKind() {
        return 1;
    }

    /**
     * Returns the recorded action, which is null until a request method has run.
     */
    public final String getRequestName(){
        return action;
    }

    public final int getPriority(){
        return 0;
    }

    public final String getFormat(){
        return "xml";
    }

}
