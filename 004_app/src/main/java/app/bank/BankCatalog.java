package app.bank;

import app.payment.FieldList;
import app.payment.Provider;
import app.payment.Requestable;

import app.util.XmlUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 
 * Создает форму для списка полей конкретного банка. 
 */
public final class BankCatalog extends Provider {
    public int headerCode;
    public int bankCount;

    /**
     * Whether the header gave -1 as the code count.
     */
    private boolean fullList = false;     // количество кодов в заголовке равно -1
    private String[] bankCodes = null;
    private String[] mfoNumbers = null;

    private String[] resourceNames;
    private boolean loaded = false; // повторная загрузка не выполняется

    public BankCatalog() {
        this.parentId = 929;
    }

    /**
     * Создает загрузчик списка банков.
     */
    public static Requestable createLoader() {
        return new BankLoader((byte) 0);
    }
    
    public final boolean accepts(BankEntry it) {
        // Required fields are always accepted; apart from the order-2 case below everything else
        // is rejected.
        if (it.required)
            return true;

        if (it.order == 2) {
            
            /* Поле с порядком 2 принимается, только если в заголовке
             * прочитан ровно один код банка. */
            if (mfoNumbers != null && mfoNumbers.length == 1)
                return true;
        }

        return false;
    }

    /**
     * Возвращает перечень полей, загружая его при первом обращении.
     */
    public final FieldList getFields() {
        // Fields are built on first use; pay_type and pfp are added after the resource fields.
        if (fields == null) {
            try {
                loadBanks();
                if (!loaded)
                    throw new IllegalStateException("bank fields not loaded");

                /* Добавляем поле способа зачисления платежа: */
                BankEntry payType = new BankEntry();
                // Required top-level field (parentId 0, kind 0); groupId comes from hashCode, so
                // it differs from the ids read from resources.
                payType.required = true;
                payType.name = "pay_type";
                payType.kind = 0;
                payType.groupId = payType.hashCode();
                payType.parentId = 0;
                // fields was replaced by a BankList inside loadBanks, so the cast holds once
                // loadBanks has run.
                payType.parent = (BankList)fields;
                fields.addElement(payType);

                /* Добавляем обязательное поле pfp: */
                BankEntry pfp = new BankEntry();
                pfp.required = true;
                pfp.name = "pfp";
                pfp.kind = 0;
                pfp.groupId = pfp.hashCode();
                pfp.parentId = 0;
                pfp.parent = (BankList)fields;
                fields.addElement(pfp);
            } catch (Exception e) {
                // loaded stays false, so a later call reads the resources again.
                loaded = false; /* произошла ошибка - повторить позже. */
                fields = null;
            }
        }
        return super.getFields();
    }

    /**
     * Читает из ресурсов для заданного провайдера заранее 
     * сформированный список полей и их описание.
     */
    public final void loadBanks() {
        /* Повторная загрузка не выполняется. */
        if (loaded) 
            return;

        // The header is read from "/banks/" followed by the provider id.
        InputStream res = null;
         
        try {
            /* Читаем из файла провайдера заголовочную информацию: */
            String filename = "/banks/" + providerId;
            res = this.getClass().getResourceAsStream(filename);
            // A header failure is printed and loading stops without setting loaded.
            readHeader(new DataInputStream(res));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            XmlUtil.close(res);
        }
        
        /* Создаем новый перечень полей. */
        fields = new BankList();
        fields.sort();
        
        /* Если в заголовке заданы коды банков или признак полного списка,
         * добавляем поле БИК. */
        if (fullList || (mfoNumbers != null && mfoNumbers.length != 0)) {

            // Nine-digit bank code field with order 2, so accepts() takes it only when exactly one
            // code was read.
            BankEntry account = new BankEntry();
            account.name = "mfo";
            account.pattern = "\\d{9}";
            account.title = "БИК банка";
            account.maxLength = 9;
            account.order = 2;
            account.groupId = account.hashCode();
            account.parentId = 0;
            account.kind = 0;
            account.parent = (BankList)fields;

            /* Единственный код банка подставляется как значение: */
            if (mfoNumbers.length == 1)
                account.value = mfoNumbers[0];
            // With fullList the code array is empty, so the field is added with no preset value.
            fields.addElement(account);
        }
        
        /* Проходим по всем файлам с полями формы. */
        for (int i=0; i<resourceNames.length; i++) {
            String filename = resourceNames[i];

            try {
                filename = "/banks/" + filename;
                res = this.getClass().getResourceAsStream(filename);
                DataInputStream dis = new DataInputStream(res);

                /* Читаем из данной секции все поля данного банка: */
                int count = dis.readInt();
                
                // Each resource file starts with an int count, followed by that many entries.
                for (int j=0; j<count; j++) {
                    BankEntry entry = new BankEntry();                    
                    entry.readFrom(dis);
                    fields.addElement(entry);
                }
                
                System.out.println(" [OK]");
            } catch (Exception e) {
                e.printStackTrace();
                // Stops at the first failing resource without setting loaded; the next call
                // creates a new list and loads again.
                return;
            } finally {
                XmlUtil.close(res);
            }
        }        
        loaded = true; /* форма может использоваться. */
    }

    private void readHeader(DataInputStream in)
    throws IOException {
        // Header layout: rate as raw double bits, min amount, headerCode, max amount, bankCount,
        // two booleans, then three counted lists: codes, bank codes and UTF file names.
        double rate = Double.longBitsToDouble(in.readLong());
        long minAmount = in.readLong();
        this.headerCode = in.readInt();
        long maxAmount = in.readLong();
        this.bankCount = in.readInt();
        initRate(643, rate, minAmount, 0, maxAmount);
            
        /* Два признака, значения которых не используются: */
        in.readBoolean();
        in.readBoolean();
            
        /* Читаем из заголовка коды банков: */
        int mfoCount = in.readInt();

        // -1 means the mfo field is added with no codes; any other negative count throws
        // NegativeArraySizeException below.
        if (mfoCount == -1) {
            mfoCount = 0;

            /* Значение -1 означает, что поле БИК добавляется без
             * заданных кодов. */
            fullList = true;
        }

        mfoNumbers = new String[mfoCount];

        for (int i=0; i<mfoCount; i++) {
            // Exactly one zero is prefixed, so 41234567 becomes "041234567"; only 8-digit values
            // come out as the 9 digits the mfo field expects.
            String mfo = "0" + String.valueOf(in.readInt());
            mfoNumbers[i] = mfo;
        }
        
        /* Коды хранятся в виде строк. */
        bankCodes = new String[in.readInt()];

        for (int i=0; i<bankCodes.length; i++) {
            String s = String.valueOf(in.readInt());
            bankCodes[i] = s;
        }
            
        /* Последние строки - имена файлов с полями формы
         * для ввода данных о счете. */
        resourceNames = new String[in.readInt()];
        
        for (int i=0; i<resourceNames.length; i++) {
            String filename = in.readUTF();
            resourceNames[i] = filename;
        }
    }
}
