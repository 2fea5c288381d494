/*
 * Plain holder for one recipient's key and three name parts.
 */
package app.rennora;

public final class Recipient {
    public String uniKey;
    public String firstName;
    public String patronymic;
    public String surname;
}
