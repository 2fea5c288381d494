/*
 * Holds user preferences in one lazily created shared instance, with defaults set in the
 * constructor. It persists four flags under the record name config through a RecordStoreManager
 * built around this object. load sets an optional progress message, then has the store bring the
 * record back through read.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Process-wide settings singleton that is also its own storable item: enumerateItems yields only
 * itself, and store persists it through load and save.
 */
public final class AppSettings implements Requestable, Item, Storable {
    /**
     * Assigned by getInstance on its first call and returned unchanged afterwards.
     */
    public static AppSettings instance;
    private final RecordStoreManager store;

    public boolean notifyEnabled;
    private boolean debugMode;
    public boolean vibrate;
    public boolean secureMode;
    public String password;
    public String confirmPassword;
    public boolean autoLogin;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Secure mode, notifications and auto login start on, debug and vibrate start off, and there
     * is no password. The store is created with this object as its owner.
     */
    protected AppSettings() {
        debugMode = false;
        vibrate = false;
        secureMode = true;
        notifyEnabled = true;
        autoLogin = true;
        password = null;

        store = new RecordStoreManager(this);
    }

    public Item newItem() {
        return this;
    }

    public RecordStoreManager getStore() {
        return store;
    }

    public String getRecordName() {
        return "config";
    }

    /**
     * Ignored, because the settings are a single fixed item with no child list or dirty state to
     * update.
     */
    public void setDirty(boolean status) {
    }

    public void addItem(Item item) {
    }

    public Enumeration enumerateItems() {
        Vector childs = new Vector(1);
        childs.addElement(this);
        return childs.elements();
    }


    /**
     * Must read in the same order that write emits: four booleans, then a UTF string that is
     * discarded. Changing one method without the other loads stored records into the wrong fields.
     */
    public void read(DataInputStream is) throws IOException {
        notifyEnabled = is.readBoolean();
        debugMode = is.readBoolean();
        vibrate = is.readBoolean();
        secureMode = is.readBoolean();
        is.readUTF();
    }

    /**
     * Only these four flags are stored, plus an empty string that read skips. password,
     * confirmPassword and autoLogin keep only their in-memory values.
     */
    public void write(DataOutputStream os) throws IOException {
        os.writeBoolean(notifyEnabled);
        os.writeBoolean(debugMode);
        os.writeBoolean(vibrate);
        os.writeBoolean(secureMode);
        os.writeUTF("");
    }


    /**
     * True only when both entries are non-empty and differ. For example, "abc" and "abd" gives
     * true, while "abc" and "" gives false.
     */
    public boolean isPasswordChanged() {
        return password != null && password.length() != 0
                && confirmPassword != null && confirmPassword.length() != 0
                && !password.equals(confirmPassword);
    }

    public void load(LoadCallback callback) {

        if (callback != null) {
            callback.setMessage("Загрузка пользовательских настроек");
        }
        store.load();
    }

    /**
     * Null and zero-length strings both count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String str) {
        if (str == null || str.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

}
