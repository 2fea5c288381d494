/*
 * Holds the BankEntry items of a bank payment form, where entries refer to each other by id.
 * findById resolves an entry by its groupId. findAccount and setAccount walk from a selector
 * field, through its chosen option, to the account field. copy clones each entry and points it at
 * the new list, so parent lookups stay inside the copy.
 */
package app.bank;

import app.payment.ExtraEntry;
import app.payment.FieldList;

import java.util.Vector;

/**
 * Перечень полей формы платежа произвольного банка.
 */
public final class BankList
extends FieldList {

    public BankList() {
        new Vector();
    }

    public final ExtraEntry findAccount() {
        /* При отсутствии нужных полей возвращается null: */
        try {
            BankEntry acctype = (BankEntry)find("account_type");
            // The walk finds account_type, takes the child named by its current value, then looks
            // among that option's children for account. If that finds nothing, the same walk
            // starts from oper_type.
            ExtraEntry e = ((BankEntry)acctype.children().find(acctype.value)
                            ).children().find("account");

            if (e == null) {
                BankEntry opertype = (BankEntry)find("oper_type");
                e = ((BankEntry)opertype.children().find(opertype.value)
                      ).children().find("account");
            }

            return e;            
        } catch (Exception e) {
            return null;
        }
    }

    public final void setAccount(String value) {
        // Same walk as findAccount, but with no catch, so a missing step throws to the caller.
        BankEntry acctype = (BankEntry)find("account_type");
        BankEntry e = (BankEntry)((BankEntry)acctype.children().find(acctype.value)
                                  ).children().find("account");

        if (e == null) {
            BankEntry opertype = (BankEntry)find("oper_type");
            e = (BankEntry)((BankEntry)opertype.children().find(opertype.value)
                            ).children().find("account");
        }

        e.value = value;
    }

    public final BankEntry findById(int id) {
        for (int i=0; i<size(); i++) {
            BankEntry e = (BankEntry)elementAt(i);
            // If groupIds repeat, the first entry in list order wins.
            if (id == e.groupId)
                return e;
        }
        return null;
    }

    public final FieldList copy() {
        BankList that = new BankList();
        for (int i=0; i<size(); i++) {
            BankEntry e = (BankEntry)((BankEntry)elementAt(i)).copy();
            e.parent = that;
            that.addElement(e);
        }        
        return that;
    }
}
