package app.bank;

import app.payment.ExtraEntry;

import app.util.Selectable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Поле ввода в форму платежа произвольного банка.
 * Может быть одного из трех видов:
 * 0. Обычное поле ввода.
 * 1. Вариант выбора в родительском списке.
 * 2. Список выбора, надпись которого берется у выбранного варианта.
 */
public final class BankEntry
extends ExtraEntry 
implements Selectable {

    /** Идентификатор списка доступных вариантов. */
    public int groupId;

    /** Имена зависимых полей. */
    private String[] childNames;

    /** Тип данного элемента (0, 1 или 2). */
    public byte kind;

    /** Вариант (идентификатор) родительского полоя ввода. */
    public int parentId;

    /** Ссылка на родительский список. */
    BankList parent;

    protected BankEntry() {
    }
    
    /**
     * Находит родительский поле ввода.
     */
    public final BankEntry findParent() {
        if (parent == null)
            return null;
        // parentId refers to the groupId of another entry in the same list.
        return parent.findById(parentId);
    }

    /**
     * Children are entries whose parentId equals this groupId; a new list is built on each call,
     * and null is returned when there is no parent list.
     */
    public final BankList children() {
        if (parent == null)
            return null;
        
        BankList list = new BankList();
        
        for (int i=0; i<parent.size(); i++) {
            BankEntry child = (BankEntry)parent.elementAt(i);
            if (child.parentId == groupId)
                list.addElement(child);
        }
        
        return list;
    }

    public final boolean hasChildren() {
        Vector children = children();

        if (children == null || children.size() <= 0)
            return false;
        return true;
    }
    
    public final boolean isDefaultSelected() {
        /* Вариант выбран, если значение родительского поля совпадает
         * с его именем. */
        if (kind == 1) {
            ExtraEntry parent = findParent();
            
            if (parent == null)
                return false;
            // An option counts as selected when the parent field's value equals the option's name.
            if (parent.value != null && parent.value.equals(name))
                return true;
            return false;
        }

        /* Прочие виды полей не выбираются. */
        return false;
    }

    public final void selectDefault() {
        /* Прочие поля не будут иметь автоматического выбора. */
        if (kind != 1)
            return;

        /* Выбираем данный вариант в родительском поле: */
        ExtraEntry parent = findParent();

        // Selecting writes this name into the parent, so any sibling option stops being selected.
        if (parent != null)
            parent.value = name;
    }

    /**
     * Проверяет, отображается ли поле.
     */
    public final boolean isVisible() {
        // Kind 2 lists are always shown, kind 1 options never are, and kind 0 fields are shown at
        // top level or while their parent option is selected.
        if (kind == 2)
            return true;
        if (kind == 1)
            return false;
            
        if (kind == 0) { 
            ExtraEntry parent = findParent();
            
            if (parent == null)
                return true;
            
            return findParent().isDefaultSelected();
        }

        /* Поле неизвестного вида отображается. */
        return true;
    }

    public final String getLabel() {
        if (kind == 2) {
            Vector children = children();
            
            // Uses the caption of the selected option; if none is selected, the entry's own label
            // is used.
            for (int i=0; i<children.size(); i++) {
                /* Отображаем надпись для выбранного объекта. */
                BankEntry e = ((BankEntry)children.elementAt(i));
                if (e.isDefaultSelected())
                    return e.title;
            }
        }
        
        /* По умолчанию возвращаем оригинальную надпись: */
        return super.getLabel();
    }

    public final void readFrom(DataInputStream dis)
    throws IOException {
        // Record layout: kind, groupId, parentId, name, caption, order; only kind 0 continues with
        // pattern, maxLength, an ignored boolean and the counted child names. It must match the
        // resource files byte for byte.
        kind = dis.readByte();
        groupId = dis.readInt();
        parentId = dis.readInt();
        name = dis.readUTF();
        title = dis.readUTF();
        order = dis.readInt();

        if (kind == 0) {
            pattern = dis.readUTF();
            maxLength = dis.readInt();
            dis.readBoolean();

            /* Читаем имена зависимых полей: */
            childNames = new String[dis.readInt()];

            for (int i=0; i<childNames.length; i++) {
                childNames[i] = dis.readUTF();
            }
        } 
    }

    /**
     * childNames is shared with the copy; parent is left unset, and BankList.copy sets it.
     */
    public final ExtraEntry copy() {
        BankEntry that = new BankEntry();
        that.groupId = groupId;
        that.kind = kind;
        that.parentId = parentId;
        that.childNames = childNames;
        that.copyFrom(this);
        return that;
    }

    /**
     * Сравнивает поля по атрибуту order.
     */
    public final int compareTo(Object other) {
        // Sorts in descending order, so higher order values come first; a non-BankEntry throws
        // ClassCastException.
        BankEntry them = (BankEntry)other;

        if (them.order > this.order)
            return 1;
        if (them.order < this.order)
            return -1;

        /* Поля с одинаковым порядком равны. */
        return 0;
    }
}
