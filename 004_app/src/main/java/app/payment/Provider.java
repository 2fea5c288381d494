/*
 * Represents one payment provider and also serves as its own request for the provider's details.
 * Title, sort order and hidden flag come from readFrom. fetchFields sends the object through
 * RequestBuilder, and parseXml fills the field list, commission tiers and currency rates from the
 * reply. From the account's stored balances and the provider's rating, it lazily builds a list of
 * payment options and picks one as selected. The selected option then gives the source service and
 * the currency. Parent, display name and icon are resolved on demand through ProviderRegistry and
 * kept in fields or static caches.
 */
package app.payment;

import app.payment.model.Amount;
import app.payment.model.CurrencyOption;
import app.payment.model.FixedOption;
import app.payment.model.Option;
import app.payment.model.PercentOption;
import app.payment.model.RangeOption;
import app.payment.model.Rate;
import app.payment.model.RateGroup;
import app.payment.model.ScaledOption;
import app.util.XmlReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Provider implements Entry, Cancelable {
    /**
     * Filled lazily by getParent from parentId; stays null until that first lookup finds
     * something.
     */
    private Provider parent = null;

    /**
     * When set, isFixedAmount reports a valid check and hasPendingUpdate reports an invalid one;
     * when null, both are false.
     */
    public Amount rateCheck = null;
    public int sortOrder = 0;
    public boolean hidden = false;
    /**
     * Null until parseXml or setFields fills it; getFields and loadFields hide it for hidden
     * providers.
     */
    protected FieldList fields = null;
    private boolean multiCurrency = false;
    /**
     * Filled by parseXml only for providers with a single commission tier, and emptied again at
     * each currency block.
     */
    private Vector rates = new Vector();
    /**
     * The first rate parsed, or one built on demand by getDefaultRate; its code steers which
     * option buildEntries selects.
     */
    private Rate defaultRate;
    /**
     * Created by parseXml only when more than one commission tier was read, so getRates needs a
     * multi-currency provider.
     */
    private RateGroup rateGroup;
    
    public int getKind() { return 2; }
    public final boolean isFeedbackRequest() { return false; }
    
    public FieldList getFields() {
        if (hidden)
            return null;

        return fields;
    }

    /**
     * Returns the cached list or, when there is none, starts a fetch with no listener and returns
     * whatever fields holds afterwards; a hidden provider gets null without any request.
     */
    public final FieldList loadFields() {
        if (hidden)
            return null;

        if (fields == null)
            fetchFields(null);

        return fields;
    }

    public final void setFields(FieldList newFields) {
        fields = newFields;
    }

    public final Vector getRates() {
        return rateGroup.getRates();
    }

    public final Rate getDefaultRate() {
        // With no rate known yet, a default rate with code 643 and zero percent, fixed sum and
        // limits is installed through initRate, which also rebuilds the options.
        if (defaultRate == null)
            initRate(643, 0, 0, 0, 0);

        return defaultRate;
    }

    public final void setDefaultRate(Rate newRate) {
        defaultRate = newRate;
    }

    public final void replaceDefaultRate(Rate newRate) {
        // Options and selection are dropped so that buildEntries rebuilds them and picks a
        // selection against the new rate's code.
        entries.removeAllElements();
        selected = null;
        setDefaultRate(newRate);
        buildEntries();
    }

    public final boolean isMultiCurrency() {
        return multiCurrency;
    }

    /**
     * Builds a rate from percent, fixed sum and min/max limits, with the other two Rate arguments
     * set to zero, and makes it the default.
     */
    public final void initRate(int code, double rate, long fixedAmount,
                               long min, long max) {
        Rate newRate = new Rate(code, rate, 0, fixedAmount, 0, min, max);
        replaceDefaultRate(newRate);
        buildEntries();
    }
    

    public int providerId = 0;
    public String title = "";
    public int parentId = 0;
    public Provider() {
        this(0);
    }

    public Provider(int providerId) {
       this.providerId = providerId;
    }

    public final Provider getParent() {
        // Only a missing parent is looked up again; parentId is then set to the found parent's id,
        // or to 0 when none is found, so later calls search for id 0.
        if (parent == null) {
            ProviderRegistry manager = new ProviderRegistry();
            parent = manager.findById(parentId);
            parentId = parent == null ? 0 : parent.getProviderId();
        }
        return parent;
    }

    // Providers 1, 2 and 3 are named after provider 901; the others after their topmost ancestor.
    public final String getDisplayName() {
        // Walks up the ancestors two levels per turn: for example, with provider 5 under 7 and 7
        // without a parent, the walk stops with root 7 and returns its title. NULL_PROVIDER counts
        // the same as no parent.
        Provider p = this;
        Provider root;
        search: {
            if (providerId != 1 && p.getProviderId() != 2 && p.getProviderId() != 3) {
                Provider parentProvider;
                do {
                    parentProvider = p.getParent();

                    if (parentProvider == null || parentProvider == ProviderRegistry.NULL_PROVIDER) {
                        root = p;
                        break search;
                    }
                } while ((p = parentProvider.getParent()) != null);

                root = parentProvider;
            } else {
                ProviderRegistry manager = new ProviderRegistry();
                root = manager.findById(901);
            }
        }

        // Root is null only when provider 901 is not found for ids 1 to 3.
        if (root == null)
            return getFallbackName();

        // Root equals this provider when it has no parent at all, and then the title of provider
        // 910 is used.
        if (root == this) {
            if (root.getProviderId() != 2 && root.getProviderId() != 1 &&
                root.getProviderId() != 3)
                return getFallbackName();

            if (unknownName == null) {
                ProviderRegistry manager = new ProviderRegistry();
                unknownName = manager.findById(901).title;
            }

            return unknownName;
        }

        return root.title;
    }
    /**
     * Titles of providers 901 and 910, each looked up once and shared by all providers; a null
     * title leaves the cache empty, so the lookup repeats.
     */
    private static String unknownName = null;
    private static String fallbackName = null;
    public static String getFallbackName() {
        if (fallbackName == null) {
            ProviderRegistry manager = new ProviderRegistry();
            fallbackName = manager.findById(910).title;
        }

        return fallbackName;
    }

    public final int getSelectedType() {
        // Builds the options first if nothing is selected yet.
        return getSelected().getType();
    }

    public final void setRating(Double rating) {
        // A non-null rating makes buildEntries add one operator-dependent option after the
        // currency options.
        this.rating = rating;
    }
    protected Double rating;
    
    public final void setSelected(Option o) {
        selected = o;
    }

    private Option selected = null;
    
    public final Option getSelected() {
        // May still return null when the account has no balances and no rating option applies.
        if (selected == null)
            buildEntries();

        return selected;
    }

    /**
     * Built only while empty, so a change of balances or rating shows only after
     * replaceDefaultRate clears it.
     */
    private Vector entries = new Vector();
    public final Vector getEntries() {
        buildEntries();
        return entries;
    }
    
    /**
     * Adds one CurrencyOption per stored balance. With a rating, it adds at most one more option,
     * chosen by the phone's operator (Beeline, MegaFon, MTS, Tele2). An empty result is rebuilt
     * on the next call.
     */
    private void buildEntries() {
        if (entries.size() == 0) {
            Vector newEntries = new Vector();
            final Provider self = this;
            // One CurrencyOption per stored balance, in the order of the account's balance list.
            final Vector codes = UserAccount.getInstance().balanceList;

            for (int i = 0; i < codes.size(); ++i) {
                Amount amount = ((Amount) codes.elementAt(i));
                int code = amount.currency;
                newEntries.addElement(new CurrencyOption(self, code));
            }

            // With no rating, only the currency options are offered.
            if (self.rating != null) {
                if (UserAccount.getInstance().isBeeline())
                    newEntries.addElement(new PercentOption(self,
                                                            self.rating));
                else if (UserAccount.getInstance().isMegafon())
                    newEntries.addElement(new FixedOption(self, self.rating));
                else if (UserAccount.getInstance().isMts())
                    newEntries.addElement(new RangeOption(self, self.rating));
                else if (UserAccount.getInstance().isTele2())
                    newEntries.addElement(new ScaledOption(self, self.rating));
            }

            entries = newEntries;
        }

        // Keeps the last option unless a type 7 option is selected whose rate code matches the
        // default rate. For example, with options A (type 3), B (type 7, code X) and C (type 7,
        // code Y) and default code X, B is chosen; with default Y, C replaces B. If there is no
        // type 7 option, the last option is chosen. getDefaultRate is only evaluated once a type 7
        // option is already selected.
        if (selected == null) {
            for (int i = 0; i < entries.size(); ++i) {
                if (selected == null || selected.getType() != 7 ||
                    selected.getRateCode() != getDefaultRate().getCode() &&
                    ((Option) entries.elementAt(i)).getType() == 7)
                    selected = (Option) entries.elementAt(i);
            }
        }
    }

    public final void reloadFields() {
        if (fields != null)
            fields.reload();
    }

    /** A provider with a valid rateCheck takes exactly that sum. */
    public final boolean isFixedAmount() {
        return rateCheck != null && rateCheck.isValid();
    }

    /** The service the money is taken from: that of the selected payment option. */
    public final int getSourceServiceId() {
        // Follows the selected option, so it builds the options first when none is selected.
        return getSelected().getCode();
    }

    /** The currency the money is taken in. */
    public final Currency getCurrency() {
        // The selected option's id serves both as the key for the account's currency code and as
        // the currency's own code.
        int code = getSelected().getId();
        return new Currency(UserAccount.getInstance().getCurrencyCode(code), code);
    }

    /** Applies a multi-currency rate whose sum range holds the payment. */
    public final void addRange(Rate range) {
        // Only swaps the default rate; unlike replaceDefaultRate, the options and the selection
        // are left as they are.
        setDefaultRate(range);
    }

    public final boolean hasPendingUpdate() {
        return rateCheck != null && !rateCheck.isValid();
    }

    /**
     * A record holds the UTF title, one int that is read and discarded, the int sort order and the
     * hidden flag. Provider id, parent id and rating are set from the index entry by
     * ProviderRegistry.
     */
    public final void readFrom(DataInputStream input) throws IOException {
        title = input.readUTF();
        input.readInt();
        sortOrder = input.readInt();
        hidden = input.readBoolean();
    }

    public String toString() {
        return title;
    }

    public final int compareTo(Object o) {
        // Orders providers by ascending sortOrder, with equal orders comparing as 0; the argument
        // must be a Provider.
        Provider p = (Provider)o;
        if (this.sortOrder > p.sortOrder)
            return 1;
        if (this.sortOrder < p.sortOrder)
            return -1;

        return 0;
    }

    /**
     * Keyed by the Provider object itself, and Provider defines no equals or hashCode, so a
     * provider freshly read from resources gets its own lookup.
     */
    private static Hashtable imageCache = new Hashtable();

    public final Image getIcon() {
        Image result = (Image)imageCache.get(this);

        if (result != null)
            return result;

        try {
            // Ids 1, 2, 3 and 42 have their own images. Children of provider 900 share the image
            // of id 3, and other providers get the hidden or default icon. A provider without a
            // parent gets null, and nothing is cached for it.
            switch (providerId) {
                case 1:
                    result = Image.createImage("/providers/mts.png");
                    break;
                case 2:
                    result = Image.createImage("/providers/beeline.png");
                    break;
                case 3:
                    result = Image.createImage("/providers/megafon.png");
                    break;
                case 42:
                    result = Image.createImage("/providers/tele2.png");
                    break;
                default:
                    Provider parent = getParent();
                    if (parent != null) {
                        if (parent.getProviderId() == 900)
                            result = Image.createImage("/providers/megafon.png");
                        else if (hidden)
                            result = Icons.hiddenIcon;
                        else
                            result = Icons.defaultIcon;
                    }
                    break;
            }

            if (result != null)
                imageCache.put(this, result);
        } catch (Exception e) {
            // A failed image load is printed and returns null, leaving the cache untouched so the
            // next call tries again.
            e.printStackTrace();
        }

        return result;
    }

    public final int getProviderId() {
        return providerId;
    }

    public final int getParentId() {
        return parentId;
    }

    public final void fetchFields(ResponseListener listener) {
        new RequestBuilder().send(this, listener);
    }

    public final String getRequestName() {
        return "get-provider-info";
    }

    public final void appendXml(StringBuffer sb) {
        // For provider 5 the body reads <pid>5</pid> followed by the with_methods extra element
        // set to true.
        sb.append("<pid>")
          .append(providerId)
          .append("</pid>");
        sb.append("<extra name=\"with_methods\">true</extra>");
    }

    public final int getPriority() {
        return 0;
    }

    public final String getFormat() {
        return "xml";
    }

    public final String getMessage() {
        return null;
    }

    // Reader event types: 1 end of document, 2 start tag, 3 end tag.
    public final void parseXml(XmlReader reader) {
        // Six parallel lists hold one commission tier per index. Each starts with a single zero
        // tier, so a ccy block with no preceding cms block still yields one rate with zero
        // commission.
        Vector percentCollection = new Vector();
        Vector minCollection = new Vector();
        Vector maxCollection = new Vector();
        Vector fixedCollection = new Vector();
        Vector fromCollection = new Vector();
        Vector toCollection = new Vector();

        percentCollection.addElement("0");
        minCollection.addElement("0");
        maxCollection.addElement("0");
        fixedCollection.addElement("0");
        fromCollection.addElement("0");
        toCollection.addElement("0");
        // Currency limits used when a c element has no min or max attribute.
        String localMin = "0";
        String localMax = "15000";

        // Only content between the prv start and end tags is read. Each inner loop advances until
        // the end tag of its own block.
        while (reader.getEventType() != 1) {
            if (reader.getEventType() == 2 &&
                "prv".equals(reader.getName())) {
                while (!(reader.getEventType() == 3 &&
                         "prv".equals(reader.getName()))) {
                    if (reader.getEventType() == 2) {
                        if ("fields".equals(reader.getName())) {
                            // Each fields block replaces the previous field list.
                            fields = new FieldList();

                            while (!(reader.getEventType() == 3 &&
                                     "fields".equals(reader.getName()))) {
                                if (reader.getEventType() == 2 &&
                                    "field".equals(reader.getName())) {
                                    ExtraEntry field = new ExtraEntry();
                                    // A field the server lists is one the payment needs.
                                    field.required = true;

                                    field.name = reader.getAttribute("fn");
                                    field.title = reader.getAttribute("ft");

                                    String type = reader.getAttribute("type");

                                    // An untyped field takes its maximum length from fl and its
                                    // pattern from frgx.
                                    if (type == null) {
                                        field.maxLength =
                                                Integer.parseInt(reader.getAttribute("fl"));
                                        field.pattern = reader.getAttribute("frgx");
                                    } else {
                                        if ("enum".equals(type)) {
                                            // The e children give the titles from attribute t and
                                            // the values from their text, kept at matching
                                            // positions in the two lists.
                                            field.enumValues = new Vector();
                                            field.enumTitles = new Vector();

                                            while (!(reader.getEventType() == 3
                                                     && "field".equals(reader.getName()))) {
                                                if (reader.getEventType() == 2
                                                    && "e".equals(reader.getName())) {
                                                    field.enumTitles.addElement(reader.getAttribute("t"));
                                                    field.enumValues.addElement(reader.getText());
                                                }

                                                reader.next();
                                            }
                                        } else if ("const".equals(type)) {
                                            // Skips to the first value element, then walks the
                                            // consecutive value elements until one has a pid equal
                                            // to this provider's id, such as pid="42" for provider
                                            // 42. Its val becomes the constant. Events without a
                                            // name are skipped between value tags.
                                            while (!"value".equals(reader.getName())) {
                                                reader.next();
                                            }

                                            while ("value".equals(reader.getName())) {
                                                String pidStr =
                                                        Integer.toString(providerId);

                                                if (pidStr.equals(reader.getAttribute("pid"))) {
                                                    field.constValue =
                                                            reader.getAttribute("val");
                                                    break;
                                                } else {
                                                    reader.next();

                                                    while (reader.getName() == null) {
                                                        reader.next();
                                                    }
                                                }
                                            }

                                            field.isConst = true;
                                        }
                                    }

                                    fields.addElement(field);
                                }

                                reader.next();
                            }
                        } else if ("ccy".equals(reader.getName())) {
                            // Tiers read so far decide the layout: more than one tier makes the
                            // provider multi-currency with a fresh rate group.
                            rates.removeAllElements();

                            if (percentCollection.size() > 1) {
                                multiCurrency = true;
                                rateGroup = new RateGroup();
                            }

                            while (!(reader.getEventType() == 3 &&
                                     "ccy".equals(reader.getName()))) {
                                if (reader.getEventType() == 2 &&
                                    "c".equals(reader.getName())) {
                                    // Each currency element yields one rate per tier, so 2 tiers
                                    // and 3 currencies give 6 rates. The cms block must come
                                    // before ccy for its tiers to apply here.
                                    int count = percentCollection.size();

                                    for (int i = 0; i < count; ++i) {
                                        Rate newRate = new Rate(
                                                                Integer.parseInt(reader.getAttribute("code")),
                                                                Double.parseDouble((String)percentCollection.elementAt(i)),
                                                                Amount.parse((String)fixedCollection.elementAt(i)),
                                                                Amount.parse((String)minCollection.elementAt(i)),
                                                                Amount.parse((String)maxCollection.elementAt(i)),
                                                                Amount.parse(reader.getAttribute("min") == null ? localMin :
                                                                             reader.getAttribute("min")),
                                                                Amount.parse(reader.getAttribute("max") == null ? localMax :
                                                                             reader.getAttribute("max")));

                                        // In the multi-currency case each rate also gets the
                                        // tier's from/to sum range. The first tier of the first
                                        // currency becomes the default unless a default already
                                        // exists.
                                        if (multiCurrency) {
                                            newRate.setFrom(Amount.parse((String)fromCollection.elementAt(i)));
                                            newRate.setTo(Amount.parse((String)toCollection.elementAt(i)));
                                            rateGroup.addRate(newRate);

                                            if (defaultRate == null &&
                                                i == 0)
                                                defaultRate = newRate;
                                        } else {
                                            // With a single tier, the first currency's rate
                                            // becomes the default and every rate goes to the plain
                                            // list.
                                            if (defaultRate == null)
                                                defaultRate = newRate;

                                            rates.addElement(newRate);
                                        }
                                    }
                                }

                                reader.next();
                            }
                        } else if ("cms".equals(reader.getName())) {
                            // A cms block drops the initial zero tier; each cmn element then adds
                            // one tier, whose attributes are stored as strings for the ccy block
                            // to parse.
                            percentCollection.removeAllElements();
                            minCollection.removeAllElements();
                            maxCollection.removeAllElements();
                            fixedCollection.removeAllElements();
                            fromCollection.removeAllElements();
                            toCollection.removeAllElements();

                            while (!(reader.getEventType() == 3 &&
                                     "cms".equals(reader.getName()))) {
                                if (reader.getEventType() == 2 &&
                                    "cmn".equals(reader.getName())) {
                                    percentCollection.addElement(reader.getAttribute("c"));
                                    minCollection.addElement(reader.getAttribute("min"));
                                    maxCollection.addElement(reader.getAttribute("max"));
                                    fixedCollection.addElement(reader.getAttribute("fix"));
                                    fromCollection.addElement(reader.getAttribute("from"));
                                    toCollection.addElement(reader.getAttribute("to"));
                                }

                                reader.next();
                            }
                        } else if ("methods".equals(reader.getName())) {
                            // The methods block is passed over up to its end tag without storing
                            // anything.
                            while (!(reader.getEventType() == 3 &&
                                     "methods".equals(reader.getName()))) {
                                if (reader.getEventType() == 2) {
                                    // method entries are skipped
                                    "m".equals(reader.getName());
                                }

                                reader.next();
                            }
                        }
                    }

                    reader.next();
                }
            }

            reader.next();
        }

        System.out.println("FieldList: " +
                           FieldList.getInstance().toString());
    }
}
