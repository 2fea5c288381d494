package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import app.payment.model.Amount;

/**
 * One payment: the provider, the values of its fields (extras) and the amount, with what the
 * server reports about it. The same class holds a favourite (kind 1), a report row (kind 2) and a
 * bill (kind 3). Favourites are saved in the record store through read/write.
 */
public final class PaymentItem implements Item {
    private static long lastId;

    public Provider provider;
    public ProviderRegistry providers = new ProviderRegistry();
    private int providerId;
    private FieldList extras;
    /** Field values of a favourite or report row not yet matched to the provider's fields. */
    public Hashtable extraValues;

    public Amount amount;
    public Amount total;
    public Amount fromAmount;
    public String comment;
    /** A favourite's name, as the payment form keeps it and the address book sends it. */
    public String favoriteName;
    public String note;
    public String reference;
    public int id;
    public int kind;
    public int mode;
    public int status;
    public int resultCode;
    public boolean finalStatus;
    public boolean fatalError;
    public long transactionId;
    public String date;
    public byte direction;
    public String providerName;
    public String reportAccount;
    public String source;
    public String terminalTransaction;
    public String fromTerminal;
    public String fromProvider;
    public String toTerminal;
    public String cabinetAmount;
    public String billProvider;

    public PaymentItem(Provider provider) {
        this.provider = provider;
        if (provider != null) {
            providerId = provider.getProviderId();
            amount = new Amount(0L, provider.getDefaultRate().getCode());
        }
    }

    /** A new unique id, from the clock. */
    public static synchronized String newId() {
        long id = System.currentTimeMillis();
        lastId = id <= lastId ? lastId + 1 : id;
        return Long.toString(lastId);
    }

    public static String defaultValue() {
        return "";
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
        provider = null;
    }

    /** The provider, looked up in the catalogue by id when the item was read without it. */
    public Provider getProvider() {
        if (provider == null && providerId != 0) {
            provider = providers.findById(providerId);
        }
        return provider;
    }

    /** The item's own copy of the provider's fields, filled with the values it holds. */
    public FieldList getExtras() {
        if (extras == null) {
            Provider p = getProvider();
            FieldList fields = p == null ? null : p.getFields();
            extras = fields == null ? new FieldList() : fields.copy();
            if (extraValues != null) {
                for (Enumeration e = extraValues.keys(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    ExtraEntry entry = extras.find(name);
                    if (entry == null) {
                        extras.addElement(entry = ExtraEntry.create(name, null));
                    }
                    entry.value = (String) extraValues.get(name);
                }
            }
        }
        return extras;
    }

    /** Makes the item ready to open: its provider and fields resolved. */
    public PaymentItem resolve() {
        getExtras();
        return this;
    }

    /** The value of the main (account) field; empty when there is none. */
    public String getAccount() {
        ExtraEntry main = getExtras().getMainField();
        return main == null || main.value == null ? "" : main.value;
    }

    public String getValues() {
        return getAccount();
    }

    public String getTitle() {
        if (favoriteName != null && favoriteName.length() > 0) {
            return favoriteName;
        }
        return getProvider() == null ? providerName : getProvider().title;
    }

    /** Before sending: a transaction number, prepared fields, and a bill's own ids. */
    public void prepare() {
        if (transactionId == 0) {
            transactionId = Long.parseLong(newId());
        }
        FieldList list = getExtras();
        for (int i = 0; i < list.size(); i++) {
            ((ExtraEntry) list.elementAt(i)).prepare();
        }
        if (kind == 3) {
            toTerminal = getAccount();
            terminalTransaction = Long.toString(transactionId);
        }
    }

    public PaymentItem copy() {
        PaymentItem that = new PaymentItem(getProvider());
        that.providerId = providerId;
        that.extras = getExtras().copy();
        that.amount = amount;
        that.total = total;
        that.comment = comment;
        that.favoriteName = favoriteName;
        that.kind = kind;
        that.mode = mode;
        return that;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(id);
        out.writeUTF(favoriteName == null ? "" : favoriteName);
        out.writeInt(providerId);
        out.writeLong(amount == null ? 0 : amount.value);
        out.writeInt(amount == null ? 0 : amount.currency);
        out.writeUTF(comment == null ? "" : comment);
        FieldList list = getExtras();
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            ExtraEntry e = (ExtraEntry) list.elementAt(i);
            out.writeUTF(e.name == null ? "" : e.name);
            out.writeUTF(e.value == null ? "" : e.value);
        }
    }

    public void read(DataInputStream in) throws IOException {
        id = in.readInt();
        favoriteName = in.readUTF();
        setProviderId(in.readInt());
        long value = in.readLong();
        amount = new Amount(value, in.readInt());
        comment = in.readUTF();
        if (comment.length() == 0) {
            comment = null;
        }
        extras = null;
        extraValues = new Hashtable();
        for (int n = in.readInt(); n > 0; n--) {
            extraValues.put(in.readUTF(), in.readUTF());
        }
    }
}
