package utils.loggingframework.targets.email;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Used to contain names and values contained in an event.
 */
public class EmailAddressMap {

    /**
     * Insertion order is kept, so getAllEmailKeys lists keys in the order they were first added.
     * Values only arrive through addEntry as Strings, which keeps the cast in
     * getEmailAddressForKey valid.
     */
    private LinkedHashMap map = new LinkedHashMap(4);


    public EmailAddressMap() {
    }


    /**
     * @return an array of all the keys that have been added.
     */
    public String[] getAllEmailKeys() {
        String[] result = new String[map.keySet().size()];
        Iterator it = map.keySet().iterator();
        int count = 0;
        while (it.hasNext()) {
            // Concatenating with "" turns a null key into the text "null" instead of leaving a
            // null element.
            result[count++] = it.next() + "";
        }
        return result;
    }


    /**
     * Stores an email address based on a setting found in an event of this
     * type. The key parameter is some sort of "tag" to identify this email
     * address. For example, events related to an invoice going out from an
     * accounting system might need to have the invoice's sales manager included
     * in the list of email recipients rather than all of them every time. For
     * this instance, the email adddress sent into the event could have "sales
     * manager" for a key.
     *
     * @param key a simple descriptive name for the email address (unique within
     * this event)
     * @param emailAddress the email address to record under the given key.
     */
    public void addEntry(String key, String emailAddress) {
        // A repeated key replaces the earlier address but keeps its original position in the key
        // order.
        map.put(key, emailAddress);
    }


    /**
     * @return the internal email address that may be used when the given email
     * keyword is encountered, or null if there is no match.
     */
    public String getEmailAddressForKey(String emailKeyword) {
        // Matching is exact and case-sensitive. EmailTarget trims the key before calling.
        return (String) map.get(emailKeyword);
    }

}
