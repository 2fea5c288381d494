/*
 * Builds and exposes a single lazily created transfer provider with a fixed field list, two
 * transfer type labels and a country list. The private constructor sets the identity, sort order
 * and an initial rate, registers the fields, fills both lists, then calls reloadFields once
 * everything is in place. load reports progress through an optional callback and registers a
 * provider with the registry.
 */
package app.rennora;

import app.payment.ExtraEntry;
import app.payment.FieldList;
import app.payment.LoadCallback;
import app.payment.Provider;
import app.payment.ProviderRegistry;
import app.payment.Requestable;
import app.payment.UserAccount;

import java.util.Vector;

/**
 * Singleton provider for Rennora transfers. getInstance hands out the shared instance, and the
 * constructor fills in the fields, transfer types and countries.
 */
public final class RennoraProvider extends Provider implements Requestable {
    /**
     * Null until the first getInstance call creates it.
     */
    private static RennoraProvider instance = null;
    /**
     * Shared field definitions: each has a parameter name, a validation regular expression, a
     * display title and a trailing integer.
     */
    private static ExtraEntry cardField = new ExtraEntry("card", "\\d+", "Номер Rennora карты", 3);
    private static ExtraEntry senderSurnameField = new ExtraEntry("rem-sname", "\\w+", "Фамилия отправителя", 1);
    private static ExtraEntry senderNameField = new ExtraEntry("rem-fname", "\\w+", "Имя отправителя", 1);
    /**
     * The patronymic patterns use \w* instead of \w+, so an empty patronymic matches, while
     * surnames and first names need at least one word character.
     */
    private static ExtraEntry senderPatronymicField = new ExtraEntry("rem-pname", "\\w*", "Отчество отправителя", 1);
    private static ExtraEntry recipientSurnameField = new ExtraEntry("rec-sname", "\\w+", "Фамилия получателя", 2);
    private static ExtraEntry recipientNameField = new ExtraEntry("rec-fname", "\\w+", "Имя получателя", 2);
    private static ExtraEntry recipientPatronymicField = new ExtraEntry("rec-pname", "\\w*", "Отчество получателя", 2);
    /**
     * Capacity 8 only sizes the vector at first; the constructor adds 17 countries and the vector
     * grows to fit.
     */
    private final Vector countryList = new Vector(8);
    private final Vector transferTypes = new Vector(2);

    /**
     * Returns the same instance on every call after the first.
     */
    public static RennoraProvider getInstance() {
        if(instance == null)
            instance = new RennoraProvider();
        
        return instance;
    }

    private RennoraProvider() {
        super();
        title = "Юнистрим";
        parentId = 1652;
        sortOrder = 2;
        // Uses the same currency code and percentage that CurrencyListener applies for RUB, with
        // different remaining arguments.
        initRate(643, 2.500000D, 5000L, 0L, 0L);
        providerId = 1472;
        FieldList list = new FieldList();
        // Unlike the other entries, uni-key has no title; its name matches the attribute that
        // RecipientList stores as Recipient.uniKey, as the rec-* and rem-* names match their XML
        // attributes.
        list.addElement(new ExtraEntry("uni-key", "\\w+", null, 0));
        list.addElement(cardField);
        list.addElement(senderSurnameField);
        list.addElement(senderNameField);
        list.addElement(senderPatronymicField);
        list.addElement(recipientSurnameField);
        list.addElement(recipientNameField);
        list.addElement(recipientPatronymicField);
        // Filled from the phone that UserAccount holds when the singleton is first built.
        list.addElement(ExtraEntry.create("account", UserAccount.getInstance().getPhone()));
        setFields(list);
        transferTypes.addElement("ФИО");
        transferTypes.addElement("Карта Rennora");
        // The third argument is true for the first eight countries and false for the remaining
        // nine.
        countryList.addElement(new Country("Россия", 27, true));
        countryList.addElement(new Country("Армения", 30, true));
        countryList.addElement(new Country("Грузия", 95, true));
        countryList.addElement(new Country("Казахстан", 572, true));
        countryList.addElement(new Country("Киргизия", 481, true));
        countryList.addElement(new Country("Молдавия", 227, true));
        countryList.addElement(new Country("Таджикистан", 1507, true));
        countryList.addElement(new Country("Украина", 133, true));
        countryList.addElement(new Country("Узбекистан", 1313, false));
        countryList.addElement(new Country("Болгария", 811, false));
        countryList.addElement(new Country("Великобритания", 840, false));
        countryList.addElement(new Country("Греция", 8240, false));
        countryList.addElement(new Country("Израиль", 8241, false));
        countryList.addElement(new Country("Кипр", 8267, false));
        countryList.addElement(new Country("Монголия", 2521, false));
        countryList.addElement(new Country("Сербия", 289880, false));
        countryList.addElement(new Country("Чехия", 1469, false));
        // Called last, after setFields and the list setup, so it sees the complete field list.
        reloadFields();
    }

    public final Vector getCountries() {
        return countryList;
    }

    /**
     * The callback may be null, in which case no message is set.
     */
    public final void load(LoadCallback callback) {
        if(callback != null)
            callback.setMessage("Загрузка провайдера Юнистрим");

        // Registers a newly constructed provider, separate from the instance held by getInstance.
        ProviderRegistry.register(new RennoraProvider());
    }
}
