/*
 * Registers a group of airline ticket providers in ProviderRegistry. populate may first register a
 * hidden parent entry whose id is defaultCode. It then builds eight Airline providers, sets
 * parentId to that same id on each and registers them with sort orders 1 to 8. The constructor
 * gives every Airline its single booking-code input field, so populate only fills in title, id,
 * order, site address and rate.
 */
package app.airline;

import app.payment.ExtraEntry;
import app.payment.FieldList;
import app.payment.Provider;
import app.payment.ProviderRegistry;

/**
 * Создает перечней поставщиков авиабилетов.
 */
public final class Airline
extends Provider {
    /**
     * Parent id shared by the hidden entry and every airline. It is read each time populate runs,
     * so changing it before the call moves the whole group together.
     */
    public static int defaultCode = 930;

    public String url;

    /**
     * When groupListed is false, the parent entry is registered before any child that points to
     * it. When it is true, no parent is created here, and the result of the registry lookup is not
     * kept.
     */
    public static void populate(boolean groupListed) {
        // The hidden parent entry is registered here only when groupListed is false.
        if (!groupListed) {
            Provider p = new Provider();
            p.providerId = defaultCode;
            p.title = "Авиабилеты";
            p.sortOrder = 13;
            p.hidden = true;
            ProviderRegistry.register(p);
        } else {
            ProviderRegistry reg = new ProviderRegistry();
            reg.findById(defaultCode);
        }

        Airline s7 = new Airline();
        s7.title = "S7";
        s7.providerId = 982;
        s7.sortOrder = 1;
        s7.url = "http://www.s7.ru";
        // Every airline passes the same first argument to initRate. Only S7 and SkyExpress pass a
        // non-zero second argument (3.0); the other six pass 0.0.
        s7.initRate(643, 3.0, 0, 0, 0);
        s7.parentId = defaultCode;
        ProviderRegistry.register(s7);
        
        Airline skyex = new Airline();
        skyex.title = "SkyExpress";
        skyex.providerId = 649;
        skyex.sortOrder = 2;
        skyex.url = "http://www.skyexpress.ru";
        skyex.initRate(643, 3.0, 0, 0, 0);
        skyex.parentId = defaultCode;
        ProviderRegistry.register(skyex);

        Airline vimair = new Airline();
        vimair.title = "Vim airlines";
        vimair.providerId = 22540;
        vimair.sortOrder = 3;
        vimair.url = "http://www.vim-avia.com/";
        vimair.initRate(643, 0.0, 0, 0, 0);
        vimair.parentId = defaultCode;
        ProviderRegistry.register(vimair);

        Airline nordavia = new Airline();
        nordavia.title = "Нордавиа";
        nordavia.providerId = 1268;
        nordavia.sortOrder = 4;
        nordavia.url = "http://www.nordavia.ru/";
        nordavia.initRate(643, 0.0, 0, 0, 0);
        nordavia.parentId = defaultCode;
        ProviderRegistry.register(nordavia);

        Airline uralairl = new Airline();
        uralairl.title = "Уральские Авиалинии";
        uralairl.providerId = 20230;
        uralairl.sortOrder = 5;
        uralairl.url = "http://www.uralairlines.ru";
        uralairl.initRate(643, 0.0, 0, 0, 0);
        uralairl.parentId = defaultCode;
        ProviderRegistry.register(uralairl);

        Airline rusline = new Airline();
        rusline.title = "RusLine";
        rusline.providerId = 21314;
        rusline.sortOrder = 6;
        rusline.url = "http://www.rusline.aero";
        rusline.initRate(643, 0.0, 0, 0, 0);
        rusline.parentId = defaultCode;
        ProviderRegistry.register(rusline);

        Airline aeroflot = new Airline();
        aeroflot.title = "АЭРОФЛОТ Российские авиалинии";
        aeroflot.providerId = 20536;
        aeroflot.sortOrder = 7;
        aeroflot.url = "http://www.aeroflot.ru";
        aeroflot.initRate(643, 0.0, 0, 0, 0);
        aeroflot.parentId = defaultCode;
        ProviderRegistry.register(aeroflot);

        Airline yakutia = new Airline();
        yakutia.title = "Авиакомпания Якутия";
        yakutia.providerId = 22900;
        yakutia.sortOrder = 8;
        yakutia.url = "http://www.yakutia.aero";
        yakutia.initRate(643, 0.0, 0, 0, 0);
        yakutia.parentId = defaultCode;
        ProviderRegistry.register(yakutia);
    }

    /**
     * Each instance builds its own FieldList holding one entry named account, with pattern \\w+
     * (one or more word characters), label Код брони and the value 15. setFields runs before
     * reloadFields, so the reload sees that list.
     */
    public Airline() {
        FieldList fl = new FieldList();
        ExtraEntry e = new ExtraEntry("account", "\\w+", "Код брони", 15, (byte) 0);
        fl.addElement(e);
        setFields(fl);
        reloadFields();
    }
}
