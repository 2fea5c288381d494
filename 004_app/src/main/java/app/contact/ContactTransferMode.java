package app.contact;

import app.payment.ExtraEntry;
import app.payment.FieldList;
import app.payment.Provider;
import app.payment.ProviderRegistry;

/** 
 * Класс, создающий способ перевода по системе CONTACT, и присоединяющий его 
 * к перечню способов выдачи.
 */
public final class ContactTransferMode
extends Provider {
    private static ContactTransferMode instance;

    /**
     * Возвращает зарегистрированный экземпляр.
     */
    public static ContactTransferMode getInstance() {
        // Returns null until init() has run.
        return instance;
    }

    /**
     * Создает перечень полей и саму запись для способа выдачи.
     */
    public static void init() {
        // Every init() call builds and registers a new instance.
        instance = new ContactTransferMode();
        ProviderRegistry.register(instance);
    }

    /**
     * Активирует список полей и аттрибутов данной записи.
     */
    protected ContactTransferMode() {
        // Fixed provider id; parentId attaches this entry to its parent group.
        this.providerId = 24166;
        this.parentId = 1652;
        this.title = "CONTACT";
        this.sortOrder = 2;
        initRate(643, 2.5, 5000, 0, 0);

        // The field order is the order added here: pickup point, three sender names, then three
        // recipient names.
        FieldList fl = new FieldList();

        /* Идентификатор точки выдачи средств: */
        ExtraEntry e = new ExtraEntry("account", "\\w{4}", 
                                      "Точка выдачи", 4, (byte) 0);
        fl.addElement(e);

        /* Идентификационные данные отправителя: */
        e = new ExtraEntry("from_name", "\\w+",
                           "Имя отправителя", 100, (byte) 0);
        fl.addElement(e);

        e = new ExtraEntry("from_name_f", "\\w+",
                           "Фамилия отправителя", 100, (byte) 0);
        fl.addElement(e);

        e = new ExtraEntry("from_name_p", "\\w+",
                           "Отчество отправителя", 100, (byte) 0);
        fl.addElement(e);

        /* Идентификационные данные получателя переводов: */
        e = new ExtraEntry("to_name", "\\w+", 
                           "Имя получателя", 100, (byte) 0);
        fl.addElement(e);

        e = new ExtraEntry("to_name_f", "\\w+",
                           "Фамилия получателя", 100, (byte) 0);
        fl.addElement(e);

        e = new ExtraEntry("to_name_p", "\\w+",
                           "Отчетсво получателя", 100, (byte) 0);
        fl.addElement(e);

        setFields(fl);
        reloadFields();
    }
}
