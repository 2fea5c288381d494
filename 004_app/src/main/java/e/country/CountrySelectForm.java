/*
 * This payment form replaces the country extra with a choice list of fixed country codes and hides
 * the control code extra. addField builds the list, preselecting the country whose code equals the
 * extra's stored value, or the first one otherwise. onCommand writes the chosen country's code
 * back into the payment's country extra before the inherited handling runs.
 */
package e.country;

import app.payment.AppSettings;
import app.payment.ExtraEntry;
import app.payment.PaymentForm;

import app.rennora.Country;

import app.faq.Label;
import app.faq.ChoiceList;
import app.faq.Widget;

import app.util.XmlUtil;

import java.util.Vector;


public final class CountrySelectForm extends PaymentForm {
    /**
     * The list is filled only when the country extra is added, so a second country entry would
     * append all seventeen countries again.
     */
    private final Vector countries;
    private ChoiceList countryList;

    public CountrySelectForm() {
        countries = new Vector(8);

        Label.createText("");
    }

    protected final void addField(ExtraEntry entry) {
        if ("country".equals(entry.name)) {
            countries.addElement(new Country("", 27, true));
            countries.addElement(new Country("", 30, true));
            countries.addElement(new Country("", 95, true));
            countries.addElement(new Country("", 572, true));
            countries.addElement(new Country("", 481, true));
            countries.addElement(new Country("", 227, true));
            countries.addElement(new Country("", 1507, true));
            countries.addElement(new Country("", 133, true));
            countries.addElement(new Country("", 1313, false));
            countries.addElement(new Country("", 811, false));
            countries.addElement(new Country("", 840, false));
            countries.addElement(new Country("", 8240, false));
            countries.addElement(new Country("", 8241, false));
            countries.addElement(new Country("", 8267, false));
            countries.addElement(new Country("", 2521, false));
            countries.addElement(new Country("", 289880, false));
            countries.addElement(new Country("", 1469, false));

            final Vector choices = new Vector(countries.size());
            Widget selectedChoice = null;

            for (int i = 0; i < countries.size(); i++) {
                Country countryInfo = (Country)countries.elementAt(i);
                final Label choice;
                (choice = Label.create(countryInfo.getName(), null)).value = countryInfo;
                choices.addElement(choice);
                // When AppSettings.isEmpty rejects the stored value, parsing is skipped; a
                // non-numeric value makes Integer.parseInt throw NumberFormatException. For
                // example, a stored value of "95" preselects the third country.
                if (!AppSettings.isEmpty(entry.value) && Integer.parseInt(entry.value) == countryInfo.getCode()) {
                    selectedChoice = choice;
                }
            }

            form.addText(XmlUtil.format(""));
            countryList = new ChoiceList("", choices);
            (countryList).setListener(this);
            form.append(countryList);
            // Seventeen choices are always added above, so without a match the first country is
            // selected.
            if (selectedChoice == null) {
                selectedChoice = (Widget) choices.elementAt(0);
            }

            countryList.select(selectedChoice);
        } else if ("control_code".equals(entry.name)) {
            entry.hidden = true;
        } else {
            super.addField(entry);
        }
    }

    public final void onCommand(Widget source, short comm) {
        // Command 1 from the list stores the code as a decimal string, so 572 becomes "572"; the
        // country extra is looked up by name each time.
        if (comm == 1 && source == countryList) {
            payment.getExtras().find("country").value = String.valueOf(((Country)countryList.getSelectedItem().value).getCode());
        }

        super.onCommand(source, comm);
    }
}
